/* Stand-in for the JSR-184 (Mobile 3D Graphics) class of this name: no registry serves M3G, so
 * this holds only the members the game calls. Unlike the drawing classes it does the real work:
 * a 4x4 float matrix, row-major, that post-operations multiply on the right. */
package javax.microedition.m3g;

/**
 * Each post-operation builds a row-major 4x4 factor and multiplies it into m on the right through
 * multiply.
 */
public class Transform {

    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = i % 5 == 0 ? 1.0f : 0.0f;
        }
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void set(Transform transform) {
        set(transform.m);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postMultiply(Transform transform) {
        multiply(transform.m);
    }

    public void postTranslate(float tx, float ty, float tz) {
        multiply(new float[] { 1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1 });
    }

    public void postScale(float sx, float sy, float sz) {
        multiply(new float[] { sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1 });
    }

    /** Rotates by angle degrees about the axis (ax, ay, az), which need not be of unit length. */
    public void postRotate(float angle, float ax, float ay, float az) {
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis with a nonzero angle returns unchanged in this stub; JSR-184 throws
        // IllegalArgumentException.
        if (angle == 0.0f || len == 0.0) {
            return;
        }
        float x = (float) (ax / len);
        float y = (float) (ay / len);
        float z = (float) (az / len);
        float c = (float) Math.cos(Math.toRadians(angle));
        float s = (float) Math.sin(Math.toRadians(angle));
        float t = 1.0f - c;
        multiply(new float[] {
            t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
            0, 0, 0, 1 });
    }

    public void transpose() {
        for (int r = 0; r < 4; r++) {
            for (int c = r + 1; c < 4; c++) {
                float tmp = m[r * 4 + c];
                m[r * 4 + c] = m[c * 4 + r];
                m[c * 4 + r] = tmp;
            }
        }
    }

    /** Gauss-Jordan inversion; a singular matrix throws ArithmeticException. */
    public void invert() {
        double[] a = new double[16];
        double[] inv = new double[16];
        for (int i = 0; i < 16; i++) {
            a[i] = m[i];
            inv[i] = i % 5 == 0 ? 1.0 : 0.0;
        }
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int r = col + 1; r < 4; r++) {
                if (Math.abs(a[r * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
                    pivot = r;
                }
            }
            if (Math.abs(a[pivot * 4 + col]) < 1e-12) {
                throw new ArithmeticException("singular matrix");
            }
            for (int c = 0; c < 4; c++) {
                double tmp = a[col * 4 + c];
                a[col * 4 + c] = a[pivot * 4 + c];
                a[pivot * 4 + c] = tmp;
                tmp = inv[col * 4 + c];
                inv[col * 4 + c] = inv[pivot * 4 + c];
                inv[pivot * 4 + c] = tmp;
            }
            double p = a[col * 4 + col];
            for (int c = 0; c < 4; c++) {
                a[col * 4 + c] /= p;
                inv[col * 4 + c] /= p;
            }
            for (int r = 0; r < 4; r++) {
                double f = a[r * 4 + col];
                if (r != col && f != 0.0) {
                    for (int c = 0; c < 4; c++) {
                        a[r * 4 + c] -= f * a[col * 4 + c];
                        inv[r * 4 + c] -= f * inv[col * 4 + c];
                    }
                }
            }
        }
        for (int i = 0; i < 16; i++) {
            m[i] = (float) inv[i];
        }
    }

    /** Multiplies each 4-component vector in the array by this matrix, in place. */
    public void transform(float[] vectors) {
        // Trailing elements past the last multiple of 4 are ignored here; JSR-184 throws
        // IllegalArgumentException for such a length.
        for (int v = 0; v + 3 < vectors.length; v += 4) {
            float x = vectors[v], y = vectors[v + 1], z = vectors[v + 2], w = vectors[v + 3];
            for (int r = 0; r < 4; r++) {
                vectors[v + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
            }
        }
    }

    private void multiply(float[] b) {
        float[] a = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                m[r * 4 + c] = a[r * 4] * b[c] + a[r * 4 + 1] * b[4 + c] + a[r * 4 + 2] * b[8 + c] + a[r * 4 + 3] * b[12 + c];
            }
        }
    }
}
