/**
 * Marker type that Renderable extends; it has no members.
 */
public interface Drawable {
}
