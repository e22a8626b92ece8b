/**
 * A game object as Renderer draws it. worldX, worldY and height are in 10-bit fixed point; the
 * animator's offsetX and offsetY hold the ground position (x and z) in world units.
 */
public final class Entity {

    public int type;
    public int kind;
    public boolean[] flags;
    public int[] extras;
    public int[] pos;
    public int worldX;
    public int worldY;
    public int height;
    public Animator animator = new Animator();
}
