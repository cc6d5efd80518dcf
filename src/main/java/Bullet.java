import javax.microedition.lcdui.Graphics;

/**
 * DESCRIPTION: A shot, fired by the avatar (friendly) or by an enemy. The
 * level moves it (Level.applyPhysics); here it ages, animates and ends.
 */
public final class Bullet extends Entity implements Actor
{
    public boolean friendly;
    public int hitsLeft;              // Enemies it may still hit before it is removed

    private CharacterSelect host;
    private Sprite sprite;
    private int frame;
    private int animDelay;            // ms per animation frame, 0 for none
    private boolean looping;          // Repeats its animation instead of holding the last frame
    private boolean solid;            // Stopped by ground tiles
    private boolean destroysShots;
    private byte type;                // 11 bursts into a spray, 12 into particles, 14 can be shot down
    private int damage;
    private boolean piercing;         // Loses no hits on the enemies it passes
    private long lifetime;
    private long born;
    private long lastFrame;
    private long explodeStart = -1L;
    private boolean finished;

    public Bullet(int _x, int _y, int _animDelay, boolean _looping, int _velocityX, int _velocityY, boolean _solid, boolean _friendly, boolean _facingRight,
            int _lifetime, boolean _destroysShots, int _firstFrame, int _spriteId, byte _type, boolean _gravity, int _damage, CharacterSelect _host,
            int _extraHits, boolean _floating, boolean _piercing)
    {
        box.x = _x;
        box.y = _y;
        sprite = ResourceManager.getSprite(_spriteId);
        box.width = sprite.width();
        box.height = sprite.height();
        animDelay = _animDelay;
        looping = _looping;
        velocityX = _velocityX;
        velocityY = _velocityY;
        solid = _solid;
        friendly = _friendly;
        facingRight = _facingRight;
        lifetime = _lifetime;
        destroysShots = _destroysShots;
        frame = _firstFrame;
        type = _type;
        hasGravity = _gravity;
        damage = _damage;
        host = _host;
        hitsLeft = 1 + _extraHits;
        floating = _floating;
        piercing = _piercing;
        born = ResourceManager.getTimer(1);
        lastFrame = born;
    }

    public final void update()
    {
        long now = ResourceManager.getTimer(1);

        // A destroyed shot shows its hit for 100 ms, then ends.
        if (exploding)
        {
            if (now - explodeStart > 100L)
            {
                finished = true;
            }
            return;
        }

        if (now - born > lifetime)
        {
            finished = true;
            return;
        }

        if (floating)
        {
            box.x += velocityX;
            box.y += velocityY;
        }

        Level level = host.level;
        if (solid && level.containsTile(box, Level.GROUND))
        {
            destroy();
        }

        Rect world = new Rect(0, 0, level.widthInTiles() * level.tileSize(), level.heightInTiles() * level.tileSize());
        if (!Level.intersects(box, world))
        {
            finished = true;
        }

        if (animDelay > 0 && now - lastFrame > animDelay)
        {
            lastFrame = now;
            frame++;
            if (frame >= sprite.frameCount())
            {
                frame = looping ? 0 : sprite.frameCount() - 1;
            }
        }
    }

    public final void paint(Graphics g, int camX, int camY)
    {
        if (facingRight)
        {
            sprite.draw(g, box.x + camX, box.y + camY, frame, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            sprite.drawFrameMirrored(g, box.x + camX, box.y + camY, frame, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The box that hits, empty once the shot is destroyed.
     */
    public final Rect getHitbox()
    {
        if (exploding || finished)
        {
            return new Rect(box.x, box.y, 0, 0);
        }
        return new Rect(box);
    }

    // Ends the shot: it stops, hits nothing more and is removed shortly after.
    public final void destroy()
    {
        if (!exploding)
        {
            exploding = true;
            explodeStart = ResourceManager.getTimer(1);
            velocityX = 0;
            velocityY = 0;
        }
    }

    public final boolean isFinished()
    {
        return finished;
    }

    public final boolean isExploding()
    {
        return exploding;
    }

    public final boolean isWeightless()
    {
        return !hasGravity;
    }

    public final boolean isPiercing()
    {
        return piercing;
    }

    public final boolean canDestroyShots()
    {
        return destroysShots;
    }

    public final int getDamage()
    {
        return damage;
    }

    public final int getType()
    {
        return type;
    }
}
