/**
 * Fast arctangent approximation using a short iterative series.
 */
public final class FastAtan {

    /**
     * With --i tested first, 3 runs the loop body twice.
     */
    private static int ITERATIONS = 3;

    /**
     * Fast arctangent of x in radians.
     */
    public static float atan(float x) {
        // Exact inputs with known angles return without the series.
        if (x == 0.0f) {
            return 0.0f;
        } else if (x == 1.0f) {
            return (float) (Math.PI / 4.0);
        } else if (x == -1.0f) {
            return -(float) (Math.PI / 4.0);
        }

        int inverted = 0;
        // Inputs beyond ±1 are replaced by their reciprocal, so the series only sees magnitudes
        // below 1; the result is corrected from pi/2 below.
        if (x < -1.0f || x > 1.0f) {
            inverted = 1;
            x = 1.0f / x;
        }

        final float coeff = -0.17157292f;

        float xPower = x;
        float factor = 1.0f;
        float sum = x;
        float qPrev = 1.0f;
        float denom = 1.0f;
        float doubleX = x * 2.0f;

        int i = ITERATIONS;
        while (--i > 0) {
            // Together with the next line, this steps a recurrence driven by 2x, giving the next
            // term for the sum.
            qPrev = doubleX * xPower - qPrev;
            xPower = doubleX * qPrev - xPower;
            factor *= coeff;
            denom += 2.0f;
            sum += factor * xPower / denom;
        }

        sum *= coeff + 1.0f;
        if (inverted != 0) {
            // doubleX comes from the reciprocal, which keeps the original sign, so a negative
            // input takes -pi/2.
            if (doubleX < 0.0f) {
                sum = -(float) (Math.PI / 2.0) - sum;
            } else {
                sum = (float) (Math.PI / 2.0) - sum;
            }
        }
        return sum;
    }

    /**
     * Fast two-argument arctangent: atan2(y, x).
     * Returns angle in radians from 0 to 2*pi.
     */
    public static float atan2(float y, float x) {
        // With x of zero a negative y points straight down, 3pi/2; any other y returns pi/2.
        if (x == 0.0f) {
            return (float) (y < 0.0f ? 3.0 * Math.PI / 2.0 : Math.PI / 2.0);
        }
        // Exact diagonals return fixed octant angles without calling atan.
        if (x > 0.0f) {
            if (y == x) {
                return (float) (Math.PI / 4.0);
            }
            if (y == -x) {
                return (float) (7.0f * Math.PI / 4.0);
            }
        } else {
            if (y == -x) {
                return (float) (3.0f * Math.PI / 4.0);
            }
            if (y == x) {
                return (float) (5.0f * Math.PI / 4.0);
            }
        }

        // atan gives -pi/2 to pi/2; adding pi covers negative x, and adding 2pi moves the
        // lower-right quadrant up, e.g. y -1, x 2 gives atan(-0.5) + 2pi.
        float angle = atan(y / x);
        if (x < 0.0f) {
            angle += (float) Math.PI;
        } else if (angle < 0.0f) {
            angle += (float) (2.0 * Math.PI);
        }
        return angle;
    }
}
