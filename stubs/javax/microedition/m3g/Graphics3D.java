/* Stand-in for the JSR-184 (Mobile 3D Graphics) class of this name: no registry serves M3G, so
 * this holds only the members the game calls. It keeps what it is given and draws nothing. */
package javax.microedition.m3g;

import java.util.Vector;

public class Graphics3D {

    private static Graphics3D instance;

    /** Nodes passed to render since the last bindTarget, in order; nothing is drawn. */
    public final Vector rendered = new Vector();

    private Object target;
    private Camera camera;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (this.target != null) {
            throw new IllegalStateException("target already bound");
        }
        this.target = target;
        rendered.removeAllElements();
    }

    public void releaseTarget() {
        target = null;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
    }

    public void render(Node node, Transform transform) {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
        rendered.addElement(node);
    }
}
