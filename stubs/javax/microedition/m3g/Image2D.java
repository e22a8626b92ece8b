/* Stand-in for the JSR-184 (Mobile 3D Graphics) class of this name: no registry serves M3G, so
 * this holds only the members the game calls. It keeps what it is given and draws nothing. */
package javax.microedition.m3g;

public class Image2D extends Object3D {

    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final Object image;

    /** image is the host's javax.microedition.lcdui.Image; it is kept, not converted. */
    public Image2D(int format, Object image) {
        this.format = format;
        this.image = image;
    }
}
