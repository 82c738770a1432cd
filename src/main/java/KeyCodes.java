/*
 * Probes a canvas for device-specific keys by comparing the name the device reports for a fixed
 * key code with known labels.
 */
import javax.microedition.lcdui.Canvas;

/**
 *  Used to find device-dependent key codes.
 */
public final class KeyCodes {

    public static boolean isSendKey(Canvas c) {
        try {
            return "Send".equals(c.getKeyName(-14)) || 
                   "Enter".equals(c.getKeyName(-14));
        } catch (Throwable t) {
            // Any error, such as a rejected key code, counts as the key not being present.
            return false;
        }
    }

    public static boolean isPttKey(Canvas c) {
        try {
            return "PTT".equals(c.getKeyName(-50));
        } catch (Throwable t) {
            return false;
        }
    }

}
