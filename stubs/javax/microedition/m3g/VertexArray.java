/* Stand-in for the JSR-184 (Mobile 3D Graphics) class of this name: no registry serves M3G, so
 * this holds only the members the game calls. It keeps what it is given and draws nothing. */
package javax.microedition.m3g;

public class VertexArray extends Object3D {

    private final int components;
    private final byte[] bytes;
    private final short[] shorts;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        components = numComponents;
        bytes = componentSize == 1 ? new byte[numVertices * numComponents] : null;
        shorts = componentSize == 2 ? new short[numVertices * numComponents] : null;
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        System.arraycopy(values, 0, shorts, firstVertex * components, numVertices * components);
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        System.arraycopy(values, 0, bytes, firstVertex * components, numVertices * components);
    }

    public void get(int firstVertex, int numVertices, short[] values) {
        System.arraycopy(shorts, firstVertex * components, values, 0, numVertices * components);
    }

    public void get(int firstVertex, int numVertices, byte[] values) {
        System.arraycopy(bytes, firstVertex * components, values, 0, numVertices * components);
    }
}
