/**
 * Single-bit masks: entry i is 1 << i.
 */
public final class FlagBits {

    public static final int[] bits = new int[32];

    static {
        for (int i = 0; i < bits.length; i++) {
            bits[i] = 1 << i;
        }
    }
}
