/*
 * Renders one scene item through Renderer.graphics3D under its own Transform: either the sprites
 * of a SpriteSet or a single m3g Node. Setting one source clears the other and resets the
 * transform, and render does nothing while visible is false.
 */
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;

public final class SceneObject {

    public SpriteSet spriteSet;
    public Node node;
    public Transform transform;
    public int layer;
    public boolean visible;
    public int offsetX, offsetY, offsetZ;

    public SceneObject() {
        spriteSet = null;
        node = null;
        transform = new Transform();
        visible = false;
    }

    public final void setSpriteSet(SpriteSet ss) {
        spriteSet = ss;
        transform.setIdentity();
        node = null;
    }

    public final void setNode(Node n) {
        node = n;
        transform.setIdentity();
        spriteSet = null;
    }

    /**
     * Post-multiplies a translation, so repeated calls add up until setSpriteSet or setNode resets
     * the transform; the offset fields keep only the last values.
     */
    public final void setOffset(int x, int y, int z) {
        offsetX = x;
        offsetY = y;
        offsetZ = z;
        transform.postTranslate(x, y, z);
    }

    public final void render() {
        if (!visible) {
            return;
        }
        if (spriteSet != null) {
            // each sprite is rendered on its own through the shared group
            int i = spriteSet.spriteCount;
            // Renders only the first spriteCount sprites that layout prepared, so the group holds
            // one sprite at a time.
            while (--i >= 0) {
                Sprite3D sprite = spriteSet.sprites[i];
                spriteSet.group.addChild(sprite);
                Renderer.graphics3D.render(spriteSet.group, transform);
                spriteSet.group.removeChild(sprite);
            }
        }
        if (node != null) {
            Renderer.graphics3D.render(node, transform);
        }
    }
}
