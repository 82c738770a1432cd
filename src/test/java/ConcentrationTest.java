/*
 * Plays the real Concentration MIDlet in MicroEmulator without a display: each test starts it
 * anew from the built descriptor and drives it with key presses, taps and commands.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class ConcentrationTest {

    /**
     * Colors read by pixel: BACK is what a face-down card shows two pixels inside its corner, and
     * LOSE is what the board's center shows once the countdown has run out.
     */
    static final int BACK = 0x283c8c, LOSE = 0xb42828;

    /**
     * Each test fails after 20 seconds instead of hanging if the emulator or a wait never returns.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(20);

    Concentration midlet;
    Display display;

    @Before
    public void start() throws Exception {
        // Headless AWT lets MicroEmulator run on a build machine without a screen.
        System.setProperty("java.awt.headless", "true");
        // Starts the MIDlet with an in-memory record store, loads it through the test's own class
        // loader so the casts below work, and takes its properties from the built descriptor.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", "target/Concentration.jad", "Concentration"});
        midlet = (Concentration) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        // The MIDlet sets its first screen asynchronously, so tests begin only once something is
        // shown.
        waitFor(() -> display.getCurrent() != null);
    }

    /** Waits until the display shows a screen of the given type, and returns it. */
    Displayable shown(Class type) throws InterruptedException {
        waitFor(() -> type.isInstance(display.getCurrent()));
        return display.getCurrent();
    }

    /**
     * Polls at most 100 times with 50 ms sleeps, about five seconds in all, then asserts the
     * condition so a timeout fails the test instead of passing silently.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Reads a private field by reflection; getDeclaredField looks only at the object's own class,
     * not its superclasses, and checked exceptions become RuntimeException so the helper can be
     * used inside BooleanSupplier lambdas.
     */
    static Object get(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Skips the splash screens with a key press each and returns the menu. */
    List menu() throws Exception {
        // Each key press dismisses one splash screen; the short sleep gives the display time to
        // switch before the next check.
        while (display.getCurrent() instanceof SplashScreen) {
            ((SplashScreen) display.getCurrent()).keyPressed(0);
            Thread.sleep(20);
        }
        // Returns the menu field directly, which may not yet be the current screen; callers that
        // need it shown wait with shown.
        return (List) get(midlet, "menuList");
    }

    void select(int index) throws Exception {
        List menu = menu();
        // Selecting the item and then sending SELECT_COMMAND copies what the phone does when the
        // user picks a list entry.
        menu.setSelectedIndex(index, true);
        midlet.commandAction(List.SELECT_COMMAND, menu);
    }

    void command(String name) throws Exception {
        midlet.commandAction((Command) get(midlet, name), display.getCurrent());
    }

    /** Starts a new game from the menu and waits until its cards are loaded. */
    GameBoard newGame() throws Exception {
        select(0);
        final GameBoard board = (GameBoard) shown(GameBoard.class);
        // The cursor stays null until the cards are loaded, so a non-null cursor means the board
        // is ready for input.
        waitFor(() -> cursor(board) != null);
        // Paints once offscreen, as the phone would, before any test reads card positions or taps
        // them.
        board.paint(Image.createImage(board.getWidth(), board.getHeight()).getGraphics());
        return board;
    }

    static Card cursor(GameBoard board) {
        return (Card) get(board, "cursor");
    }

    static Card card(GameBoard board, int row, int col) throws Exception {
        return ((Card[][]) get(board, "cards"))[row][col];
    }

    /** Paints the canvas as the phone would and reads one pixel. */
    static int pixel(GameBoard canvas, int x, int y) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int rgb[] = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB, so the alpha byte is masked off to compare against the plain RGB
        // constants.
        return rgb[0] & 0xffffff;
    }

    static void tap(GameBoard board, Card card) {
        // Presses the card's center, e.g. a card at x 10 and width 20 is tapped at x 20.
        board.pointerPressed(card.x + card.width / 2, card.y + card.height / 2);
    }

    /** Finds the card at another place with the same face as the given one. */
    static Card partner(GameBoard board, Card card) throws Exception {
        // Scans the 4 by 4 grid and compares face images by reference; returns null if no other
        // card shares the image.
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                Card other = card(board, row, col);
                if (other != card && other.faceImage == card.faceImage) {
                    return other;
                }
            }
        }
        return null;
    }

    static int time(GameBoard board, String name) {
        // Field.get boxes an int field as Integer, so the cast works for a primitive or an Integer
        // field.
        return ((Integer) get(board, name)).intValue();
    }

    @Test
    public void startLeadsThroughSplashScreensToMenu() throws Exception {
        assertTrue(display.getCurrent() instanceof SplashScreen);
        List menu = menu();
        assertSame(menu, shown(List.class));
        assertEquals("Concentration", menu.getTitle());
        assertEquals(4, menu.size());
        assertEquals("New game", menu.getString(0));
        assertEquals("Timer mode", menu.getString(1));
        assertEquals("Help", menu.getString(2));
        assertEquals("About", menu.getString(3));
    }

    @Test
    public void newGameShowsLoadingThenGridOfCardBacksWithRunningClock() throws Exception {
        GameBoard board = newGame();
        assertSame(board, display.getCurrent());
        // The cursor starts on the top-left card.
        assertSame(card(board, 0, 0), cursor(board));
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                Card card = card(board, row, col);
                assertEquals(BACK, pixel(board, card.x + 2, card.y + 2));
            }
        }
        // A count below 59 shows the clock has ticked at least twice down from 60 within the
        // five-second wait.
        waitFor(() -> time(board, "timeLeft") < 59);
    }

    @Test
    public void playMatchesPairsTurnsBackWrongOnesAndWins() throws Exception {
        GameBoard board = newGame();
        Card first = card(board, 0, 0);
        // If the card right of first is its partner, the one below is used, so the two picks are
        // meant not to match.
        Card wrong = card(board, 0, 1).faceImage == first.faceImage
            ? card(board, 1, 0) : card(board, 0, 1);
        // FIRE turns up the card under the cursor, which is first at (0, 0).
        board.keyPressed(board.getKeyCode(Canvas.FIRE));
        tap(board, wrong);
        assertTrue(first.faceUp && wrong.faceUp);
        Card pair = partner(board, first);
        // A third pick after a mismatch turns the two wrong cards back down and becomes the new
        // first pick.
        tap(board, pair);
        assertFalse(first.faceUp || wrong.faceUp);
        tap(board, first);
        assertTrue(pair.faceUp && first.faceUp);
        // Moving with the keypad: 6 goes right, 2 back up after 8 goes down
        board.keyPressed(Canvas.KEY_NUM8);
        assertSame(card(board, 1, 0), cursor(board));
        board.keyPressed(Canvas.KEY_NUM2);
        board.keyPressed(Canvas.KEY_NUM6);
        assertSame(card(board, 0, 1), cursor(board));
        // Turns up every remaining face-down card together with its partner, so each pair matches
        // at once.
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                Card card = card(board, row, col);
                if (!card.faceUp) {
                    tap(board, card);
                    tap(board, partner(board, card));
                }
            }
        }
        // The last pair is judged at once, without a third pick
        assertNotNull(get(board, "resultImage"));
        int win = pixel(board, board.getWidth() / 2, board.getHeight() / 2);
        // The center pixel of the win picture must be one of three colors.
        assertTrue(win == 0x3cb450 || win == 0x50c878 || win == 0x28965a);
    }

    @Test
    public void casualCountdownReachingZeroShowsLoseImage() throws Exception {
        GameBoard board = newGame();
        set(board, "timeLeft", Integer.valueOf(2));
        waitFor(() -> pixel(board, board.getWidth() / 2, board.getHeight() / 2) == LOSE);
        // The count stops at zero and does not go negative.
        assertEquals(0, time(board, "timeLeft"));
    }

    @Test
    public void timerModeRelabelsMenuAndCountsUp() throws Exception {
        select(1);
        // Timer mode is a toggle on menu item 1, whose label then offers the other mode.
        assertEquals("Casual mode", menu().getString(1));
        GameBoard board = newGame();
        waitFor(() -> time(board, "elapsed") > 0);
        // In timer mode elapsed counts up while timeLeft stays at its starting 60.
        assertEquals(60, time(board, "timeLeft"));
        command("quitCommand");
        // Selecting item 1 again switches back and restores the original label.
        select(1);
        assertEquals("Timer mode", menu().getString(1));
    }

    @Test
    public void helpAndAboutOpenFromMenuAndBoard() throws Exception {
        select(2);
        assertEquals("Help", ((Alert) shown(Alert.class)).getTitle());
        // The alert is replaced by the menu by hand so the next selection acts on a shown list.
        display.setCurrent(menu());
        shown(List.class);
        select(3);
        Alert about = (Alert) shown(Alert.class);
        assertEquals("About", about.getTitle());
        assertTrue(about.getString().indexOf("version 1.0.0") >= 0);
        newGame();
        command("helpCommand");
        assertEquals("Help", ((Alert) shown(Alert.class)).getTitle());
        // Returns to the board that the midlet keeps in its game field before opening About from
        // it.
        display.setCurrent((Displayable) get(midlet, "game"));
        shown(GameBoard.class);
        command("aboutCommand");
        assertEquals("About", ((Alert) shown(Alert.class)).getTitle());
    }

    @Test
    public void quitStopsClockAndExitEndsMidlet() throws Exception {
        GameBoard board = newGame();
        command("quitCommand");
        shown(List.class);
        // A task that was still scheduled would report that cancel stopped it
        assertFalse(((TimerTask) get(board, "task")).cancel());
        command("exitCommand");
        // After exit, the emulator no longer reports this midlet as the current one.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void resumeShowsScreenThatWasUp() throws Exception {
        GameBoard board = newGame();
        // Pauses while the board is up, then shows the menu so the resume must bring the board
        // back itself.
        midlet.pauseApp();
        display.setCurrent(menu());
        shown(List.class);
        midlet.startApp();
        assertSame(board, shown(GameBoard.class));
    }

    @Test
    public void cursorStopsAtEdgesAndDiagonalsNeedBothDirections() throws Exception {
        GameBoard board = newGame();
        // From the top-left card, up, left and the keypad diagonals 1, 3 and 7 each need a blocked
        // direction, so none moves the cursor.
        int keys[] = {board.getKeyCode(Canvas.UP), board.getKeyCode(Canvas.LEFT),
            Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7};
        for (int i = 0; i < keys.length; i++) {
            board.keyPressed(keys[i]);
            assertSame(card(board, 0, 0), cursor(board));
        }
        // Three presses of 9 move diagonally from (0, 0) through (1, 1) and (2, 2) to (3, 3).
        board.keyPressed(Canvas.KEY_NUM9);
        board.keyPressed(Canvas.KEY_NUM9);
        board.keyPressed(Canvas.KEY_NUM9);
        assertSame(card(board, 3, 3), cursor(board));
        board.keyPressed(board.getKeyCode(Canvas.DOWN));
        board.keyPressed(board.getKeyCode(Canvas.RIGHT));
        // At the bottom-right card, down, right and 3 each need a blocked direction, so the cursor
        // stays.
        board.keyPressed(Canvas.KEY_NUM3);
        assertSame(card(board, 3, 3), cursor(board));
        // The highlight follows the cursor: only the card under it is marked.
        assertTrue(card(board, 3, 3).highlighted);
        assertFalse(card(board, 0, 0).highlighted);
    }

    @Test
    public void inputIgnoredOutsideCardsWhileLoadingAndAfterTheEnd() throws Exception {
        GameBoard board = newGame();
        // The point (1, 1) lies outside every card, so the press turns nothing up.
        board.pointerPressed(1, 1);
        assertFalse(card(board, 0, 0).faceUp);
        set(board, "resultImage", Image.createImage(1, 1));
        board.keyPressed(board.getKeyCode(Canvas.FIRE));
        tap(board, card(board, 1, 1));
        assertFalse(card(board, 0, 0).faceUp || card(board, 1, 1).faceUp);
        // Restarting clears the cursor until the cards are loaded again, so FIRE and a press
        // during loading find no cursor.
        board.startGame();
        board.keyPressed(board.getKeyCode(Canvas.FIRE));
        board.pointerPressed(1, 1);
        assertNull(cursor(board));
    }

    @Test
    public void clockStopsWhileBoardIsHidden() throws Exception {
        GameBoard board = newGame();
        command("helpCommand");
        // Opening Help hides the board; the count is read only once it is no longer shown.
        waitFor(() -> !board.isShown());
        int left = time(board, "timeLeft");
        // Over 1.5 seconds a running clock would tick at least once, so an unchanged count shows
        // it is stopped.
        Thread.sleep(1500);
        assertEquals(left, time(board, "timeLeft"));
    }

    @Test
    public void missingCardImageEndsInErrorAlert() throws Exception {
        // Clears the splash screens first so the error alert is the screen the display shows next.
        menu();
        // With these constructor arguments the card image is not found, per the test name, and
        // starting the game ends in an alert titled Error.
        new GameBoard(3, 6, display).startGame();
        assertEquals("Error", ((Alert) shown(Alert.class)).getTitle());
    }

    @Test
    public void splashWaitsForMenuBeforeKeyOrTapDismissesIt() throws Exception {
        final SplashScreen splash = (SplashScreen) display.getCurrent();
        // The flag is cleared only after the midlet has set it, so the tap below meets a menu that
        // is not ready.
        waitFor(() -> midlet.ready);
        midlet.ready = false;
        // The tap runs on its own thread because the splash waits for the menu and would block the
        // test.
        new Thread(() -> splash.pointerPressed(0, 0)).start();
        Thread.sleep(500);
        // Half a second later the splash is still up, so it is waiting on ready.
        assertSame(splash, display.getCurrent());
        midlet.ready = true;
        waitFor(() -> display.getCurrent() != splash);
    }

    @Test
    public void stringsFallBackToPlainFileAndUseSendKeyEntries() {
        // No resource exists for language xx, so load falls back to the plain strings file; the
        // property stays set for the rest of the JVM.
        System.setProperty("microedition.locale", "xx-XX");
        StringResources strings = StringResources.load("ConcentrationStrings", false);
        assertEquals("Concentration", strings.get("title"));
        assertTrue(strings.get("help.text").indexOf("Send") < 0);
        // With a Send key, help.text comes from its send. entry, while help.title, which has none,
        // keeps the plain text.
        strings = StringResources.load("ConcentrationStrings", true);
        assertTrue(strings.get("help.text").indexOf("Send") >= 0);
        assertEquals("Help", strings.get("help.title"));
    }
}
