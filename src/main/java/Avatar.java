import javax.microedition.lcdui.Graphics;

/**
 * DESCRIPTION: The player's character in a level. The level code sets its
 * action from the keys; the avatar walks, jumps, drops through ledges,
 * hangs from anchors, aims its shots and dies from one hit.
 *
 * Actions: 0 stand, 1 aim up, 2 crouch (aim down in the air), 3 walk left,
 * 4 walk right, 5 and 6 walk left aiming up or down, 7 and 8 walk right
 * aiming up or down, 9 jump, 10 high jump (a second jump in the air),
 * 12 drop through the ledge or let go. Sequences also show 11 rise,
 * 14 hold on, 15 ride, 16 run right and 17 run left.
 */
public final class Avatar extends Entity implements Actor
{
    public int action;
    public boolean dead;
    public long hitTime;      // When the avatar was hit, 0 if never
    public int sightHeight;   // How far above itself it sees anchors
    public int stepSize;      // Pixels a step

    private CharacterSelect host;
    private int tile;
    private Sprite sprite;
    private int moveX;        // -1, 0 or 1: the way it walks
    private int aimY;         // -1 up, 0 level, 1 down
    private boolean aimStraight; // Aims straight up or down rather than diagonally
    private boolean hanging;
    private boolean crouching;
    private boolean frozen;
    private boolean dropping;
    private int dropFrom;     // Where a drop started; ground is ignored for one tile below it
    private boolean doubleJumped;
    private long spawnTime;
    private long lastGrounded = -1000L;
    private long shootTime;
    private Rect lastSafe;

    public Avatar(int _tileSize, CharacterSelect _host)
    {
        host = _host;
        tile = _tileSize;
        sprite = ResourceManager.getSprite(4 + host.switcher.saveGame.character);
        box.width = tile;
        box.height = tile * 2;
        sightHeight = tile * 6;
        stepSize = tile / 4;
        lastSafe = new Rect(-1, -1, box.width, box.height);
        spawnTime = ResourceManager.getTimer(1);
    }

    //===============================================================
    // Actions

    public final void setAction(int _action)
    {
        switch (_action)
        {
        case 9:
            if (hanging || isGrounded())
            {
                jump(tile * 7 / 8);
            }
            break;
        case 10:
            if (hanging || isGrounded())
            {
                jump(tile * 9 / 8);
            }
            else if (!doubleJumped)
            {
                doubleJumped = true;
                jump(tile * 3 / 4);
            }
            break;
        case 12:
            if (hanging)
            {
                hanging = false;
            }
            // The lowest ground holds: below it there is only the pit.
            else if (isGrounded() && (box.y + box.height) / tile < host.level.bottomRow)
            {
                dropping = true;
                dropFrom = box.y + box.height;
                onGround = false;
            }
            break;
        case 11:
        case 14:
        case 15:
            break;
        case 16:
        case 17:
            facingRight = _action == 16;
            break;
        default:
            // Directions 0 to 8: which way it walks and aims
            moveX = 0;
            if (_action == 3 || _action == 5 || _action == 6)
            {
                moveX = -1;
            }
            else if (_action == 4 || _action == 7 || _action == 8)
            {
                moveX = 1;
            }
            if (moveX != 0)
            {
                facingRight = moveX > 0;
            }
            aimY = 0;
            if (_action == 1 || _action == 5 || _action == 7)
            {
                aimY = -1;
            }
            else if (_action == 2 || _action == 6 || _action == 8)
            {
                aimY = 1;
            }
            aimStraight = _action == 1 || _action == 2;
            break;
        }
        action = _action;
        velocityX = moveX * stepSize * 3 / 2;
        updateHitbox();
    }

    private void jump(int _speed)
    {
        hanging = false;
        dropping = false;
        onGround = false;
        velocityY = -_speed;
        if (_speed != tile * 3 / 4)
        {
            doubleJumped = false;
        }
    }

    // On the ground now or a moment ago
    private boolean isGrounded()
    {
        return onGround || ResourceManager.getTimer(1) - lastGrounded <= 100L;
    }

    // Stops all movement
    public final void halt()
    {
        moveX = 0;
        velocityX = 0;
        velocityY = 0;
        hanging = false;
        dropping = false;
        action = 0;
    }

    // Stops and takes no more part in play until the level changes
    public final void freeze()
    {
        halt();
        frozen = true;
    }

    // Lets go of anything and stands ready again
    public final void resetState()
    {
        halt();
        frozen = false;
        aimY = 0;
    }

    // Lands on something the level found under the avatar's feet
    public final void stopFalling()
    {
        onGround = true;
        dropping = false;
        doubleJumped = false;
        lastGrounded = ResourceManager.getTimer(1);
        if (action == 9 || action == 10 || action == 12)
        {
            action = host.direction();
        }
        updateHitbox();
    }

    // Hangs at an anchor's height, moving along it
    public final void alignTo(int _y)
    {
        hanging = true;
        box.y = _y;
        velocityY = 0;
        box.x = Math.max(0, Math.min(box.x + moveX * stepSize, host.level.widthInTiles() * tile - box.width));
    }

    public final void setPosition(int _x, int _y)
    {
        box.x = _x;
        box.y = _y;
    }

    public final void hurt()
    {
        if (dead || frozen || isInvulnerable())
        {
            return;
        }
        dead = true;
        hitTime = ResourceManager.getTimer(1);
        velocityX = 0;
        ResourceManager.playSound(165, 1, true);
    }

    // For two seconds after it appears, nothing hurts it.
    private boolean isInvulnerable()
    {
        return ResourceManager.getTimer(1) - spawnTime < 2000L;
    }

    public final void startShootAnimation()
    {
        shootTime = ResourceManager.getTimer(1);
    }

    //===============================================================
    // State

    public final boolean isHanging()
    {
        return hanging;
    }

    // Clinging to walls needs walls; the layouts' ground is only stood on from above.
    public final boolean isWallClinging()
    {
        return false;
    }

    public final boolean isBusy()
    {
        return dead || frozen;
    }

    // Just arrived or moved by a sequence: the camera eases to it
    public final boolean isInTransit()
    {
        return frozen || ResourceManager.getTimer(1) - spawnTime < 500L;
    }

    // The weapon fires by itself while the avatar can act.
    public final boolean isFiring()
    {
        return !dead && !frozen;
    }

    //===============================================================
    // Shapes

    // The box, or its lower half while crouching
    public final Rect getHitbox()
    {
        if (crouching)
        {
            return new Rect(box.x, box.y + box.height / 2, box.width, box.height / 2);
        }
        return new Rect(box);
    }

    // Gives the hitbox the current pose: a crouch needs the ground.
    public final void updateHitbox()
    {
        crouching = action == 2 && onGround;
    }

    // The hands: a strip across the top of the head
    public final Rect getGrabBox()
    {
        return new Rect(box.x, box.y - tile / 4, box.width, tile / 2);
    }

    public final Rect getLastSafePosition()
    {
        return new Rect(lastSafe);
    }

    /**
     * Where a shot starts (x, y) and its speed (width, height): straight up,
     * diagonally, level or, in the air, straight down.
     */
    public final Rect getShotVector()
    {
        int speed = tile / 2;
        int dir = facingRight ? 1 : -1;
        Rect shot = new Rect();
        shot.x = box.x + box.width / 2 + dir * box.width / 2;
        shot.y = crouching ? box.y + box.height * 3 / 4 : box.y + box.height / 3;
        shot.width = dir * speed;
        shot.height = 0;
        if (aimY < 0)
        {
            shot.height = -speed;
            shot.y = box.y;
            if (aimStraight)
            {
                shot.width = 0;
                shot.x = box.x + box.width / 2;
            }
        }
        else if (aimY > 0 && !crouching)
        {
            shot.height = speed;
            shot.y = box.y + box.height * 2 / 3;
            if (aimStraight)
            {
                shot.width = 0;
                shot.x = box.x + box.width / 2;
            }
        }
        return shot;
    }

    //===============================================================
    // Each step

    public final void update()
    {
        if (dead || frozen)
        {
            return;
        }
        Level level = host.level;

        // Update only runs while the hands touch no anchor, so a hanging
        // avatar has come off the end of it.
        if (hanging)
        {
            hanging = false;
        }

        box.x = Math.max(0, Math.min(box.x + velocityX, level.widthInTiles() * tile - box.width));

        // Held up by a part the level landed it on, it stays until the part goes.
        boolean held = onGround && level.standsOnPart(box);
        velocityY = held ? 0 : Math.min(velocityY + tile / 8, tile / 2);
        int oldBottom = box.y + box.height;
        box.y += velocityY;
        if (dropping && box.y + box.height > dropFrom + tile)
        {
            dropping = false;
        }
        boolean wasFalling = !onGround;
        if (!held && !dropping && level.land(this, oldBottom))
        {
            if (wasFalling)
            {
                stopFalling();
            }
            lastGrounded = ResourceManager.getTimer(1);
            lastSafe = new Rect(box);
        }

        // Grab an anchor the hands touch while in the air
        if (!onGround && !dropping)
        {
            for (int i = 0; i < level.anchors.length; i++)
            {
                if (Level.intersects(getGrabBox(), level.anchors[i].area))
                {
                    alignTo(level.anchors[i].area.y);
                    break;
                }
            }
        }
        updateHitbox();
    }

    public final void paint(Graphics g, int camX, int camY)
    {
        // Blinks while nothing can hurt it
        if (!dead && isInvulnerable() && (ResourceManager.getTimer(1) / 100) % 2 == 0)
        {
            return;
        }
        Rect hit = getHitbox();
        int frame = action % sprite.frameCount();
        if (facingRight)
        {
            sprite.draw(g, hit.x + camX, hit.y + hit.height - box.height + camY, frame, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            sprite.drawFrameMirrored(g, hit.x + camX, hit.y + hit.height - box.height + camY, frame, Graphics.TOP | Graphics.LEFT);
        }
        // The muzzle flash of a shot, for 100 ms
        if (ResourceManager.getTimer(1) - shootTime < 100L)
        {
            Rect shot = getShotVector();
            g.setColor(16777088);
            g.fillRect(shot.x + camX - 2, shot.y + camY - 2, 4, 4);
        }
    }
}
