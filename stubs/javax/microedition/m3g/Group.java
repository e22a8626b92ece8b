/* Stand-in for the JSR-184 (Mobile 3D Graphics) class of this name: no registry serves M3G, so
 * this holds only the members the game calls. It keeps what it is given and draws nothing. */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

    private final Vector children = new Vector();

    public void addChild(Node child) {
        children.addElement(child);
    }

    public void removeChild(Node child) {
        children.removeElement(child);
    }
}
