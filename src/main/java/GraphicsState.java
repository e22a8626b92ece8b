import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps and gives back the clip of a Graphics, and fills areas with plain or translucent colour.
 */
public final class GraphicsState {

    private static int clipX, clipY, clipWidth, clipHeight;

    public static void save(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    public static void restore(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Fills the clip with the RGB colour.
     */
    public static void apply(Graphics g, int colour) {
        g.setColor(colour);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    /**
     * Fills the area with the ARGB colour, blended by its alpha, one row at a time.
     */
    public static void fill(Graphics g, int argb, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        Image line = Image.createRGBImage(row, w, 1, true);
        for (int j = 0; j < h; j++) {
            g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }
}
