/*
 * Runs the MIDlet: the first start shows one or two chained splash screens while a background
 * thread builds the game board, the localized strings, the commands and the main menu. That thread
 * then sets ready, so a splash screen may hand over to the menu. Menu selections and board
 * commands all arrive in commandAction, which routes them by comparing the chosen label with the
 * loaded strings. The static strings and icons are shared with GameBoard and the splash screens,
 * so initialize has to run before anything reads them. Pausing stores the current screen, and
 * resuming shows it again.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 *  An implementation of the board game by the same name. The goal is
 *  to match the same pairs of cards. 
 */
public final class Concentration extends MIDlet 
                                 implements CommandListener, Runnable {

    /**
     * Static so GameBoard can read its error and loading texts; it is null until initialize has
     * loaded it on the loader thread.
     */
    static StringResources strings;
    /**
     * Kept static so the timer icon can be reused whenever the mode item is relabelled; either
     * stays null if its image fails to load, and List accepts a null image.
     */
    static Image iconImage, timerIcon;
    /**
     * Main menu; item 1 is the mode toggle whose label commandAction swaps between timer and
     * casual mode.
     */
    private List menuList = new List("", List.IMPLICIT);
    private GameBoard game;
    private Command helpCommand, aboutCommand, exitCommand, 
        quitCommand, selectCommand;
    /**
     * Distinguishes the first startApp call from a resume after pauseApp.
     */
    private boolean started = false;
    /**
     * Screen captured by pauseApp and consumed by the next startApp.
     */
    private Displayable resumeScreen;
    /**
     * Set last in initialize; SplashScreen.dismiss polls it so the menu is not shown before its
     * commands and items exist.
     */
    public boolean ready = false;

    /**
     * Entry point of the loader thread started by startApp, so initialize runs while a splash
     * screen is already on the display.
     */
    public void run() {
        initialize();
    }

    /** Stores the commands and initialization performed before the 
     *  application is shown for the first time. */
    private void initialize() {
        // Grid size comes from the Rows and Cols application properties, parsed as decimal and
        // defaulting to 4 by 4 when absent.
        game = new GameBoard(getAppProperty("Rows") != null ? Integer.parseInt(getAppProperty("Rows")) : 4, getAppProperty("Cols") != null ? Integer.parseInt(getAppProperty("Cols")) : 4, Display.getDisplay(this));
        // The board is built before the strings because KeyCodes.isSendKey needs a Canvas to query
        // key names.
        strings = StringResources.load("ConcentrationStrings", 
            KeyCodes.isSendKey(game));

        // Load menu images
        try {
            // Any failure is swallowed, leaving the icon null so its menu entry is shown without
            // an image.
            iconImage = Image.createImage("/icon.png");
        } catch (Throwable t) {
        }
        try {
            timerIcon = Image.createImage("/icon_timer.png");
        } catch (Throwable t) {
        }

        Image helpIcon = null;
        try {
            helpIcon = Image.createImage("/icon_help.png");
        } catch (Throwable t) {
        }
        Image aboutIcon = null;
        try {
            aboutIcon = Image.createImage("/icon_about.png");
        } catch (Throwable t) {
        }

        // Define all commands
        helpCommand = new Command(strings.get("menu.help"), 
            Command.HELP, 29);
        // Help and about share the HELP type and are ordered by priorities 29 and 30; exit at 99
        // is the lowest of these commands.
        aboutCommand = new Command(strings.get("menu.about"), 
            Command.HELP, 30);
        // Quit is the board's BACK command; commandAction uses it to return to the menu and stop
        // the countdown.
        quitCommand = new Command(strings.get("menu.quit"), 
            Command.BACK, 97);
        exitCommand = new Command(strings.get("menu.exit"), 
            Command.EXIT, 99);
        selectCommand = new Command(strings.get("menu.select"), 
            Command.SCREEN, 20);

        // Set commands and list items
        game.setCommandListener(this);
        // Only the board gets help, about and quit; the menu instead gets select and exit, plus
        // list items for the same actions.
        game.addCommand(helpCommand);
        game.addCommand(aboutCommand);
        game.addCommand(quitCommand);

        menuList.setTitle(strings.get("title"));
        menuList.setCommandListener(this);
        menuList.addCommand(selectCommand);
        menuList.addCommand(exitCommand);
        // Append order fixes the indices: new game 0, mode 1, help 2, about 3. commandAction
        // rewrites index 1 when the mode changes.
        menuList.append(strings.get("menu.newGame"), iconImage);
        menuList.append(strings.get("menu.timerMode"), timerIcon);
        menuList.append(strings.get("menu.help"), helpIcon);
        menuList.append(strings.get("menu.about"), aboutIcon);
        // Must stay the last statement, since the splash screens switch to the menu as soon as
        // this is true.
        ready = true;
    }

    /** Shows the splash screens, which lead to the menuList, and 
     *  starts the application initialization in a separate thread. 
     *  On resume, shows the last screen again. */
    public void startApp() {
        // Only the first call builds splash screens and starts the loader; later calls follow a
        // pauseApp.
        if (!started) {
            started = true;

            // Load the splash screen images
            Image splash1 = null, splash2 = null;
            try {
                splash1 = Image.createImage("/splash.png");
            } catch (Exception e) {
            }
            // A failed first load is tried once more; if both fail, splash1 stays null and the
            // title strings below are prepared instead.
            if (splash1 == null) {
                // Try again
                try {
                    splash1 = Image.createImage("/splash.png");
                } catch (Exception e) {
                }
            }
            try {
                splash2 = Image.createImage("/splash2.png");
            } catch (Exception e) {
            }

            // Create the title and vendor string on the front of 
            // the first splash screen if the image couldn't be loaded
            String titleStrings[] = null;
            if (splash1 == null) {
                // Name and vendor from the application descriptor are gathered only when the first
                // image is missing.
                titleStrings = new String[] {
                    getAppProperty("MIDlet-Name"), 
                    "by " + getAppProperty("MIDlet-Vendor")
                };
            }

            // If the second splash image is available, show the 
            // first splash screen for 2500 ms and then the second 
            // one for 2500 ms before the menu. Otherwise, show the 
            // first for 2500 ms then the menu.
            Displayable splash = null;
            // Background colors are hex RGB strings from the descriptor, white by default. The BW
            // value is used for the first screen on a monochrome display, while the second screen
            // always uses Splash2-BG.
            int bgColor = Integer.parseInt(getAppProperty("Splash1-BG-Color") != null ? getAppProperty("Splash1-BG-Color") : "ffffff", 16);
            int bgBW = Integer.parseInt(getAppProperty("Splash1-BG-BW") != null ? getAppProperty("Splash1-BG-BW") : "ffffff", 16);
            int bgColor2 = Integer.parseInt(getAppProperty("Splash2-BG") != null ? getAppProperty("Splash2-BG") : "ffffff", 16);
            // Screens are chained by their next-screen argument: splash1 leads to splash2Screen
            // when that was built, and the last screen leads to menuList.
            if (splash2 == null) {
                splash = new SplashScreen(Display.getDisplay(this), 
                    menuList, splash1, titleStrings, 2500, 
                    (Display.getDisplay(this).isColor() ? bgColor : bgBW), this);
            } else {
                Displayable splash2Screen = new SplashScreen(
                    Display.getDisplay(this), menuList, splash2, 
                    null, 2500, bgColor2, this);
                splash = new SplashScreen(Display.getDisplay(this), 
                    splash2Screen, splash1, titleStrings, 2500, 
                    (Display.getDisplay(this).isColor() ? bgColor : bgBW), this);
            }
            // The splash is shown before the loader thread starts, so startup work happens behind
            // it.
            Display.getDisplay(this).setCurrent(splash);
            new Thread(this).start();
        } else {
            // On resume the screen captured by pauseApp is restored, or the menu if none was
            // captured; clearing it afterwards makes a resume without a new capture fall back to
            // the menu.
            if (resumeScreen != null) {
                Display.getDisplay(this).setCurrent(resumeScreen);
            } else {
                Display.getDisplay(this).setCurrent(menuList);
            }
            resumeScreen = null;
        }
    }

    /** Stores the last screen shown at the time the user 
     *  interrupted the game. */
    public void pauseApp() {
        // getCurrent may return the board, the menu or an open alert; startApp shows whichever it
        // was again on resume.
        resumeScreen = Display.getDisplay(this).getCurrent();
    }

    /** Called when the application is destroyed; nothing to release. */
    public void destroyApp(boolean unconditional) {
    }

    /** Listens for any of the commands defined and acts 
     *  on the command. */
    public void commandAction(Command command, Displayable screen) {
        // The list delivers both its implicit SELECT_COMMAND and the explicit select command; both
        // act on the highlighted item.
        if (screen == menuList && 
            (command == List.SELECT_COMMAND || 
            command == selectCommand)) {
            int selected = menuList.getSelectedIndex();
            String itemLabel = menuList.getString(selected);
            // Actions are chosen by label rather than by index, so item 1 matches whichever of the
            // two mode labels it currently carries.
            if (itemLabel.equals(strings.get("menu.newGame"))) {
                // startGame resets the state and starts the card loading thread; the board is
                // shown right away and paints a loading message until the cards exist.
                game.startGame();
                Display.getDisplay(this).setCurrent(game);
            } else if (itemLabel.equals(strings.get("menu.timerMode"))) {
                // The board reads the mode on every tick, so the switch takes effect at once. Item
                // 1 is relabelled so the next selection offers the other mode.
                game.setMode(GameBoard.TIMER_MODE);
                menuList.set(1, strings.get("menu.casualMode"), 
                    timerIcon);
            } else if (itemLabel.equals(strings.get("menu.casualMode"))) {
                game.setMode(GameBoard.CASUAL_MODE);
                menuList.set(1, strings.get("menu.timerMode"), 
                    timerIcon);
            } else if (itemLabel.equals(strings.get("menu.help"))) {
                showHelp();
            } else if (itemLabel.equals(strings.get("menu.about"))) {
                showAbout();
            }
        } else if (command == helpCommand) {
            showHelp();
        } else if (command == aboutCommand) {
            showAbout();
        } else if (command == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        } else if (command == quitCommand) {
            // Quit leaves the board and cancels the tick task; a later new game schedules a fresh
            // one.
            Display.getDisplay(this).setCurrent(menuList);
            game.stopTimer();
        }
    }

    /** Shows the help text. */
    private void showHelp() {
        Alert alert = new Alert(strings.get("help.title"), 
            strings.get("help.text"), null, AlertType.INFO);
        // FOREVER keeps the alert up until dismissed; with no next screen given, the display then
        // returns to the screen shown before it.
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert);
    }

    /** Shows info about the application. */
    private void showAbout() {
        Alert alert = new Alert(strings.get("about.title"));
        alert.setTimeout(Alert.FOREVER);
        // The buffer starts at 50 characters and grows as needed; the MIDlet-Version property and
        // the device locale print as "null" when unset.
        StringBuffer about = new StringBuffer(50);
        about.append(strings.get("title"));
        about.append("\nCopyright Example Software, Inc. 2003");
        about.append("\nwww.vendor.example");
        about.append("\ninfo@vendor.example");
        about.append("\nversion ").append(
            getAppProperty("MIDlet-Version"));
        about.append("\nlocale ").append(
            System.getProperty("microedition.locale"));
        alert.setString(about.toString());
        Display.getDisplay(this).setCurrent(alert);
    }

}
