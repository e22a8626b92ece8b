/*
 * Reads length-prefixed arrays from a DataInputStream: an unsigned short count, then that many
 * big-endian values. Each nested reader takes an outer count and calls the flat reader once per
 * row, so every row carries its own count. writeShort stores a short in the same big-endian order.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads counted arrays: an unsigned short count, then that many values (or arrays).
 */
public final class ArrayReader {

    public static byte[] readBytes(DataInputStream in) throws IOException {
        // Counts run from 0 to 65535. A count of 0 gives an empty array, and a stream that ends
        // early makes readFully throw EOFException.
        byte[] a = new byte[in.readUnsignedShort()];
        in.readFully(a);
        return a;
    }

    public static short[] readShorts(DataInputStream in) throws IOException {
        short[] a = new short[in.readUnsignedShort()];
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    public static int[] readInts(DataInputStream in) throws IOException {
        int[] a = new int[in.readUnsignedShort()];
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readInt();
        }
        return a;
    }

    public static byte[][] readByteArrays(DataInputStream in) throws IOException {
        // Only the outer dimension is allocated here, so rows may differ in length.
        byte[][] a = new byte[in.readUnsignedShort()][];
        for (int i = 0; i < a.length; i++) {
            a[i] = readBytes(in);
        }
        return a;
    }

    public static short[][] readShortArrays(DataInputStream in) throws IOException {
        short[][] a = new short[in.readUnsignedShort()][];
        for (int i = 0; i < a.length; i++) {
            a[i] = readShorts(in);
        }
        return a;
    }

    public static int[][] readIntArrays(DataInputStream in) throws IOException {
        int[][] a = new int[in.readUnsignedShort()][];
        for (int i = 0; i < a.length; i++) {
            a[i] = readInts(in);
        }
        return a;
    }

    /**
     * Writes v big-endian at off.
     */
    public static void writeShort(byte[] b, int off, short v) {
        // For v = 0x1234 this stores 0x12, then 0x34 at off + 1.
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }
}
