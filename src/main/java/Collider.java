/**
 * Axis-aligned collision box.
 * <p>
 * Holds world coordinates of the left/top edges and the right/bottom
 * edges, which lie just outside the box, as in {@link Entity#getBounds()}.
 */
public class Collider {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Collider(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /** True when the two boxes share at least one pixel. */
    public static boolean overlaps(Collider a, Collider b) {
        return a.left < b.right && b.left < a.right
                && a.top < b.bottom && b.top < a.bottom;
    }
}
