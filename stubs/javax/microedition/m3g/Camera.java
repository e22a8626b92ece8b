/* Stand-in for the JSR-184 (Mobile 3D Graphics) class of this name: no registry serves M3G, so
 * this holds only the members the game calls. It keeps what it is given and draws nothing. */
package javax.microedition.m3g;

public class Camera extends Node {

    public static final int PERSPECTIVE = 50;

    private final float[] projection = new float[16];

    /** Keeps the perspective matrix of an OpenGL-style frustum, row-major. */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        float h = (float) (1.0 / Math.tan(Math.toRadians(fovy) / 2.0));
        for (int i = 0; i < 16; i++) {
            projection[i] = 0.0f;
        }
        projection[0] = h / aspectRatio;
        projection[5] = h;
        projection[10] = -(far + near) / (far - near);
        projection[11] = -2.0f * far * near / (far - near);
        projection[14] = -1.0f;
    }

    public int getProjection(Transform transform) {
        if (transform != null) {
            transform.set(projection);
        }
        return PERSPECTIVE;
    }
}
