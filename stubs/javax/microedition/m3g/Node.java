/* Stand-in for the JSR-184 (Mobile 3D Graphics) class of this name: no registry serves M3G, so
 * this holds only the members the game calls. It keeps what it is given and draws nothing. */
package javax.microedition.m3g;

public abstract class Node extends Transformable {

    private float alphaFactor = 1.0f;

    public void setAlphaFactor(float alphaFactor) {
        this.alphaFactor = alphaFactor;
    }
}
