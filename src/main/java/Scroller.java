/**
 * Runs through a range of time; busy until the end of the range is reached.
 */
public final class Scroller {

    private static int position;
    private static int end;

    public static void setRange(int from, int to) {
        position = from;
        end = to;
    }

    public static void scroll(int axis, int elapsed) {
        position = Math.min(end, position + elapsed);
    }

    public static boolean isBusy() {
        return position < end;
    }
}
