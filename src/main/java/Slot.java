import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image. useMask bits 24 and up record which users hold it; the slot is in use while any is
 * set.
 */
public final class Slot {

    public Image resource;
    public int useMask;

    public Slot() {}

    public Slot(byte[] imageBytes) {
        resource = decode(imageBytes);
    }

    /**
     * PNG bytes, or the raw ARGB form that Compositor writes: width and height as shorts, then one
     * int per pixel, row by row.
     */
    static Image decode(byte[] bytes) {
        if (bytes[0] == (byte) 0x89) {
            return Image.createImage(bytes, 0, bytes.length);
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            int w = in.readShort();
            int h = in.readShort();
            int[] argb = new int[w * h];
            for (int i = 0; i < argb.length; i++) {
                argb[i] = in.readInt();
            }
            return Image.createRGBImage(argb, w, h, true);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A null resource keeps the loaded one and only marks the use bit of the flags.
     */
    public void setResource(Image image, byte flags) {
        if (image != null) {
            resource = image;
        }
        useMask |= 1 << flags + 24;
    }

    public boolean isInUse() {
        return useMask != 0;
    }

    public int getWidth() {
        return resource == null ? 0 : resource.getWidth();
    }

    public int getHeight() {
        return resource == null ? 0 : resource.getHeight();
    }

    public void paint(Graphics g, int x, int y) {
        if (resource != null) {
            g.drawImage(resource, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The flags are the host's region transforms: bit 2 flips horizontally, bit 1 vertically and
     * bit 4 swaps the axes.
     */
    public void draw(Graphics g, int x, int y, int flags) {
        if (resource != null) {
            g.drawRegion(resource, 0, 0, resource.getWidth(), resource.getHeight(), flags, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
