/**
 * DESCRIPTION: Anything that stands in the level: its box in level pixels,
 * its speed, and the flags the level code reads on it. box and bounds are
 * two names for the same rectangle.
 */
public abstract class Entity
{
    public final Rect box = new Rect();
    public final Rect bounds = box;

    public int velocityX;
    public int velocityY;
    public boolean facingRight = true;
    public boolean onGround;
    public boolean hasGravity = true;
    public boolean moveWithCamera;     // Carried along when the camera scrolls

    public boolean floating;           // Left out of the level's physics
    public boolean exploding;
    public boolean animating;          // An exploding entity is kept while this is set
    public boolean pinned;             // Not updated while off the camera
    public boolean inFront;            // Drawn in front of the boss
    public boolean explodesOnDeath = true;

    public boolean isFlying()
    {
        return !hasGravity;
    }
}
