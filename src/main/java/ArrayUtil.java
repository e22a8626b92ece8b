/**
 * Small array and timing helpers.
 */
public final class ArrayUtil {

    /**
     * Binary search of a sorted array between the exclusive low and the inclusive high index;
     * returns the index of key, or -1 when it is absent.
     */
    public static int search(int[] a, int key, int low, int high) {
        while (high - low > 1) {
            int mid = (low + high) >>> 1;
            if (a[mid] < key) {
                low = mid;
            } else {
                high = mid;
            }
        }
        if (high > low && a[high] == key) {
            return high;
        }
        return -1;
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
