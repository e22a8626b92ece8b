import java.util.Random;

public final class RandomSource {

    private static final Random random = new Random();

    /**
     * A random int from lo to hi, both included.
     */
    public static int between(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }
}
