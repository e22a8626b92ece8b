/**
 * Declares no members; implementers need only satisfy Drawable.
 */
public interface Renderable extends Drawable {
}
