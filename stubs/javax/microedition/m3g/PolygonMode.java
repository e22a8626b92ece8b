/* Stand-in for the JSR-184 (Mobile 3D Graphics) class of this name: no registry serves M3G, so
 * this holds only the members the game calls. It keeps what it is given and draws nothing. */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {

    public static final int CULL_NONE = 162;
    public static final int SHADE_FLAT = 164;

    private int shading;
    private int culling;

    public void setShading(int mode) {
        shading = mode;
    }

    public void setCulling(int mode) {
        culling = mode;
    }
}
