import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Resources are addressed by int id and ship as classpath files named /res/ plus the id in
 * lowercase hex; bits 24 to 28 of the id give the kind (1 text, 2 image, 3 data, 6 composite,
 * 10 MPEG, 11 MIDI). refTable, the composite references, ships as /res/refs.
 */
public final class ResourceIO {

    public static int[] refTable = readRefTable();

    /** Images of the current batch, keyed by id. */
    private static final Hashtable batch = new Hashtable();

    private static String path(int id) {
        return "/res/" + Integer.toHexString(id);
    }

    private static int[] readRefTable() {
        try {
            InputStream in = ResourceIO.class.getResourceAsStream("/res/refs");
            DataInputStream stream = new DataInputStream(in);
            int[] table = ArrayReader.readInts(stream);
            closeStream(stream);
            return table;
        } catch (Exception e) {
            return new int[0];
        }
    }

    /**
     * Null when the resource does not ship.
     */
    public static InputStream open(int id) {
        return ResourceIO.class.getResourceAsStream(path(id));
    }

    public static DataInputStream openStream(int id) throws IOException {
        InputStream in = open(id);
        if (in == null) {
            throw new IOException(path(id));
        }
        return new DataInputStream(in);
    }

    public static void closeStream(InputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * The resource's bytes, or null when it does not ship.
     */
    public static byte[] read(int id) {
        InputStream in = open(id);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            return null;
        } finally {
            closeStream(in);
        }
        return out.toByteArray();
    }

    public static byte[] loadBytes(int id) {
        return read(id);
    }

    /**
     * The UTF-8 text of a text id; a text that does not ship gives an empty string.
     */
    public static String text(int id) {
        byte[] bytes = read(id);
        if (bytes == null) {
            return "";
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Loads the images of a batch; an id that does not ship is left out.
     */
    public static void loadResources(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            byte[] bytes = read(ids[i]);
            if (bytes != null) {
                batch.put(new Integer(ids[i]), Image.createImage(bytes, 0, bytes.length));
            }
        }
    }

    public static Image getResource(int id) {
        return (Image) batch.get(new Integer(id));
    }

    public static void releaseResources(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            batch.remove(new Integer(ids[i]));
        }
    }

    /**
     * Called when a data stream has been opened; nothing is kept per stream.
     */
    public static void notifyOpened(int id) {
    }
}
