/*
 * Runs the card matching board: startGame resets the counters and starts a loader thread that
 * builds the grid, shuffles the faces and schedules a one-second tick task. Until the loader sets
 * the cursor, the board paints a loading message; the first paint after that computes the layout
 * once. Keys and taps move the cursor and turn cards through flipCard, while each tick counts down
 * or up and may call endGame. Once endGame sets the result image, ticks and input stop and paint
 * shows that image instead. The event thread, the loader thread and the timer thread all read and
 * write the same cursor, card and result fields.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  The game board shows a grid of cards that can be turned over.
 */
public final class GameBoard extends Canvas implements Runnable {

    /**
     * Set by Concentration through setMode; the tick task reads the mode each second, so a change
     * applies mid-game.
     */
    static final int CASUAL_MODE = 1;
    static final int TIMER_MODE = 2;

    private Display display;
    private int rows;
    private int cols;
    private int cardCount;
    /**
     * -1 means the layout has not been computed; paint calls layout once the cursor exists, and
     * the sizes stay fixed afterwards.
     */
    private int cardWidth = -1;
    private int cardHeight;
    private int originX;
    private int originY;
    /**
     * Null while the cards load; input handlers and paint treat null as not ready.
     */
    private Card cursor;
    private Card cards[][];
    /**
     * firstCard and secondCard hold the current picks; both stay face up until a third pick, or
     * the final pair, decides them.
     */
    private Card firstCard;
    private Card secondCard;
    /**
     * One face image per card slot and two slots per image; shuffle draws from this array to
     * reassign the faces.
     */
    private Image faceImages[];
    private Image background;
    private Image buffer;
    /**
     * Non-null once the game is over; it stops tick work and key and tap input, and paint shows it
     * instead of the board.
     */
    private Image resultImage;
    private int matches;
    private int mode = CASUAL_MODE;
    private Random random = new Random();
    private Font font;
    private Timer timer = new Timer();
    private TimerTask task;
    /**
     * Casual-mode countdown in seconds, reset to 60 for each new game.
     */
    private int timeLeft;
    private int elapsed;
    /**
     * Pixels kept free at the bottom when centering the grid, the result image and the loading
     * text.
     */
    private int bottomOffset;
    private boolean isColor;
    /**
     * Set while the canvas is hidden, so ticks do not count time spent behind other screens.
     */
    private boolean paused = false;

    public GameBoard(int rows, int cols, Display display) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 
            Font.SIZE_SMALL);
        this.rows = rows;
        this.cols = cols;
        this.display = display;
        isColor = display.isColor();
        // Leave extra room at the bottom on devices with a PTT key
        bottomOffset = (KeyCodes.isPttKey(this)) ? 11 : 1;
        // Off-screen buffer sized to the canvas at construction; paint draws into it and copies it
        // out in a single call.
        buffer = Image.createImage(getWidth(), getHeight());
        try {
            background = Image.createImage("/bg.png");
        } catch (Throwable t) {
        }
        // Each image is shared by two cards, so an even count gives every card a partner.
        cardCount = rows * cols;
        faceImages = new Image[cardCount];
        cards = new Card[rows][cols];
    }

    /** Sets whether the game is paused. */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** Sets the game mode. In the default casual mode the clock counts 
     *  down from 60 seconds and the game ends when it runs out. The 
     *  timer mode counts the seconds up until the game is finished. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Starts a new game by resetting all counters, repainting and 
     *  loading and shuffling the cards in a separate thread. */
    public void startGame() {
        // Clearing the cursor makes paint show the loading message and makes input do nothing
        // until run builds the new grid.
        cursor = null;
        firstCard = null;
        secondCard = null;
        matches = 0;
        resultImage = null;
        paused = false;
        timeLeft = 60;
        elapsed = 0;
        repaint();
        // Each game starts its own loader thread, and the cards are rebuilt rather than reused.
        new Thread(this).start();
    }

    /** Stops the countdown timer. */
    public void stopTimer() {
        // Only the task is cancelled; the Timer itself is kept for the next game.
        if (task != null) {
            task.cancel();
        }
    }

    /** Runnable method to load the card images using a separate thread. */
    public void run() {
        try {
            repaint();
            // Caches each face image by number so both cards of a pair get the same Image object,
            // which flipCard's reference comparison relies on.
            Hashtable loadImages = new Hashtable();
            Image backImage = Image.createImage("/card.png");

            for (int row = 0, n = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++, n++) {
                    // Determine the number of the image to use
                    Integer imageNumber = new Integer(
                        ((n % cardCount) / 2) + 1);
                    // n runs from 0 to cardCount-1, so n % cardCount is n and the number is n/2+1.
                    // On a 4x4 grid, slots 0 and 1 get image 1, slot 5 gets image 3 and slot 15
                    // gets image 8, each loaded from the root by its number.
                    Image faceImage = (Image) loadImages.get(imageNumber);
                    if (faceImage == null) {
                        faceImage = Image.createImage("/" + imageNumber + 
                            ".png");
                        loadImages.put(imageNumber, faceImage);
                    }
                    // All cards share the single back image.
                    Card card = new Card(row, col, faceImage, backImage);
                    cards[row][col] = card;
                    faceImages[n] = faceImage;
                }
            }

            // Start at the upper left corner
            cursor = cards[0][0];
            // Setting the cursor ends the loading state; the faces are still in slot order here,
            // and shuffle reassigns them next.
            cursor.highlighted = true;
            timeLeft = 60;
            elapsed = 0;
            shuffle();

            // Cancel the prior timer and start a new one
            if (task != null) {
                // Cancels the previous game's task so it stops ticking before the new one is
                // scheduled.
                task.cancel();
            }
            task = new TimerTask() {

                public void run() {
                    // Ticks do nothing after the game ends or while the board is hidden; only
                    // casual mode can run out of time.
                    if (resultImage == null && !paused) {
                        if (mode == TIMER_MODE) {
                            elapsed++;
                        } else {
                            // The first tick runs at once, so the clock shows 59 right away; it
                            // reaches 0 on the 60th tick, 59 seconds after the start, and endGame
                            // then shows a loss.
                            timeLeft--;
                            if (timeLeft == 0) {
                                endGame();
                            }
                        }
                        repaint();
                        // serviceRepaints makes the new time paint before the tick returns.
                        serviceRepaints();
                    }
                }

            };
            // Runs at a fixed rate every 1000 ms, starting immediately, on the shared Timer
            // thread.
            timer.scheduleAtFixedRate(task, 0, 1000);
        } catch (Throwable t) {
            // Any failure, such as a missing image, replaces the board with an error alert showing
            // the exception text; the cursor stays null if the failure came during loading.
            Alert alert = new Alert(Concentration.strings.get(
                "error.title"), t.toString(), null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert);
        }
    }

    /** Performs the size calculations to lay out the card grid in 
     *  the middle of the screen. */
    private void layout(Graphics g) {
        // The size of the cursor's face image is used for every cell of the grid.
        cardWidth = cursor.faceImage.getWidth();
        cardHeight = cursor.faceImage.getHeight();
        // Cells are separated by one-pixel gaps: with 20-pixel cards and 4 columns, the grid is
        // 20*4+3 = 83 pixels wide.
        int widthOfCards = cardWidth * cols + (cols - 1);
        int heightOfCards = cardHeight * rows + (rows - 1);
        // Center the squares on the screen, leaving room at bottom
        originX = Math.max(getWidth() / 2 - widthOfCards / 2 - 1, 2);
        originY = Math.max((getHeight() - bottomOffset) / 2 - 
            heightOfCards / 2 - 1, 2);
        // Leave room for the timer at the top of the screen
        if (originY < g.getFont().getHeight() + 1) {
            originY = g.getFont().getHeight() + 1;
        }
    }

    /** Draws the board and pieces if all resources are available. */
    public void paint(Graphics g) {
        // screen keeps the display's Graphics while g is redirected to the buffer.
        Graphics screen = g;
        if (buffer != null) {
            g = buffer.getGraphics();
        }
        g.setFont(font);
        // Layout needs the cursor's image, so it waits for the first paint after loading and then
        // runs only once.
        if (cardWidth == -1 && cursor != null) {
            layout(g);
        }
        drawBackground(g);
        drawBoard(g);
        // Copy the buffer image to the Graphics object if double buffering.
        if (buffer != null) {
            screen.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws a white background; on a color device, also a tile 
     *  image and a border. */
    private void drawBackground(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (isColor) {
            if (background != null) {
                // Tiles from the top-left corner in steps of the image size; tiles that cross the
                // right or bottom edge are clipped by the canvas.
                for (int x = 0; x < getWidth(); x += background.getWidth()) {
                    for (int y = 0; y < getHeight(); y += background.getHeight()) {
                        g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            // Draws a one-pixel black frame along the canvas edge.
            g.setColor(0x00000000);
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        }
    }

    /** Draws the cards and the clock at the top of the screen, the 
     *  victory or defeat image, or a loading message. */
    private void drawBoard(Graphics g) {
        if (cursor != null) {
            // Draw the main board screen
            if (resultImage == null) {
                // Draw cards on the board
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {
                        // Each cell's position adds one pixel per preceding column or row: with
                        // cardWidth 20 and originX 22, column 2 starts at 40+22+2 = 64.
                        cards[row][col].draw(g, col * cardWidth + 
                            originX + col, row * cardHeight + 
                            originY + row, cardWidth, cardHeight);
                    }
                }

                // Draw clock counting time left or up depending on mode
                int timeWidth = g.getFont().stringWidth(Integer.toString(
                    (mode == TIMER_MODE) ? elapsed : timeLeft)) + 5;
                // The rounded box is the text width plus 5 pixels, centered at the top and one
                // pixel shorter than the font. Behind it sit the yellow digits: elapsed seconds in
                // timer mode, seconds left otherwise.
                g.setColor(64, 64, 64);
                g.fillRoundRect(getWidth() / 2 - timeWidth / 2, 0, 
                    timeWidth, g.getFont().getHeight() - 1, 5, 5);
                g.setColor(245, 245, 32);
                g.drawString(Integer.toString((mode == TIMER_MODE) ? 
                    elapsed : timeLeft), getWidth() / 2, 0, 
                    Graphics.TOP | Graphics.HCENTER);
            } else {
                // The result image is centered in the height above bottomOffset, matching how the
                // grid is centered.
                g.drawImage(resultImage, getWidth() / 2, 
                    (getHeight() - bottomOffset) / 2, 
                    Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            // Show a loading message until all images are loaded
            g.drawString(Concentration.strings.get("loading"), 
                getWidth() / 2 - 5, 
                (getHeight() - bottomOffset) / 2 - 5, 
                Graphics.TOP | Graphics.HCENTER);
        }
    }

    protected void pointerPressed(int x, int y) {
        // Ignore taps after the game ended or while the cards are loading
        if (resultImage != null || cursor == null) {
            return;
        }

        // The break leaves only the inner loop; the outer loop keeps scanning but finds no second
        // card, because cells separated by gaps never overlap.
        Card pointedAt = null;

        // Check if the card contains the point
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                Card card = cards[row][col];
                if (card.contains(x, y)) {
                    pointedAt = card;
                    break;
                }
            }
        }

        // A tap both moves the highlight to the card and turns it, like moving there and pressing
        // fire; taps outside every card only repaint.
        if (pointedAt != null) {
            cursor.highlighted = false;
            cursor = pointedAt;
            cursor.highlighted = true;
            flipCard();
        }

        repaint();
    }

    protected void keyPressed(int keyCode) {
        // Don't have any keypress actions after user has won or lost
        if (resultImage != null) {
            return;
        }

        // Keys are mapped to game actions first, so arrow keys and number keys the device maps to
        // directions count alike; FIRE turns the card under the cursor.
        int gameAction = getGameAction(keyCode);

        if (gameAction == Canvas.FIRE) {
            flipCard();
        } else {
            handleKey(keyCode, gameAction);
        }

        repaint();
    }

    /** Turns the card under the cursor face up and checks pairs. */
    private void flipCard() {
        // Don't do anything if the card is up
        if (cursor == null || cursor.faceUp) {
            return;
        }

        // Set the current card to be up
        cursor.faceUp = true;
        
        // Take the first pick
        if (firstCard == null) {
            // The first pick simply stays face up.
            firstCard = cursor;
            return;
        } else if (secondCard == null) {
            // Unless this is the last pair, check the pair on the next pick
            secondCard = cursor;
            // Normally the pair is judged on the next pick, leaving both cards visible meanwhile.
            // When one pair remains (matches equals cardCount/2 - 1, which is 7 on a 4x4 grid), it
            // is judged at once so the game can end without a third pick.
            if (matches != cardCount / 2 - 1) {
                return;
            }
        }

        // When the user has two cards, check if they match
        if (firstCard.faceImage == secondCard.faceImage) {
            matches++;
            // Matching the last of the cardCount/2 pairs wins, and endGame then picks a win image.
            if (matches == cardCount / 2) {
                endGame();
            }
        } else {
            // Flip both cards down again
            firstCard.faceUp = false;
            secondCard.faceUp = false;
        }

        // The card just turned becomes the first pick of the next pair, so a third pick both
        // judges the old pair and starts a new one.
        firstCard = cursor;
        secondCard = null;
    }

    /**
     * Moves the cursor one cell for an arrow action or keypad 2, 4, 6 or 8, and diagonally for 1,
     * 3, 7 or 9 by two single steps. The edge check goes through canMove with gameAction, and
     * diagonals check both of their directions.
     */
    private void handleKey(int keyCode, int gameAction) {
        // Stop if the cursor can't move in that direction
        if (cursor == null || 
            !cursor.canMove(gameAction, rows, cols)) {
            return;
        }

        // Store the current card
        Card oldCard = cursor;

        // Determine which direction to move
        if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            cursor = cards[oldCard.row - 1][oldCard.col];
        } else if (gameAction == Canvas.DOWN || 
                   keyCode == Canvas.KEY_NUM8) {
            cursor = cards[oldCard.row + 1][oldCard.col];
        } else if (gameAction == Canvas.RIGHT || 
                   keyCode == Canvas.KEY_NUM6) {
            cursor = cards[oldCard.row][oldCard.col + 1];
        } else if (gameAction == Canvas.LEFT || 
                   keyCode == Canvas.KEY_NUM4) {
            cursor = cards[oldCard.row][oldCard.col - 1];
        } else if (keyCode == Canvas.KEY_NUM1) {
            // Up and left
            if (cursor.canMove(Canvas.UP, rows, cols) && 
                cursor.canMove(Canvas.LEFT, rows, cols)) {
                // The single steps pass key code -1 so only the given action picks the direction.
                // Both directions are checked first so a diagonal at an edge does not move
                // halfway. Each step updates the highlight itself, hence the return.
                handleKey(-1, Canvas.UP);
                handleKey(-1, Canvas.LEFT);
            }
            return;
        } else if (keyCode == Canvas.KEY_NUM3) {
            // Up and right
            if (cursor.canMove(Canvas.UP, rows, cols) && 
                cursor.canMove(Canvas.RIGHT, rows, cols)) {
                handleKey(-1, Canvas.UP);
                handleKey(-1, Canvas.RIGHT);
            }
            return;
        } else if (keyCode == Canvas.KEY_NUM7) {
            // Down and left
            if (cursor.canMove(Canvas.DOWN, rows, cols) && 
                cursor.canMove(Canvas.LEFT, rows, cols)) {
                handleKey(-1, Canvas.DOWN);
                handleKey(-1, Canvas.LEFT);
            }
            return;
        } else if (keyCode == Canvas.KEY_NUM9) {
            // Down and right
            if (cursor.canMove(Canvas.DOWN, rows, cols) && 
                cursor.canMove(Canvas.RIGHT, rows, cols)) {
                handleKey(-1, Canvas.DOWN);
                handleKey(-1, Canvas.RIGHT);
            }
            return;
        }

        // Adjust selection
        oldCard.highlighted = false;
        cursor.highlighted = true;
    }

    /** Shuffles the array of face images and assigns 
     *  them to the cards. */
    public void shuffle() {
        // Tracks the indices already used so each of the cardCount faces is given out once,
        // keeping both copies of every image on the board.
        Vector shuffledImages = new Vector(cardCount);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Get the next card
                int next = pickUniqueIndex(shuffledImages);
                // Set the face image for the card
                cards[row][col].faceImage = faceImages[next];
            }
        }
        repaint();
    }

    /** Returns a non-duplicate number that has not been selected from 
     *  the pool of numbers to be selected. */
    private int pickUniqueIndex(Vector shuffledImages) {
        Integer wrapped;
        do {
            // Draws at random until it finds an unused index, so later picks need more tries: the
            // last of 16 slots accepts only one value in 16.
            wrapped = new Integer(Math.abs(random.nextInt()) % cardCount);
        } while (shuffledImages.contains(wrapped));
        shuffledImages.addElement(wrapped);
        return wrapped.intValue();
    }

    /** Shows that the player has either won or lost the game. */
    private void endGame() {
        // Stops further ticks; when called from a tick on timeout, the run in progress still
        // completes.
        task.cancel();
        try {
            // Select one of the win images at random
            if (matches == cardCount / 2) {
                // A win means all pairs were matched, shown with one of three numbered win images
                // chosen at random; any other call, such as the countdown reaching 0, shows the
                // loss image.
                resultImage = Image.createImage("/win" + (Math.abs(
                    random.nextInt()) % 3 + 1) + ".png");
            } else {
                resultImage = Image.createImage("/lose.png");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Hiding the canvas, for example behind the help alert, pauses the clock, and showNotify
     * resumes it.
     */
    protected void hideNotify() {
        setPaused(true);
    }

    protected void showNotify() {
        setPaused(false);
    }

}
