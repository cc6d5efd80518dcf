import javax.microedition.lcdui.Graphics;

/**
 * DESCRIPTION: The boss fight of boss types 0, 4, 5, 6 and 7. A boss is two
 * parts, each a box with its own sprite and health: part 0 is the core and
 * part 1 the guard. It moves into place over 1.5 s (idle), then moves, fires
 * at the avatar and hurts it on contact (animate, attack). A part whose
 * health reaches 0 is destroyed: it is no longer drawn, hit or touched.
 * The boss is defeated once both parts are destroyed. It then
 * explodes for 1.5 s, gives its reward once, and the level moves on.
 *
 * The boss places itself by the right edge of its trigger area, on the
 * ground (the avatar comes from the left), and waits there off screen until
 * that place is in view. Positions are level pixels; all timing is timer 1.
 *
 * Types: 0 a tank with a turret firing single aimed shots; 4 a hovering craft
 * behind a shield firing three-shot spreads; 5 a gun on the ground and a
 * drone above it, both firing; 6 a ceiling crawler dropping shots; 7 a
 * hovering core over a walker, the two firing in turn.
 */
public final class Boss
{
    private static final long ENTER_TIME = 1500L;      // ms the boss takes to move into place
    private static final long EXPLODE_TIME = 1500L;    // ms the defeat explosion lasts
    private static final long BLINK_TIME = 150L;       // ms a damaged part flickers
    private static final int REWARD = 5000;            // Score for the defeat
    private static final int EXPLOSION_SPRITE = 70;

    // Per type, in the order 0, 4, 5, 6, 7: health of core and guard, and ms between volleys
    private static final int[][] HEALTH = { { 15, 8 }, { 20, 10 }, { 15, 15 }, { 20, 12 }, { 30, 15 } };
    private static final int[] SHOT_DELAY = { 1500, 1800, 2000, 1200, 1000 };

    public Avatar target;        // The avatar fired at; re-pointed by the level after a respawn
    public boolean exploding;    // Set on defeat; the level then draws renderExplosion instead of render

    private final int type;
    private final int index;     // Row of the type in the tables: 0, 4, 5, 6, 7 give 0 to 4
    private final Level level;
    private final CharacterSelect host;
    private final int unit;      // Tile size in pixels

    private final Rect[] parts = new Rect[2];      // Part boxes in level pixels
    private final int[] homeX = new int[2];        // Place of each part once it has entered
    private final int[] homeY = new int[2];
    private final int[] health = new int[2];
    private final int[] spriteIds = new int[2];
    private final long[] hitTime = { -1L, -1L };   // Last time each part took damage
    private final int shotSprite;
    private int enterX;          // Offset from home the parts enter from
    private int enterY;
    private int sweep;           // Half the side-to-side range of type 6

    private long enterStart = -1L;   // Time of the first idle(), -1 before
    private boolean entered;         // In place: the fight is on
    private boolean stopped;         // stop() was called
    private boolean handedOver;      // The level is acting on the defeat, so the boss is no longer active
    private boolean defeated;
    private long defeatTime;
    private int lastPart;            // The part destroyed last, which flickers out in the explosion
    private Rect wreck;              // Box around both parts at the defeat, where the explosion plays
    private long lastShot;
    private int volley;              // Volleys fired, for the alternating pattern of type 7
    private int frame;

    public Boss(int _type, Avatar _target, Level _level, CharacterSelect _host, Rect _area)
    {
        type = _type;
        target = _target;
        level = _level;
        host = _host;
        unit = level.tileSize();
        index = type == 4 ? 1 : type == 5 ? 2 : type == 6 ? 3 : type == 7 ? 4 : 0;
        shotSprite = 222 + index;

        for (int s = 0; s < 2; s++)
        {
            spriteIds[s] = 60 + index * 2 + s;
            health[s] = HEALTH[index][s];
            Sprite sprite = ResourceManager.getSprite(spriteIds[s]);
            parts[s] = new Rect(0, 0, sprite.width(), sprite.height());
        }

        // The boss stands by the right edge of its area (the end of the level in every layout),
        // on the first ground under it. Type 6 keeps to the top of the last screen of the area.
        Rect cam = level.getCamera();
        int right = Math.min(_area.x + _area.width, level.widthInTiles() * unit);
        int left = Math.max(0, right - cam.width);
        int coreX = right - parts[0].width - unit;
        int floor = findFloor(coreX, parts[0].width);
        if (floor < 0)
        {
            Rect body = target.getHitbox();
            floor = Math.min(_area.y + _area.height, body.y + body.height);
        }

        Rect core = parts[0];
        Rect guard = parts[1];
        switch (type)
        {
        case 4: // Hovering craft, its shield just in front of it
            place(0, coreX, floor - core.height - unit * 3);
            place(1, coreX - guard.width - unit / 2, homeY[0] + (core.height - guard.height) / 2);
            enterY = -cam.height / 2;
            break;
        case 5: // Gun on the ground, drone hovering above it
            place(0, coreX, floor - core.height);
            place(1, coreX - unit, homeY[0] - guard.height - unit * 3);
            enterX = cam.width / 2;
            break;
        case 6: // Ceiling crawler over the middle of the arena, the dropper hanging below
            place(0, (left + right - core.width) / 2, Math.max(0, cam.y) + unit);
            place(1, homeX[0] + (core.width - guard.width) / 2, homeY[0] + core.height);
            sweep = Math.max(0, (right - left - core.width) / 2 - unit);
            enterY = -cam.height / 2;
            break;
        case 7: // Core hovering over the walker
            place(1, coreX + (core.width - guard.width) / 2, floor - guard.height);
            place(0, coreX, homeY[1] - unit - core.height);
            enterX = cam.width / 2;
            break;
        default: // 0: tank on the ground, turret on top
            place(0, coreX, floor - core.height);
            place(1, coreX + (core.width - guard.width) / 2, homeY[0] - guard.height);
            enterX = cam.width / 2;
            break;
        }
        for (int s = 0; s < 2; s++)
            movePart(s, enterX, enterY);
    }

    // The top of the first ground tile from the top of the level under the columns x to x + width, -1 if none
    private int findFloor(int x, int width)
    {
        for (int y = 0; y < level.heightInTiles() * unit; y += unit)
            if (level.containsTile(new Rect(x, y, width, 1), Level.GROUND))
                return y;
        return -1;
    }

    private void place(int s, int x, int y)
    {
        homeX[s] = x;
        homeY[s] = y;
    }

    private void movePart(int s, int dx, int dy)
    {
        parts[s].x = homeX[s] + dx;
        parts[s].y = homeY[s] + dy;
    }

    // A triangle wave from -amp to amp with the given period in ms, 0 at t = 0
    private static int wave(long t, int period, int amp)
    {
        int p = (int)((t + period / 4) % period);
        int half = period / 2;
        int v = p < half ? p : period - p;
        return v * 2 * amp / half - amp;
    }

    /**
     * Called by the level each update while the boss is not active: once its
     * place is in view the boss moves into it over 1.5 s, then becomes active.
     */
    public final void idle()
    {
        if (entered || stopped)
            return;

        long now = ResourceManager.getTimer(1);
        if (enterStart < 0L)
        {
            // Waits until its place is in view, or as much of it as the camera will show
            Rect home = new Rect(homeX[0], homeY[0], parts[0].width, parts[0].height);
            Rect cam = level.getCamera();
            if (!Level.contains(home, cam) && (!Level.intersects(home, cam) || level.isScrolling()))
                return;
            enterStart = now;
        }

        long remaining = ENTER_TIME - (now - enterStart);
        if (remaining <= 0L)
            remaining = 0L;
        for (int s = 0; s < 2; s++)
            movePart(s, (int)(enterX * remaining / ENTER_TIME), (int)(enterY * remaining / ENTER_TIME));

        if (remaining == 0L)
        {
            entered = true;
            lastShot = now;
        }
    }

    // Moves the parts of an active boss. Called each update, active or not.
    public final void animate()
    {
        long now = ResourceManager.getTimer(1);
        frame = (int)(now / 200L);
        if (!entered || stopped || handedOver)
            return;

        if (defeated)
        {
            // Right after this call the level acts on the defeat (a next level or a sequence)
            // unless the avatar was just hit or the camera still scrolls. From then on the boss
            // is inactive, so the level does not act twice once a sequence is over.
            if (!level.isScrolling() && !target.dead && target.hitTime == 0L)
                handedOver = true;
            return;
        }

        long t = now - enterStart - ENTER_TIME;
        if (t < 0L)
            t = 0L;
        switch (type)
        {
        case 4:
            movePart(0, 0, wave(t, 2000, unit * 2));
            movePart(1, 0, wave(t, 2000, unit * 2));
            break;
        case 5:
            movePart(1, wave(t, 3000, unit * 2), 0);
            break;
        case 6:
            movePart(0, wave(t, 5000, sweep), 0);
            movePart(1, wave(t, 5000, sweep), 0);
            break;
        case 7:
            movePart(0, 0, wave(t, 2000, unit / 2));
            movePart(1, wave(t, 2500, unit * 2), 0);
            break;
        default:
            movePart(0, wave(t, 4000, unit * 2), 0);
            movePart(1, wave(t, 4000, unit * 2), 0);
            break;
        }
    }

    /**
     * Called by the level each update while the boss is active and the avatar
     * alive: hurts the avatar on contact with a live part, and fires a volley
     * when one is due.
     */
    public final void attack(Avatar avatar)
    {
        target = avatar;
        if (!isActive() || defeated)
            return;

        Rect body = avatar.getHitbox();
        for (int s = 0; s < 2; s++)
        {
            if (health[s] > 0 && !avatar.dead && avatar.hitTime == 0L && Level.intersects(body, parts[s]))
            {
                avatar.hurt();
                return;
            }
        }

        long now = ResourceManager.getTimer(1);
        if (now - lastShot < SHOT_DELAY[index])
            return;
        lastShot = now;

        int tx = body.x + body.width / 2;
        int ty = body.y + body.height / 2;
        switch (type)
        {
        case 4: // Three-shot spread from the craft, or from the shield once the craft is gone
            for (int turn = -1; turn <= 1; turn++)
                fireAt(health[0] > 0 ? 0 : 1, tx, ty, turn);
            break;
        case 5: // One aimed shot from each live part
            for (int s = 0; s < 2; s++)
                if (health[s] > 0)
                    fireAt(s, tx, ty, 0);
            break;
        case 6: // Each live part drops a shot, and one falls from the top of the screen near the avatar
            for (int s = 0; s < 2; s++)
                if (health[s] > 0)
                    shoot(parts[s].x + parts[s].width / 2, parts[s].y + parts[s].height, 0, speed(), false);
            shoot(tx + ResourceManager.randomInt(-unit, unit), level.getCamera().y, 0, speed(), false);
            break;
        case 7: // In turn: an aimed shot from the walker, then a spread from the core
            if (volley % 2 == 1 && health[0] > 0 || health[1] <= 0)
            {
                for (int turn = -1; turn <= 1; turn++)
                    fireAt(0, tx, ty, turn);
            }
            else
                fireAt(1, tx, ty, 0);
            break;
        default: // One aimed shot from the turret, or from the tank once the turret is gone
            fireAt(health[1] > 0 ? 1 : 0, tx, ty, 0);
            break;
        }
        volley++;
    }

    private int speed()
    {
        return Math.max(2, unit * 5 / 16);
    }

    // Fires from the centre of part s toward (tx, ty), turned aside by about 15 degrees a step of turn
    private void fireAt(int s, int tx, int ty, int turn)
    {
        int x = parts[s].x + parts[s].width / 2;
        int y = parts[s].y + parts[s].height / 2;
        int dx = tx - x;
        int dy = ty - y;
        int ax = dx - dy * turn / 4;
        int ay = dy + dx * turn / 4;
        int len = (int)Math.sqrt(ax * ax + ay * ay);
        if (len == 0)
        {
            ax = -1;
            ay = 0;
            len = 1;
        }
        shoot(x, y, ax * speed() / len, ay * speed() / len, true);
    }

    // Adds an enemy shot centred on (x, y)
    private void shoot(int x, int y, int vx, int vy, boolean solid)
    {
        Sprite sprite = ResourceManager.getSprite(shotSprite);
        host.addSprite(new Bullet(x - sprite.width() / 2, y - sprite.height() / 2, 100, true, vx, vy, solid, false, vx > 0, 3000, false, 0, shotSprite, (byte)0, false, 1, host, 0, false, false));
    }

    // A friendly shot hit part s
    public final void damage(int _damage, int s)
    {
        if (defeated || stopped || health[s] <= 0)
            return;

        health[s] -= _damage;
        hitTime[s] = ResourceManager.getTimer(1);
        if (health[s] > 0)
            return;

        health[s] = 0;
        lastPart = s;
        host.getEffects().spawnExplosion(parts[s].x + parts[s].width / 2, parts[s].y + parts[s].height / 2);
        if (health[0] == 0 && health[1] == 0)
            defeat();
    }

    private void defeat()
    {
        defeated = true;
        exploding = true;
        defeatTime = ResourceManager.getTimer(1);

        int x0 = Math.min(parts[0].x, parts[1].x);
        int y0 = Math.min(parts[0].y, parts[1].y);
        int x1 = Math.max(parts[0].x + parts[0].width, parts[1].x + parts[1].width);
        int y1 = Math.max(parts[0].y + parts[0].height, parts[1].y + parts[1].height);
        wreck = new Rect(x0, y0, x1 - x0, y1 - y0);
        host.getEffects().spawnExplosion(x0, y0);
        host.getEffects().spawnExplosion(x1, y1);

        ResourceManager.playSound(161, 1, true);
        host.save.player.score += REWARD;
    }

    private void drawPart(Graphics g, int s)
    {
        Sprite sprite = ResourceManager.getSprite(spriteIds[s]);
        sprite.draw(g, parts[s].x + level.offsetX, parts[s].y + level.offsetY, frame % Math.max(1, sprite.frameCount()), Graphics.TOP | Graphics.LEFT);
    }

    // Draws the live parts; a part flickers for a moment after each hit
    public final void render(Graphics g)
    {
        long now = ResourceManager.getTimer(1);
        for (int s = 0; s < 2; s++)
        {
            if (health[s] <= 0)
                continue;
            if (hitTime[s] >= 0L && now - hitTime[s] < BLINK_TIME && (now / 50L) % 2L == 0L)
                continue;
            drawPart(g, s);
        }
    }

    // The defeat: the last part flickers out under explosions jumping over the boss for 1.5 s
    public final void renderExplosion(Graphics g)
    {
        long t = ResourceManager.getTimer(1) - defeatTime;
        if (wreck == null || t < 0L || t >= EXPLODE_TIME)
            return;

        if ((t / 100L) % 2L == 0L)
            drawPart(g, lastPart);

        // Three boxes a step, at new places every 150 ms, each shown for 100 ms of it
        if (t % 150L >= 100L)
            return;
        Sprite boom = ResourceManager.getSprite(EXPLOSION_SPRITE);
        int slot = (int)(t / 150L);
        for (int i = 0; i < 3; i++)
        {
            int n = slot * 7 + i * 13;
            int x = wreck.x + n * 37 % Math.max(1, wreck.width);
            int y = wreck.y + n * 53 % Math.max(1, wreck.height);
            boom.draw(g, x + level.offsetX, y + level.offsetY, slot % Math.max(1, boom.frameCount()), Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * True from the end of the entry until stop(), or until the level has
     * acted on the defeat.
     */
    public final boolean isActive()
    {
        return entered && !stopped && !handedOver;
    }

    public final boolean isDefeated()
    {
        return defeated;
    }

    public final int getType()
    {
        return type;
    }

    // Ends the fight for good: the boss no longer moves, fires or takes damage
    public final void stop()
    {
        stopped = true;
    }

    /**
     * The box of part s (0 core, 1 guard) in level pixels, empty (width 0)
     * once the part is destroyed.
     */
    public final Rect getHitbox(int s)
    {
        if (health[s] <= 0 || defeated)
            return new Rect(parts[s].x, parts[s].y, 0, 0);
        return new Rect(parts[s]);
    }
}
