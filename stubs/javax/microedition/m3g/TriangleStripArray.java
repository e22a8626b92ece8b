/* Stand-in for the JSR-184 (Mobile 3D Graphics) class of this name: no registry serves M3G, so
 * this holds only the members the game calls. It keeps what it is given and draws nothing. */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {

    private final int firstIndex;
    private final int[] stripLengths;

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        this.firstIndex = firstIndex;
        this.stripLengths = stripLengths;
    }

    public int getIndexCount() {
        int count = 0;
        for (int i = 0; i < stripLengths.length; i++) {
            count += stripLengths[i];
        }
        return count;
    }
}
