/* Stand-in for the JSR-184 (Mobile 3D Graphics) class of this name: no registry serves M3G, so
 * this holds only the members the game calls. It keeps what it is given and draws nothing. */
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {

    private int animationTime;

    public Object3D find(int userID) {
        return null;
    }

    /** A shallow copy: references to other objects are shared. */
    public Object3D duplicate() {
        try {
            return (Object3D) clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public int animate(int time) {
        animationTime = time;
        return 0;
    }

    /** Stand-in only: the time last given to animate. */
    public int getAnimationTime() {
        return animationTime;
    }
}
