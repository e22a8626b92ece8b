/*
 * Full-screen MIDP canvas that forwards its system callbacks to GameLoop and its key and command
 * events to InputHandler. It also serves as the Runnable whose run enters GameLoop.runLoop.
 * Pointer events are ignored.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    public GameCanvas() {
        setFullScreenMode(true);
    }

    /**
     * Pausing and resuming are both skipped once GameLoop.exiting is set.
     */
    public final void hideNotify() {
        if (!GameLoop.exiting) {
            GameLoop.pause(true);
        }
    }

    public final void showNotify() {
        if (!GameLoop.exiting) {
            GameLoop.resume();
        }
    }

    /**
     * Keys pass through mapKey first, so letter keys reach InputHandler as KEY_NUM0.
     */
    public final void keyPressed(int keyCode) {
        InputHandler.keyEvent(mapKey(keyCode), true);
    }

    public final void keyReleased(int keyCode) {
        InputHandler.keyEvent(mapKey(keyCode), false);
    }

    public final void pointerDragged(int x, int y) {}
    public final void pointerPressed(int x, int y) {}
    public final void pointerReleased(int x, int y) {}

    /**
     * Every lowercase ASCII letter code, 97 to 122, is reported as KEY_NUM0.
     */
    private static int mapKey(int keyCode) {
        if (keyCode >= 97 && keyCode <= 122) {
            return KEY_NUM0;
        }
        return keyCode;
    }

    public final void run() {
        GameLoop.runLoop();
    }

    public final void paint(Graphics g) {
        GameLoop.paint(g);
    }

    public final void commandAction(Command cmd, Displayable d) {
        InputHandler.commandEvent(cmd);
    }

    public final void sizeChanged(int width, int height) {
        GameLoop.sizeChanged(width, height);
    }
}
