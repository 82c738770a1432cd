/*
 * Paints a background color with a centered image, then moves the display to the next screen after
 * a delay or on the first key press or tap. A delay of -1 marks the screen as dismissed, which
 * stops the timer thread and input from both switching screens. The switch waits until the
 * MIDlet's ready flag is set. Where the image is missing, the labels are painted centered instead.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  Used to display a splash screen for the startup time of the application.
 */
public final class SplashScreen extends Canvas implements Runnable {

    private Display display;
    private Displayable nextScreen;
    private Image image;
    /**
     * Lines painted centred in place of a missing image; null when the image loaded.
     */
    private String labels[];
    /**
     * Positive while waiting; dismiss sets it to -1.
     */
    private int delay = -1;
    private int background;
    private Concentration game;

    public SplashScreen(Display display, Displayable nextScreen, 
                        Image image, String labels[], int delay, 
                        int background, Concentration game) {
        this.display = display;
        this.nextScreen = nextScreen;
        this.image = image;
        this.labels = labels;
        this.delay = delay;
        this.background = background;
        this.game = game;
    }

    protected void paint(Graphics g) {
        g.setColor(background);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (image != null) {
            g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            int lineHeight = g.getFont().getHeight();
            int top = (getHeight() - labels.length * lineHeight) / 2;
            g.setColor(0x00000000);
            for (int i = 0; i < labels.length; i++) {
                g.drawString(labels[i], getWidth() / 2, top + i * lineHeight, 
                    Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * A new sleeper thread starts on each showing until the screen has been dismissed.
     */
    protected void showNotify() {
        if (delay > 0) {
            new Thread(this).start();
        }
    }

    private void dismiss() {
        synchronized (this) {
            if (delay == -1) {
                return;
            }
            delay = -1;
        }
        // Polls every 250 ms on the calling thread until Concentration.initialize has finished.
        while (!game.ready) {
            try {
                Thread.sleep(250);
            } catch (Throwable t) {
            }
        }
        display.setCurrent(nextScreen);
    }

    protected void keyPressed(int keyCode) {
        dismiss();
    }

    protected void pointerPressed(int x, int y) {
        dismiss();
    }

    public void run() {
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (Exception e) {
            }
            // Checked again after the sleep because a key press or tap may have dismissed the
            // screen meanwhile.
            if (delay > 0) {
                dismiss();
            }
        }
    }

}
