/* Stand-in for the JSR-184 (Mobile 3D Graphics) class of this name: no registry serves M3G, so
 * this holds only the members the game calls. It keeps what it is given and draws nothing. */
package javax.microedition.m3g;

public class Mesh extends Node {

    private final VertexBuffer vertices;
    private final IndexBuffer submesh;
    private final Appearance[] appearances = new Appearance[1];

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this.vertices = vertices;
        this.submesh = submesh;
        appearances[0] = appearance;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    public IndexBuffer getIndexBuffer(int index) {
        return submesh;
    }
}
