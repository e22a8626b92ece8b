/* Stand-in for the JSR-184 (Mobile 3D Graphics) class of this name: no registry serves M3G, so
 * this holds only the members the game calls. It keeps what it is given and draws nothing. */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

    private VertexArray positions;
    private final float[] positionScaleBias = new float[4];
    private VertexArray texCoords;
    private final float[] texScaleBias = new float[3];

    public void setPositions(VertexArray array, float scale, float[] bias) {
        positions = array;
        keep(positionScaleBias, scale, bias);
    }

    public VertexArray getPositions(float[] scaleBias) {
        if (scaleBias != null) {
            System.arraycopy(positionScaleBias, 0, scaleBias, 0, positionScaleBias.length);
        }
        return positions;
    }

    public void setTexCoords(int index, VertexArray array, float scale, float[] bias) {
        texCoords = array;
        keep(texScaleBias, scale, bias);
    }

    public VertexArray getTexCoords(int index, float[] scaleBias) {
        if (scaleBias != null) {
            System.arraycopy(texScaleBias, 0, scaleBias, 0, texScaleBias.length);
        }
        return texCoords;
    }

    private static void keep(float[] scaleBias, float scale, float[] bias) {
        scaleBias[0] = scale;
        for (int i = 1; i < scaleBias.length; i++) {
            scaleBias[i] = bias == null || i > bias.length ? 0.0f : bias[i - 1];
        }
    }
}
