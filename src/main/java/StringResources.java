/*
 * Holds the localized strings that the menu, the alerts and the board show. load reads the
 * resource named after the given name for the device's language, such as ConcentrationStrings_de.txt
 * for locale "de-DE", falling back to the plain ConcentrationStrings.txt. Each line is key=value in
 * UTF-8, with \n standing for a line break. A key starting with "send." holds the text for devices
 * with a Send key, and get returns it instead of the plain key's text when load was asked for it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 *  Localized strings, loaded from a resource by key.
 */
public final class StringResources {

    private Hashtable strings = new Hashtable();
    /**
     * Set by load when the device has a Send key, so get prefers the "send." entries.
     */
    private boolean sendKey;

    /** Loads the strings for the device's language, or the plain ones 
     *  if there are none for it. */
    public static StringResources load(String name, boolean sendKey) {
        StringResources resources = new StringResources();
        resources.sendKey = sendKey;
        String locale = System.getProperty("microedition.locale");
        InputStream in = null;
        if (locale != null && locale.length() >= 2) {
            in = StringResources.class.getResourceAsStream("/" + name + 
                "_" + locale.substring(0, 2) + ".txt");
        }
        if (in == null) {
            in = StringResources.class.getResourceAsStream("/" + name + 
                ".txt");
        }
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                if (c == '\n' || c == -1) {
                    resources.put(line.toString());
                    line.setLength(0);
                } else if (c == '\\') {
                    c = reader.read();
                    line.append(c == 'n' ? '\n' : (char) c);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (IOException e) {
        }
        return resources;
    }

    /** Stores one key=value line; lines without a key are skipped. */
    private void put(String line) {
        int separator = line.indexOf('=');
        if (separator > 0) {
            strings.put(line.substring(0, separator), 
                line.substring(separator + 1));
        }
    }

    /** Returns the string for the key, or null if there is none. */
    public String get(String key) {
        String value = sendKey ? (String) strings.get("send." + key) : null;
        return value != null ? value : (String) strings.get(key);
    }

}
