/**
 * Base class for all objects of a stage.
 * <p>
 * Entities have world coordinates, a sprite, and collision bounds.
 * Subclasses override {@link #update()} and {@link #onTouch()} for
 * specialized behavior.
 */
public class Entity {
    ImageSprite sprite;
    public int x;
    public int y;
    public int width;
    public int height;

    /** Per-tick logic. Return true to mark this entity for removal. */
    public boolean update() {
        return false;
    }

    /** Called when the player overlaps this entity. Default hits the player. */
    public boolean onTouch() {
        // By default, touching an entity hits the player.
        Runner.onHit();
        return false;
    }

    /** Draws this entity's sprite at its world position (converted to screen coords). */
    public void render() {
        // cameraX is the horizontal scroll and cameraY the vertical one. Subtracting them
        // gives screen coordinates.
        sprite.draw(x - Game.cameraX, y - Game.cameraY);
    }

    /** Default visibility check — whether this entity is on the visible portion of the screen. */
    public boolean isVisible() {
        // True when any part of [x, x + width) overlaps the screen span starting at cameraX.
        return x + width > Game.cameraX && x < Game.cameraX + Game.screenWidth;
    }

    /** Default bounding box using this entity's sprite dimensions. */
    public Collider getBounds() {
        return new Collider(x, y, x + width, y + height);
    }
}
