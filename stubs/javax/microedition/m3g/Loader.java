/* Stand-in for the JSR-184 (Mobile 3D Graphics) class of this name: no registry serves M3G, so
 * this holds only the members the game calls. It keeps what it is given and draws nothing. */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class Loader {

    /**
     * Reads the named classpath file (its content is not parsed) and returns one root whose find
     * gives, for each user id other than -1, a placeholder Mesh with one Appearance and Texture2D.
     */
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        while (in.read() >= 0) {
        }
        in.close();
        final Hashtable meshes = new Hashtable();
        Group root = new Group() {
            public Object3D find(int userID) {
                if (userID == -1) {
                    return null;
                }
                Integer key = new Integer(userID);
                Mesh mesh = (Mesh) meshes.get(key);
                if (mesh == null) {
                    Appearance appearance = new Appearance();
                    appearance.setTexture(0, new Texture2D(new Image2D(99, null)));
                    mesh = new Mesh(new VertexBuffer(), new TriangleStripArray(0, new int[] { 4 }), appearance);
                    meshes.put(key, mesh);
                }
                return mesh;
            }
        };
        return new Object3D[] { root };
    }
}
