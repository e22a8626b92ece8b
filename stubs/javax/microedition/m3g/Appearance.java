/* Stand-in for the JSR-184 (Mobile 3D Graphics) class of this name: no registry serves M3G, so
 * this holds only the members the game calls. It keeps what it is given and draws nothing. */
package javax.microedition.m3g;

public class Appearance extends Object3D {

    private PolygonMode polygonMode;
    private CompositingMode compositingMode;
    private final Texture2D[] textures = new Texture2D[1];

    public void setPolygonMode(PolygonMode mode) {
        polygonMode = mode;
    }

    public void setCompositingMode(CompositingMode mode) {
        compositingMode = mode;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }
}
