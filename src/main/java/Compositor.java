import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Compositor {

    /**
     * Lays a grey mask onto the primary image: each pixel keeps its colour and takes the mask
     * pixel's blue level as its alpha, white opaque and black clear; pixels outside the mask stay
     * as they are. Returns the raw ARGB form that Slot reads.
     */
    public static byte[] composite(byte[] primary, byte[] mask) {
        Image image = Slot.decode(primary);
        Image maskImage = Slot.decode(mask);
        int w = image.getWidth();
        int h = image.getHeight();
        int mw = maskImage.getWidth();
        int mh = maskImage.getHeight();
        int[] argb = new int[w * h];
        int[] maskArgb = new int[mw * mh];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        maskImage.getRGB(maskArgb, 0, mw, 0, 0, mw, mh);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(4 + argb.length * 4);
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(w);
            out.writeShort(h);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int pixel = argb[y * w + x];
                    if (x < mw && y < mh) {
                        pixel = (pixel & 0xFFFFFF) | (maskArgb[y * mw + x] & 0xFF) << 24;
                    }
                    out.writeInt(pixel);
                }
            }
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }
}
