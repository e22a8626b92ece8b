import javax.microedition.lcdui.Graphics;

/**
 * Look of popups and labels. No art ships, so frame and backdrop stay null.
 */
public final class Theme {

    public static Slot frame;
    public static Slot backdrop;
    public static int accent;
    public static int accentIndex;
    public static BitmapFont labelFont;

    /**
     * Fills the box with the translucent ARGB colour, then draws the art on it when given.
     */
    public static void drawBox(Graphics g, int x, int y, int w, int h, Slot art, int argb) {
        GraphicsState.fill(g, argb, x, y, w, h);
        if (art != null) {
            art.paint(g, x, y);
        }
    }
}
