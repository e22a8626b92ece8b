/* Stand-in for the JSR-184 (Mobile 3D Graphics) class of this name: no registry serves M3G, so
 * this holds only the members the game calls. It keeps what it is given and draws nothing. */
package javax.microedition.m3g;

public class Sprite3D extends Node {

    private final int[] crop = new int[4];

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
    }

    public void setCrop(int cropX, int cropY, int width, int height) {
        crop[0] = cropX;
        crop[1] = cropY;
        crop[2] = width;
        crop[3] = height;
    }

    public int getCropWidth() {
        return crop[2];
    }

    public int getCropHeight() {
        return crop[3];
    }
}
