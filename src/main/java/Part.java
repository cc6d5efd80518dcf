import javax.microedition.lcdui.Graphics;

/**
 * DESCRIPTION: A solid piece of a level: a block, a crumbling platform, an
 * item container or the elevator. A part's state is the frame it shows:
 * a crumbling platform is whole in state 1 and cracking in state 0, a
 * container of kind 2 is open in state 1, the elevator waits in state 0,
 * rises in state 1 and has stopped in state 2.
 */
public final class Part extends Entity implements Actor
{
    public static final int ELEVATOR = 3;

    public int state;
    public long timer = -1L;          // Start of the crumbling or the shaking, -1 when none
    public boolean activated;         // A container that has come into view
    public int stopY;                 // Where the elevator stops

    private Sprite sprite;
    private int kind;                 // Containers: 0 crate, 1 flying capsule, 2 opening pod
    private int contents;             // The item type a container drops
    private int baseY;
    private long lastToggle;

    public Part(int _spriteId, int _x, int _y, int _kind, int _state, int _contents)
    {
        sprite = ResourceManager.getSprite(_spriteId);
        box.x = _x;
        box.y = _y;
        box.width = sprite.width();
        box.height = sprite.height();
        kind = _kind;
        state = _state;
        contents = _contents;
        baseY = _y;
        hasGravity = false;
    }

    public final void update()
    {
        long now = ResourceManager.getTimer(1);
        int tile = ResourceManager.getSprite(93).height();
        if (kind == ELEVATOR)
        {
            if (state == 1)
            {
                box.y += velocityY;
                if (box.y <= stopY)
                {
                    box.y = stopY;
                    velocityY = 0;
                    setFrame(2);
                }
            }
        }
        else if (kind == 1)
        {
            // The capsule drifts right, bobbing half a tile over and under its line.
            box.x += tile / 8;
            int phase = (int) ((now / 100) % 8);
            box.y = baseY + (phase < 4 ? phase : 8 - phase) * tile / 8;
        }
        else if (kind == 2 && now - lastToggle >= 1000L)
        {
            // The pod opens and closes every second.
            lastToggle = now;
            setFrame(state == 1 ? 0 : 1);
        }
    }

    public final void paint(Graphics g, int camX, int camY)
    {
        // A cracking platform flickers.
        if (timer != -1L && state == 0 && (ResourceManager.getTimer(1) / 60) % 2 == 0)
        {
            return;
        }
        sprite.draw(g, box.x + camX, box.y + camY, state, Graphics.TOP | Graphics.LEFT);
    }

    public final Rect getHitbox()
    {
        return new Rect(box);
    }

    public final void startTimer(long _time)
    {
        timer = _time;
    }

    public final void setFrame(int _frame)
    {
        state = _frame;
    }

    public final int getKind()
    {
        return kind;
    }

    public final int getContents()
    {
        return contents;
    }

    public final Sprite getSprite()
    {
        return sprite;
    }

    public final void setBaseY(int _y)
    {
        baseY = _y;
    }
}
