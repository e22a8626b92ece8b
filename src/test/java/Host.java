import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helpers: MicroEmulator's default device without a MIDlet, and resources that a test
 * makes, written where ResourceIO finds them before the shipped ones and deleted when the JVM
 * ends.
 */
public class Host {

    private static boolean started;

    static void start() throws Exception {
        if (started) {
            return;
        }
        Headless headless = new Headless();
        ((Common) field(Headless.class, headless, "emulator")).initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory" })),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        GameLoop.sizeChanged(176, 220);
        started = true;
    }

    /** A field of the object (null for a static one), private or not. */
    static Object field(Class type, Object of, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    static void put(int id, byte[] data) throws IOException {
        put(Integer.toHexString(id), data);
    }

    static void put(String name, byte[] data) throws IOException {
        File dir = new File(Host.class.getResource("/").getFile(), "res");
        dir.mkdirs();
        File file = new File(dir, name);
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    /** The RGB of one pixel of the image. */
    static int pixel(javax.microedition.lcdui.Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** A PNG of one ARGB colour. */
    static byte[] png(int w, int h, int argb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Big-endian bytes: each value is written as a byte, a short or an int by its letter in the pattern. */
    static byte[] bytes(String pattern, int[] values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < values.length; i++) {
            char c = pattern.charAt(Math.min(i, pattern.length() - 1));
            if (c == 'b') {
                out.writeByte(values[i]);
            } else if (c == 's') {
                out.writeShort(values[i]);
            } else {
                out.writeInt(values[i]);
            }
        }
        return bytes.toByteArray();
    }
}
