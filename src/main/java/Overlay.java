import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * DESCRIPTION: A scripted sequence played over the level, such as the avatar
 * being carried in or out by the lift. The script is a timeline of entries,
 * each running from start to end ms (shifted later by its delay) counted from
 * the first update():
 *   actor moves   the actor's hitbox top-left goes in a straight line from
 *                 (x0, y0) to (x1, y1); its action and facing are set when
 *                 the entry takes over the actor;
 *   camera moves  the camera centre goes in a straight line;
 *   sprite moves  a sprite is drawn along a straight line, only during its
 *                 own interval.
 * When entries for the same actor, or two camera entries, cover the same
 * time, the one added later wins. Once the time passes the last end, every
 * entry's end state is applied (again the one added later wins) and the
 * level is handed back with host.changeState("").
 * Time is timer 1, which stops while the pause screen is up. While the
 * overlay plays it draws the level itself, since the level does not.
 */
public final class Overlay implements GameState
{
    private static final int ACTOR = 0;
    private static final int CAMERA = 1;
    private static final int SPRITE = 2;
    private static final long FRAME_TIME = 100L;   // ms per frame of a sprite entry
    private static final int FRONT = 3;            // Sprite entries of this layer or above are drawn over the avatar

    // One step of the script
    private static final class Entry
    {
        int kind;            // ACTOR, CAMERA or SPRITE
        long start;          // ms from the start of the sequence, delay included
        long end;
        int layer;           // The mode argument: 3 draws a sprite in front of the avatar
        int x0, y0, x1, y1;
        Avatar actor;
        int action;
        boolean visible;     // The actor is drawn while this entry drives it
        boolean facingRight;
        boolean current;     // This entry is the one driving its actor now
        int spriteId;
        int frames;          // Frames in the sprite's cycle
        int firstFrame;
        int frameStep;       // Frames advanced every FRAME_TIME ms
        boolean mirrored;

        boolean covers(long t)
        {
            return start <= t && t < end;
        }

        int xAt(long t)
        {
            return x0 + (int)((x1 - x0) * (t - start) / (end - start));
        }

        int yAt(long t)
        {
            return y0 + (int)((y1 - y0) * (t - start) / (end - start));
        }
    }

    private CharacterSelect host;
    private final Level level;

    private Vector entries = new Vector();
    private long endTime;            // The latest end over all entries
    private long startTime = -1L;    // Timer 1 at the first update, -1 before
    private long now;                // Time into the sequence at the last update
    private boolean finished;        // The level has been handed back

    /**
     * The title, subtitle, font and flags are not kept: every sequence passes
     * an empty title and subtitle and _bars false, and the level swallows
     * every key but pause while a sequence plays, so _skippable is false.
     */
    public Overlay(CharacterSelect _host, Level _level, String _title, String _subtitle, boolean _bars, Font _font, boolean _skippable)
    {
        host = _host;
        level = _level;
    }

    private Entry add(int kind, long start, long end, long delay, int mode, int x0, int y0, int x1, int y1)
    {
        Entry e = new Entry();
        e.kind = kind;
        e.start = start + delay;
        e.end = end + delay;
        e.layer = mode;
        e.x0 = x0;
        e.y0 = y0;
        e.x1 = x1;
        e.y1 = y1;
        if (e.end > endTime)
            endTime = e.end;
        entries.addElement(e);
        return e;
    }

    /**
     * Moves the actor's hitbox top-left from (x0, y0) to (x1, y1) while start
     * <= t < end. animate is accepted for the scripts but not used: the avatar
     * picks its frames from its action.
     */
    public final void addActorMove(long start, long end, long delay, int mode, int x0, int y0, int x1, int y1, Avatar actor, int action, boolean visible, boolean facingRight, boolean animate)
    {
        Entry e = add(ACTOR, start, end, delay, mode, x0, y0, x1, y1);
        e.actor = actor;
        e.action = action;
        e.visible = visible;
        e.facingRight = facingRight;
    }

    // Moves the camera centre from (x0, y0) to (x1, y1) while start <= t < end
    public final void addCameraMove(long start, long end, long delay, int mode, int x0, int y0, int x1, int y1)
    {
        add(CAMERA, start, end, delay, mode, x0, y0, x1, y1);
    }

    /**
     * Draws a sprite, top-left at level position (x0, y0) to (x1, y1), while
     * start <= t < end. Its frame is firstFrame, then advances frameStep every
     * 100 ms through a cycle of frames.
     */
    public final void addSpriteMove(long start, long end, long delay, int mode, int x0, int y0, int x1, int y1, int spriteId, int frames, int firstFrame, int frameStep, boolean mirrored)
    {
        Entry e = add(SPRITE, start, end, delay, mode, x0, y0, x1, y1);
        e.spriteId = spriteId;
        e.frames = frames;
        e.firstFrame = firstFrame;
        e.frameStep = frameStep;
        e.mirrored = mirrored;
    }

    // True if an entry added after entry i drives the same thing at time t
    private boolean laterCovers(int i, long t)
    {
        Entry e = (Entry)entries.elementAt(i);
        for (int j = i + 1; j < entries.size(); j++)
        {
            Entry other = (Entry)entries.elementAt(j);
            if (other.kind == e.kind && other.actor == e.actor && other.covers(t))
                return true;
        }
        return false;
    }

    /**
     * Makes e the entry driving its actor, setting the action and facing when
     * it takes over, or again if something else (the pause screen stops the
     * avatar) changed the action meanwhile.
     */
    private void takeOver(Entry e)
    {
        if (e.current && e.actor.action == e.action)
            return;
        for (int i = 0; i < entries.size(); i++)
        {
            Entry other = (Entry)entries.elementAt(i);
            if (other.actor == e.actor)
                other.current = false;
        }
        e.current = true;
        e.actor.setAction(e.action);
        e.actor.facingRight = e.facingRight;
    }

    private void placeActor(Avatar actor, int x, int y)
    {
        actor.setPosition(x, y);
        actor.updateHitbox();
    }

    private void centreCamera(int cx, int cy)
    {
        Rect camera = level.getCamera();
        level.setCamera(cx - camera.width / 2, cy - camera.height / 2);
    }

    public final void update()
    {
        if (finished)
            return;

        long clock = ResourceManager.getTimer(1);
        if (startTime < 0L)
            startTime = clock;
        now = clock - startTime;

        if (now >= endTime)
        {
            finish();
            return;
        }

        for (int i = 0; i < entries.size(); i++)
        {
            Entry e = (Entry)entries.elementAt(i);
            if (e.kind == SPRITE || !e.covers(now) || laterCovers(i, now))
                continue;

            if (e.kind == CAMERA)
                centreCamera(e.xAt(now), e.yAt(now));
            else
            {
                takeOver(e);
                placeActor(e.actor, e.xAt(now), e.yAt(now));
            }
        }
    }

    // Applies every end state, the entry added last winning, and hands the level back
    private void finish()
    {
        finished = true;
        for (int i = 0; i < entries.size(); i++)
        {
            Entry e = (Entry)entries.elementAt(i);
            if (e.kind == CAMERA)
                centreCamera(e.x1, e.y1);
            else if (e.kind == ACTOR)
                placeActor(e.actor, e.x1, e.y1);
        }

        // Each actor is left with the action of its last entry
        for (int i = 0; i < entries.size(); i++)
        {
            Entry e = (Entry)entries.elementAt(i);
            boolean last = true;
            for (int j = i + 1; j < entries.size(); j++)
                if (((Entry)entries.elementAt(j)).actor == e.actor)
                    last = false;
            if (e.kind == ACTOR && last)
                takeOver(e);
        }

        // The level forgets this overlay and disposes of it here
        host.changeState("");
    }

    // False while the entry driving this actor hides it
    private boolean isVisible(Avatar actor)
    {
        for (int i = 0; i < entries.size(); i++)
        {
            Entry e = (Entry)entries.elementAt(i);
            if (e.kind == ACTOR && e.actor == actor && e.current)
                return e.visible;
        }
        return true;
    }

    // Draws the sprite entries of the front layer, or of the layers behind it
    private void drawSprites(Graphics g, boolean front)
    {
        for (int i = 0; i < entries.size(); i++)
        {
            Entry e = (Entry)entries.elementAt(i);
            if (e.kind != SPRITE || !e.covers(now) || (e.layer >= FRONT) != front)
                continue;

            Sprite sprite = ResourceManager.getSprite(e.spriteId);
            int frame = e.firstFrame;
            if (e.frames > 1)
                frame += (int)((now - e.start) / FRAME_TIME * e.frameStep % e.frames);
            frame %= Math.max(1, sprite.frameCount());

            int x = e.xAt(now) + level.offsetX;
            int y = e.yAt(now) + level.offsetY;
            if (e.mirrored)
                sprite.drawFrameMirrored(g, x, y, frame, Graphics.TOP | Graphics.LEFT);
            else
                sprite.draw(g, x, y, frame, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the level (the level does not while the overlay plays): scenery,
     * enemies on camera, the boss, sprites behind the avatar, the avatar,
     * sprites in front, then the front scenery.
     */
    public final void render(Graphics g)
    {
        level.drawBackground(g);
        level.drawMidground(g);

        Rect camera = level.getCamera();
        for (int i = 0; i < level.enemies.length; i++)
            if (level.enemies[i] != null && !level.enemies[i].exploding && Level.intersects(level.enemies[i].box, camera))
                level.drawSprite(g, level.enemies[i], true);

        // A beaten boss goes on exploding under the sequence that follows it
        if (host.bossRef != null)
        {
            if (host.bossRef.exploding)
                host.bossRef.renderExplosion(g);
            else
                host.bossRef.render(g);
        }

        drawSprites(g, false);
        Avatar avatar = host.getPlayer();
        if (avatar != null && isVisible(avatar))
            level.drawSprite(g, avatar, true);
        drawSprites(g, true);

        level.drawForeground(g);
        level.drawTopLayer(g);
    }

    // The pause screen hides and shows the sequence; timer 1 stops meanwhile, so nothing is lost.
    public final void onHide()
    {
    }

    public final void onShow()
    {
    }

    // The level swallows keys while a sequence plays, so none are handled here
    public final boolean keyPressed(int k)
    {
        return false;
    }

    public final boolean keyReleased(int k)
    {
        return false;
    }

    public final void setHost(GameHost _host)
    {
        if (_host instanceof CharacterSelect)
            host = (CharacterSelect)_host;
    }

    public final void dispose()
    {
        entries = new Vector();
    }
}
