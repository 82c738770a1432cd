/*
 * Holds one grid cell's position, its face and back images, and the face-up and highlight flags
 * that GameBoard sets. draw records the rectangle the card was last painted in, and contains
 * hit-tests pointer taps against it. Before the first draw that rectangle is empty, so contains
 * returns false.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  A card, which has a back image and a face image.
 */
public final class Card {

    protected int row;
    protected int col;
    /**
     * Last painted bounds, written by draw and read by contains; all zero until the first draw.
     */
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    /**
     * Not final because shuffle reassigns it; GameBoard compares face images by reference to
     * detect a pair.
     */
    protected Image faceImage;
    protected Image backImage;
    protected boolean highlighted = false;
    protected boolean faceUp = false;

    /** Create the card with the face image and back image. */
    public Card(int row, int col, Image faceImage, Image backImage) {
        this.row = row;
        this.col = col;
        this.faceImage = faceImage;
        this.backImage = backImage;
    }

    /** Draws either the face image or the back image depending 
     *  on the state. */
    public void draw(Graphics g, int x, int y, int width, 
                     int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        if (faceUp) {
            // The image is centered on the cell's midpoint, whatever its size relative to the
            // cell.
            g.drawImage(faceImage, x + width / 2, y + height / 2, 
                Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawImage(backImage, x + width / 2, y + height / 2, 
                Graphics.HCENTER | Graphics.VCENTER);
        }
        if (highlighted) {
            g.setColor(255, 0, 0);
            // drawRect covers width+2 by height+2 pixels from x-1, giving a one-pixel frame just
            // outside the cell that falls in the gap between cards.
            g.drawRect(x - 1, y - 1, width + 1, height + 1);
        }
    }

    /** Returns whether the card can be moved in the direction specified. */
    public boolean canMove(int direction, int rows, int cols) {
        // Only a step off the grid edge is refused: with 4 rows, a card in row 3 cannot go down.
        // Any direction other than the four arrows returns true.
        switch (direction) {
            case Canvas.UP:
                if (row == 0) {
                    return false;
                }
                break;
            case Canvas.DOWN:
                if (row + 1 == rows) {
                    return false;
                }
                break;
            case Canvas.LEFT:
                if (col == 0) {
                    return false;
                }
                break;
            case Canvas.RIGHT:
                if (col + 1 == cols) {
                    return false;
                }
                break;
        }
        return true;
    }

    /** Returns whether the point is contained within the card. */
    public boolean contains(int x, int y) {
        // Half-open test: a 20-pixel card at x=22 covers x 22 through 41, so x 42 belongs to the
        // gap after it.
        return (x >= this.x && x - this.x < width && 
                y >= this.y && y - this.y < height);
    }

}
