public final class Geometry {

    /**
     * Angle of the (x, y) vector in degrees from 0 to 360, in 10-bit fixed point.
     */
    public static int angleOf(int[] vector) {
        float radians = FastAtan.atan2(vector[1], vector[0]);
        return (int) (radians * 180.0f / Math.PI * 1024.0f);
    }
}
