/*
 * Runs one enemy actor that walks, jumps, aims and fires at a target Avatar on a stage. The
 * constructor stores placement and links, then reset() turns the variant number into a behaviour
 * kind, a table of animation phase lengths, speed, health, reward and muzzle offsets. Each tick,
 * update() first advances a frame clock inside the current phase and then runs the state machine
 * for the kind, switching phases through setPhase() and launching Bullets through fireShot().
 * takeDamage() moves the actor into its end phase and adds its reward to the score. update() or
 * checkOffScreen() then set finished once it has dropped away, left the view, or 750 ms have
 * passed since death.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Uses the box, velocity, facing, gravity, ground and camera fields it inherits from Entity
 * directly, and reports its state to the stage through the Actor methods.
 */
final class Enemy extends Entity implements Actor {
    /**
     * Muzzle offsets from the box's top-left corner. Kind 1 reads all five, one per aiming phase;
     * other kinds read index 0 at most. reset() writes them in sixteenths of a unit and then
     * scales them.
     */
    public int[] shotX;
    public int[] shotY;
    /**
     * Selects the branch of update() and indexes phaseCounts in allocatePhases(); reset() derives
     * it from variant, and several variants share one kind.
     */
    public int kind;
    /**
     * When true, update() holds the last frame of the current phase instead of wrapping back to
     * the phase's first frame; airborne, death and spawner states set it.
     */
    public boolean jumping;
    protected Sprite sprite;
    protected byte variant;
    /**
     * Hitbox adjustments read by getHitbox(): the box is shifted by minus these offsets. If
     * hitWidth or hitHeight is nonzero, that pair replaces the size outright.
     */
    public int offsetX;
    public int offsetY;
    public int hitWidth;
    public int hitHeight;
    protected CharacterSelect stage;
    /**
     * Picks the Bullet that fireShot() builds; values 0 to 5 produce a shot, and any other value
     * fires nothing.
     */
    protected byte weaponType;
    protected boolean loopable;
    protected boolean targetable;
    /**
     * Exposed through isPassive(); kinds 7, 9 and 13 switch it on and off as they change state.
     */
    protected boolean passive;
    public boolean canFall;
    /**
     * Once true the actor is done; update(), checkOffScreen(), kill(), finish() and takeDamage()
     * can set it, and isFinished() reports it.
     */
    protected boolean finished;
    /**
     * Cleared only by kill(), and only for variant 0.
     */
    public boolean alive;
    /**
     * Variant 23 only: set when it fires, and 500 ms later update() destroys it.
     */
    protected boolean dashing;
    /**
     * Added once to the player's score when health reaches zero.
     */
    protected long reward;
    /**
     * Time of the last accepted hit, or -1 when not blinking. While it holds a time, takeDamage()
     * ignores hits; paint() puts it back to -1 about 200 ms later.
     */
    protected long blinkStart;
    protected boolean blinkOn;
    protected Avatar target;
    /**
     * World scale in pixels, taken from the height of sprite 93; speeds, offsets, probes and
     * distances are all expressed in it.
     */
    protected byte unit;
    /**
     * Phase entered on death; takeDamage() does nothing while phase equals it. Kind 7 raises it
     * from 2 to 5 or 8 after its first defeat.
     */
    public byte endPhase;
    protected byte phase;
    /**
     * Absolute frame index into the sprite, not relative to the phase; -1 means paint() draws
     * nothing.
     */
    protected int frame;
    /**
     * Time of the last frame advance or phase change; update() compares it with phaseDuration.
     */
    protected long phaseStart;
    /**
     * Clock for each kind's timed actions. -1 is a sentinel that update() replaces on the first
     * tick with a backdated time, so the first action comes sooner than the regular interval.
     */
    protected long lastActionTime;
    /**
     * Milliseconds per animation frame: 100 by default, 500 for variant 6, 150 for variant 10 and
     * 300 for variant 21.
     */
    protected long phaseDuration;
    /**
     * Wait between spawn attempts for kind 11, in milliseconds.
     */
    protected int cooldown;
    /**
     * Frame count of each phase in order, so a phase's first frame is the sum of all earlier
     * lengths. A zero entry gives the phase no frames of its own.
     */
    protected byte[] phaseLengths;
    /**
     * True only while paint() runs.
     */
    public boolean painting;
    protected int health;
    protected int speed;
    /**
     * Velocity that kind 6 stores before it stops to attack and restores after firing.
     */
    protected int savedSpeed;
    protected int hitPower;
    /**
     * Random extra wait added to the shot interval of kinds 1 and 2; kind 1 re-rolls it after
     * every shot.
     */
    protected int actionDelay;
    public boolean ready;
    protected Rect spawnBox;
    /**
     * Cap on the horizontal speed of kind 3's lobbed shots, half a unit.
     */
    protected int maxSpeed;
    /**
     * Lazily built hitbox. update() clears it every tick, so getHitbox() rebuilds it from the box
     * after the box has moved.
     */
    public Rect cachedBox;
    /**
     * Horizontal range for kind 6. An x of -1 marks it unset until the first update copies the
     * level zone's area into it.
     */
    public Rect bounds;
    /**
     * Zero while alive; takeDamage() stamps the death time, and update() finishes the actor 750 ms
     * later.
     */
    public long deathTime;

    /**
     * True while the current phase is the end phase. For kind 7 this also covers its mid-fight
     * pause, phase 2, while endPhase is still 2.
     */
    public final boolean isPhaseFinal() {
        if (phase == endPhase) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isTargetable() {
        if (targetable) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isPassive() {
        if (passive) {
            return true;
        } else {
            return false;
        }
    }
   /**
    * Places both box and spawnBox at the spawn point, links the target and stage, and sets
    * defaults. reset() must run last because it reads the sprite and variant stored here; gravity
    * starts on, and variant 20 turns it off in reset().
    */
   public Enemy(int spriteId, int spawnX, int spawnY, boolean spawnDirection, boolean canBeHit, Avatar targetAvatar, CharacterSelect stage, byte variant, byte weaponType, int extra, boolean moveWithCamera, boolean isSolid) {
        shotY = new int[5];
        shotX = new int[5];
	this.sprite = ResourceManager.getSprite(spriteId);
        this.ready = false;
        this.painting = false;
	this.canFall = isSolid;
        this.spawnBox = new Rect();
        spawnBox.x = spawnX;
        box.x = spawnX;
        spawnBox.y = spawnY;
	box.y = spawnY;
        facingRight = spawnDirection;
        this.target = targetAvatar;
        this.variant = variant;
        this.stage = stage;
        this.weaponType = weaponType;
        this.targetable = canBeHit;
        // Random extra delay for the first shot, so enemies of the same variant spawned together
        // do not fire in step.
        this.actionDelay = ResourceManager.randomInt(500, 1500);
        this.passive = false;
        // -1 means no blink is running, so the first hit will count.
        this.blinkStart= -1L;
        this.blinkOn = false;
        reward = 0L;
        this.bounds = new Rect();
        // Marks bounds as unset; kind 6 fills it on its first update.
        bounds.x = -1;
        this.moveWithCamera = moveWithCamera;
        this.deathTime = 0L;
        hasGravity = true;
        this.alive = true;
        reset();
    }

    // Initialize all variables of the enemy (depend on what type it is)
    private void reset() {
        // Clears animation and timer state so each variant is built from a clean slate; the frame
        // clock starts now.
        this.frame = 0;
        this.cooldown = 0;
	this.phaseStart = ResourceManager.getTimer(1);
        for (int i = 0; i < 5; i++) {
            shotX[i] = 0;
            shotY[i] = 0;
        }		
	// Default frame time; only variants 6, 10 and 21 override it below.
	this.phaseDuration = 100L;
	// Every size below scales with this unit, so sprites of a different size resize the whole
	// behaviour.
	this.unit = (byte) ResourceManager.getSprite(93).height();
        this.maxSpeed = unit / 2;
        // Box size is taken from the sprite before the switch because variant 2 uses box.width and
        // box.height to centre itself.
        box.width = sprite.width();
        box.height = sprite.height();
        this.jumping = false;
        offsetX = 0;
        offsetY = 0;
        hitWidth = 0;
        hitHeight = 0;
        phase = 0;
        this.loopable = false;
        // Each case picks the kind, allocates phaseLengths for that kind, then fills lengths, end
        // phase, speed, health and reward. With unit 16, (2 * unit) / 5 gives speed 6 and -3 *
        // unit / 8 gives offset -6.
        switch(variant) {
            case 0 :
                this.kind = 0;
                this.allocatePhases();
                phaseLengths[0] = 6;
                phaseLengths[1] = 5;
                phaseLengths[2] = 1;
                this.endPhase = 2;
                this.speed = (2 * unit) / 5;
                this.health = 1;
                this.hitPower = 1;
                this.reward = 25L;
                this.setOffsets(-3 * unit / 8, 0, 0, 0);	
                break;
            case 1 :
                // Lowers the box by an eighth of a unit, which is 2 px for unit 16.
                this.box.y += unit / 8;
                this.kind = 1;
                this.allocatePhases();
                phaseLengths[0] = 1;
                phaseLengths[1] = 1;
                phaseLengths[2] = 1;
                phaseLengths[3] = 1;
                phaseLengths[4] = 1;
                phaseLengths[5] = 1;
                this.endPhase = 5;
                this.speed = (2 * unit) / 5;
                this.health = 2;
                this.hitPower = 8;
                this.reward = 100L;
                this.setOffsets(-3 * unit / 8, -unit, 0, 0);
                // Sentinel: kind 1 replaces it on the first tick with a backdated time.
                this.lastActionTime = -1L;
                // Muzzle offsets for aiming phases 0 to 4, in sixteenths of a unit; they are
                // scaled after the switch.
                shotX[0] = 41; shotX[1] = 24; shotX[2] = 39; shotX[3] = 37; shotX[4] = 20; 
                shotY[0] = 22; shotY[1] = 55; shotY[2] = 46; shotY[3] = 5; shotY[4] = 0;
                break;
            case 2 :
                // Centres the box on a point one unit right of and one unit below the spawn point.
                // With unit 16 and a 20 px wide sprite, x moves by 16 - 10 = 6.
                this.box.x += (unit - this.box.width / 2);
                this.box.y += (unit - this.box.height / 2);
                this.kind = 1;
                this.allocatePhases();
                phaseLengths[0] = 1;
                phaseLengths[1] = 1;
                phaseLengths[2] = 1;
                phaseLengths[3] = 1;
                phaseLengths[4] = 1;
                // A zero-length end phase makes update() and setPhase() set frame to -1, so this
                // variant vanishes on death.
                phaseLengths[5] = 0;
                this.endPhase = 5;
                this.speed = 0;
                this.health = 6;
                this.hitPower = 8;
                this.reward = 400L;
                this.moveWithCamera = true;
                // Moves with the camera and cannot be targeted, so takeDamage() finishes it at
                // once if its health runs out.
                this.targetable = false;
                this.lastActionTime = -1L;
                shotX[0] = 24; shotX[1] = 11; shotX[2] = 21; shotX[3] = 21; shotX[4] = 11;
                shotY[0] = 12; shotY[1] = 24; shotY[2] = 21; shotY[3] = 3; shotY[4] = 0;
                break;
            case 3 :
                // Lowers the box by half a unit.
                this.box.y += unit / 2;
                this.kind = 2;
                this.allocatePhases();
                phaseLengths[0] = 1;
                phaseLengths[1] = 1;
                phaseLengths[2] = 1;
                this.endPhase = 2;
                this.speed = (2 * unit) / 5;
                this.health = 6;
                this.hitPower = 8;
                this.reward = 400L;
                // Shrinks the hitbox from the top by five quarters of a unit, which is 20 px for
                // unit 16.
                this.setOffsets(0, -5 * unit / 4, 0, 0);
                this.lastActionTime = -1L;
                shotX[0] = 64;
                shotY[0] = 22;
                break;		
            case 4 :
                this.kind = 3;
                this.allocatePhases();
                phaseLengths[0] = 1;
                phaseLengths[1] = 5;
                phaseLengths[2] = 1;
                this.endPhase = 2;
                this.speed = (2 * unit) / 5;
                this.health = 3;
                this.hitPower = 8;
                this.reward = 100L;
                this.lastActionTime = -1L;
                shotX[0] = 44;
                shotY[0] = 0;
                this.setOffsets(-3 * unit / 8, -unit, 0, 0);
                break;
            case 5 :
                // Shifts the spawn one unit left.
                this.box.x -= unit;
		this.kind = 4;
                this.allocatePhases();
                phaseLengths[0] = 2;
                phaseLengths[1] = 2;
                phaseLengths[2] = 4;
                phaseLengths[3] = 1;
                this.endPhase = 3;
                this.speed = (4 * unit) / 5;
                this.health = 1;
                this.hitPower = 1;
                this.reward = 25L;
                this.lastActionTime = ResourceManager.getTimer(1);
                this.setOffsets(-3 * unit / 8, -3 * unit / 8, 0, 0);
                break;
            case 6 :
                this.kind = 5;
                this.allocatePhases();
                phaseLengths[0] = 2;
                phaseLengths[1] = 1;
                phaseLengths[2] = 1;
                // Starting the clock now means kind 5's first burst waits at least 2000 ms, even
                // if the target is already close.
                this.lastActionTime = ResourceManager.getTimer(1);
                // Frames advance every 500 ms for this variant.
                this.phaseDuration = 500L;
                this.endPhase = 2;
                this.speed = 1;
                this.health = 6;
                this.hitPower = 1;
                this.reward = 400L;
                shotX[0] = 16;
                shotY[0] = 16;
                break;			
            case 7 :
                this.box.y += unit / 2;
                this.kind = 13;
                this.allocatePhases();
                phaseLengths[0] = 1;
                phaseLengths[1] = 1;
                phaseLengths[2] = 1;
                this.endPhase = 2;
                this.speed = (2 * unit) / 5;
                this.health = 2;
                this.hitPower = 8;
                this.reward = 400L;
                this.setOffsets(0, -unit, 0, 0);
                this.lastActionTime = ResourceManager.getTimer(1);
                shotX[0] = 64;
                shotY[0] = 22;		
                this.moveWithCamera = true;
                this.passive = true;
                break;
            case 8 :
                this.kind = 1;
                this.allocatePhases();
                phaseLengths[0] = 1;
                phaseLengths[1] = 1;
                phaseLengths[2] = 1;
                phaseLengths[3] = 1;
                phaseLengths[4] = 1;
                phaseLengths[5] = 1;
                this.endPhase = 5;
                this.speed = (2 * unit) / 5;
                this.health = 20;
                this.hitPower = 8;
                this.reward = 800L;
                this.setOffsets(-3 * unit / 8, -unit, 0, 0);
                this.lastActionTime = ResourceManager.getTimer(1);
                shotX[0] = 41; shotX[1] = 24; shotX[2] = 39; shotX[3] = 37; shotX[4] = 20; 
                shotY[0] = 22; shotY[1] = 55; shotY[2] = 46; shotY[3] = 5; shotY[4] = 0;
                break;
            case 9 :
                this.box.y += unit / 4;
                this.kind = 2;
                this.allocatePhases();
                phaseLengths[0] = 1;
                phaseLengths[1] = 1;
                phaseLengths[2] = 1;
                this.endPhase = 2;
                this.speed = (2 * unit) / 5;
                this.health = 8;
                this.hitPower = 8;
                this.reward = 400L;
                this.lastActionTime = -1L;
                shotX[0] = 42;
                shotY[0] = 17;
                break;
            case 10 :
                this.box.y -= unit / 8;
                this.kind = 7;
                this.allocatePhases();
                phaseLengths[0] = 5;
                phaseLengths[1] = 3;
                phaseLengths[2] = 4;
                phaseLengths[3] = 3;
                phaseLengths[4] = 6;
                phaseLengths[5] = 1;
                // Nine phases: walk, jump, pause, then two alternative forms, 3 to 5 and 6 to 8,
                // each with its own entry, walking and death phase.
                phaseLengths[6] = 3;
                phaseLengths[7] = 5;
                phaseLengths[8] = 1;
                this.lastActionTime = ResourceManager.getTimer(1);
                this.phaseDuration = 150L;
                // endPhase starts at 2, the pause phase, so the first defeat leads into the pause;
                // kind 7 later raises endPhase.
                this.endPhase = 2;
                this.speed = (2 * unit) / 5;
                this.health = 2;
                this.hitPower = 8;
                this.reward = 400L;
                break;
            case 11 :
                this.kind = 8;
                this.allocatePhases();
                phaseLengths[0] = 2;
                phaseLengths[1] = 1;
                phaseLengths[2] = 4;
                phaseLengths[3] = 1;
                this.endPhase = 3;
                this.speed = (2 * unit) / 5;
                this.health = 1;
                this.hitPower = 8;
                this.reward = 100L;
                shotX[0] = 35;
                shotY[0] = 40;
                break;
            case 12 :
                this.kind = 9;
                this.allocatePhases();
                phaseLengths[0] = 2;
                phaseLengths[1] = 2;
                phaseLengths[2] = 4;
                phaseLengths[3] = 1;
                this.passive = true;
                this.moveWithCamera = true;
                this.endPhase = 3;
                this.speed = (2 * unit) / 5;
                this.health = 2;
                this.hitPower = 8;
                this.reward = 200L;
                break;
            // Variant 14 starts on frame 3, the first frame of phase 1 (lengths 3, 3, 1), and
            // moves with the camera; it then falls through to share variant 13's setup.
            case 14 :
                this.frame = 3;
                this.moveWithCamera = true;
            case 13 :
                this.box.y -= unit / 8;
                this.kind = 10;
                this.allocatePhases();
                phaseLengths[0] = 3;
                phaseLengths[1] = 3;
                phaseLengths[2] = 1;
                this.endPhase = 2;
                this.speed = (1 * unit) / 10;
                // unit / 10 truncates to 0 for any unit below 10; forcing 1 keeps this walker
                // moving.
                if (this.speed == 0) this.speed = 1;
                this.health = 1;
                this.hitPower = 8;
                this.reward = 25L;
                break;				
            case 15 :
                this.box.y += unit / 4;
                this.kind = 11;
                this.allocatePhases();
                this.lastActionTime = ResourceManager.getTimer(1);
                phaseLengths[0] = 1;
                phaseLengths[1] = 3;
                phaseLengths[2] = 1;
                // Spawner: tries to spawn every 3000 ms, and jumping holds each phase's last
                // frame.
                this.cooldown = 3000;
                this.jumping = true;
                this.endPhase = 2;
                this.speed = 0;
                this.health = 8;
                this.hitPower = 8;
                this.reward = 200L;
                break;
            case 16 :
                this.kind = 0;
                this.allocatePhases();
                phaseLengths[0] = 2;
                phaseLengths[1] = 1;
                phaseLengths[2] = 1;
                // Starts airborne, launched upward at one unit per tick, and is placed directly in
                // phase 1, where kind 0 waits for landing.
                this.velocityY = -unit;
                this.phase = 1;
                this.endPhase = 2;
                this.speed = (2 * unit) / 5;
                this.health = 1;
                this.hitPower = 8;
                this.reward = 25L;
                break;
            case 17 :
                this.kind = 0;
                this.allocatePhases();
                phaseLengths[0] = 2;
                phaseLengths[1] = 2;
                phaseLengths[2] = 1;
                this.endPhase = 2;
                this.speed = (2 * unit) / 5;
                this.health = 2;
                this.hitPower = 8;
                this.reward = 200L;
                break;	
            case 18 :
                this.kind = 11;
                this.allocatePhases();
                this.lastActionTime = ResourceManager.getTimer(1);
                phaseLengths[0] = 1;
                phaseLengths[1] = 1;
                phaseLengths[2] = 0;
                this.cooldown = 3000;
                this.jumping = true;
                this.moveWithCamera = true;
                this.endPhase = 2;
                this.speed = 0;
                this.health = 12;
                this.hitPower = 8;
                this.reward = 400L;
                break;
            case 19 :
                this.kind = 12;
                this.allocatePhases();
                phaseLengths[0] = 2;
                phaseLengths[1] = 1;
                this.moveWithCamera = true;
                this.targetable = false;
                this.endPhase = 1;
                this.speed = (1 * unit) / 10;
                if (this.speed == 0) this.speed = 1;
                this.health = 1;
                this.hitPower = 8;
                this.reward = 25L;
                break;
            case 20 :
                this.box.y += unit / 2;
                this.kind = 6;
                // Floats: with gravity off, only update() moves it vertically.
                this.hasGravity = false;
                this.allocatePhases();
                // Phases 1 to 3 have no frames; because loopable is set, they show frame 0 instead
                // of hiding the sprite.
                phaseLengths[0] = 1;
                phaseLengths[1] = 0;
                phaseLengths[2] = 0;
                phaseLengths[3] = 0;
                this.endPhase = 3;
                this.speed = unit / 2;
                this.health = 50;
                this.hitPower = 8;
                this.reward = 10000L;
                this.lastActionTime = ResourceManager.getTimer(1);
                shotX[0] = 56;
                shotY[0] = 112;
                this.moveWithCamera = true;
                // Starts moving left at half a unit per tick.
                this.velocityX = -this.speed;
                this.loopable = true;
                break;
            case 21 :
                this.kind = 12;
                this.allocatePhases();
                phaseLengths[0] = 2;
                phaseLengths[1] = 1;
                this.phaseDuration = 300L;
                this.moveWithCamera = true;
                this.targetable = false;
                this.endPhase = 1;
                this.speed = (2 * unit) / 10;
                this.health = 2;
                this.hitPower = 8;
                this.reward = 200L;
                break;
            case 22 :
                this.box.y += unit / 4;
                this.kind = 2;
                this.allocatePhases();
                phaseLengths[0] = 1;
                phaseLengths[1] = 1;
                phaseLengths[2] = 1;
                this.endPhase = 2;
                this.speed = 0;
                this.health = 25;
                this.hitPower = 8;
                this.reward = 200L;
                this.facingRight = false;
                this.moveWithCamera = true;
                this.lastActionTime = -1L;
                shotX[0] = 24; 
                shotY[0] = 16;
                // No random delay, so the first shot comes exactly 1300 ms after the first update.
                this.actionDelay = 0;
                break;
            case 23 :
                this.kind = 1;
                this.allocatePhases();
                phaseLengths[0] = 1;
                phaseLengths[1] = 1;
                phaseLengths[2] = 1;
                phaseLengths[3] = 1;
                phaseLengths[4] = 1;
                phaseLengths[5] = 1;
                this.endPhase = 5;
                this.speed = (2 * unit) / 5;
                this.health = 50;
                this.hitPower = 8;
                this.reward = 0L;
                this.setOffsets(-3 * unit / 8, -unit, 0, 0);
                // Backdated by 3500 ms, so the first shot condition (more than 2500 + actionDelay)
                // already holds on the first tick whenever actionDelay is below 1000.
                this.lastActionTime = ResourceManager.getTimer(1) - 3500L;
                this.dashing = false;
                shotX[0] = 41; shotX[1] = 24; shotX[2] = 39; shotX[3] = 37; shotX[4] = 20; 
                shotY[0] = 22; shotY[1] = 55; shotY[2] = 46; shotY[3] = 5; shotY[4] = 0;
                break;	
        }

        // Scales the shot positions to the world's size
        for (int i = 0; i < 5; i++) {
            // Converts sixteenths of a unit to pixels. With unit 24, 41 becomes 41 * 24 / 16 = 61
            // after truncation; with unit 16, values are unchanged.
            shotX[i] = (shotX[i] * unit) / 16;
            shotY[i] = (shotY[i] * unit) / 16;
        }


	// Cleared last so a rebuilt enemy is live again.
	this.finished = false;
    }

    // Allocates phases array size depending if it depends on the type of enemy
    private void allocatePhases() {
        // Phase counts indexed by kind 0 to 13. Each entry must match how many lengths the
        // matching case in reset() fills; kind 7 needs 9.
        int[] phaseCounts = {3,6,3,3,4,3,4,9,4,4,3,3,2,3};
        this.phaseLengths = new byte[phaseCounts[kind]];
    }


    // Paint the enemy
    public final void paint(Graphics g, int camX, int camY) {
	// Lets other code tell that a draw is running.
	painting = true;
	boolean visible = true;
	// During a blink the sprite is shown on alternate paint calls, and the blink stops once 200 ms
	// have passed since the hit.
	if (blinkStart > 0L) {
            visible = blinkOn;
            blinkOn = !blinkOn;
            if (ResourceManager.getTimer(1) - this.blinkStart > 200L) this.blinkStart = -1L;
	}		
	// Frame -1 marks a zero-length phase, which draws nothing.
	if (visible && this.frame != -1) {
            if (this.facingRight) {
                // Facing picks plain or mirrored drawing of the same frame at the box position
                // plus the camera offsets.
                this.sprite.draw(g, this.box.x + camX, this.box.y + camY, frame, 20);
            }
            else {
                this.sprite.drawFrameMirrored(g, this.box.x + camX, this.box.y + camY, frame, 20);
            }
        }
	painting = false;
    }

    public final void onAlert(int frequency) {

    }

    public final void activate() {
        // Only marks the actor as standing on the ground; update() logic does the rest.
        this.onGround = true;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final void finish() {
	this.finished = true;
    }

    // set if the enemy is dead
    public final void kill() {
	// Only variant 0 reacts: it is marked dead and finished at once; every other variant ignores
	// the call.
	switch (this.variant) {
            default : break;
	
            case 0 :
                this.alive = false;
                this.finished = true;
                break;
	}
    }

    // Turn the enemy
    public final void turnAround() {
        // Only variants 0, 6, 10, 12 and 13 reverse speed and facing; the others keep going.
        switch (this.variant) {
            case 0 :
            case 6 :
            case 10 :
            case 12 :
            case 13 :
                this.velocityX *= -1;
		this.facingRight = !this.facingRight;
		break;
            default :
                break;
	}
    }

    // Shooting function
    private void fireShot(int shotX, int shotY, int xVel, int yVel) {
	// Builds the Bullet for weaponType at the given point and velocity. Weapon types 0 and 4 also
	// play sound 164; any other value leaves shot null.
	Bullet shot = null;
	switch (weaponType) {
            case 0 :
                // Subtracts half the bullet sprite's size so the bullet is centred on the muzzle
                // point.
                shot = new Bullet(shotX - ResourceManager.getSprite(76).width() / 2, shotY - ResourceManager.getSprite(76).height() / 2, 20, true, xVel, yVel, true, false, facingRight, 5000, false, 0, 76, (byte) 0, false, 12, stage, 0 , false, false);
                ResourceManager.playSound(164, 1, true);
                break;
            case 1 :
                shot = new Bullet(shotX - ResourceManager.getSprite(77).width() / 2, shotY - ResourceManager.getSprite(77).height() / 2, 20, true, xVel, yVel, false, false, facingRight, 3500, false, 0, 77, (byte) 12, true, 12, stage, 0, false, false);
                break;
            case 2 :
                shot = new Bullet(shotX - ResourceManager.getSprite(78).width() / 2, shotY - ResourceManager.getSprite(78).height() / 2, 250, true, xVel, yVel, true, false, facingRight, 5000, false, 0, 78, (byte) 0, false, 12, stage, 0, false, false);
                break;
            case 3 :
                shot = new Bullet(shotX - ResourceManager.getSprite(44).width() / 2, shotY - ResourceManager.getSprite(44).height() / 2, 50, false, xVel, yVel, true, false, true, 5000, false, 0, 44, (byte) 12, true, 20, stage, 0, false, false);
                break;
            case 4 :
                shot = new Bullet(shotX - ResourceManager.getSprite(248).width() / 2, shotY - ResourceManager.getSprite(248).height() / 2, 20, true, xVel, yVel, false, false, facingRight, 3500, false, 0, 248, (byte) 0, false, 12, stage, 0, false, false);
                ResourceManager.playSound(164, 1, true);
                break;
            case 5 :
                // Ignores the given velocity and places the bullet a full sprite width plus two
                // and a half units left of the point.
                shot = new Bullet(shotX - ResourceManager.getSprite(250).width() - (5 * unit) / 2, shotY - ResourceManager.getSprite(250).height() / 2 + unit / 4, 20, true, 0, 0, true, false, facingRight, 1200, false, 0, 250, (byte) 0, false, 12, stage, 0, false, false);
                break;				
	}
	// A type outside 0 to 5 adds nothing to the stage.
	if (shot != null) stage.addSprite(shot);
    }

    // Update enemy
    public final void update() {
        // Forces getHitbox() to rebuild from this tick's box.
        cachedBox = null;
        long timeSincePhase = ResourceManager.getTimer(1) - phaseStart;
	int centerX = box.x + box.width / 2;
	int targetCenterX = target.getHitbox().x + target.getHitbox().width / 2;
	// deathTime is nonzero only after takeDamage() killed the actor, so this removal applies to
	// every kind, even if its death fall never triggers the phase-based finish.
	if (!finished && this.deathTime != 0L) {
	    // remove the enemy 750 ms after it died
	    if (ResourceManager.getTimer(1) - deathTime > 750L) {
		finished = true; 
	    }			
	}
	boolean frameAdvanced = false;
	boolean animationEnded = false;
	int phaseLength;
	// Frame clock: every phaseDuration ms the frame moves one step, and frameAdvanced tells the
	// kind code that it did.
	if (timeSincePhase > this.phaseDuration) {
            // advance to the next animation frame
            this.phaseStart = ResourceManager.getTimer(1);
            this.frame++;
            frameAdvanced = true;
            phaseLength = 0;
            // Summing lengths up to and including the current phase gives the index just past its
            // last frame.
            for (int i = 0; i <= this.phase; i++) {
            phaseLength += phaseLengths[i];
            }
            // Wraps to the phase's first frame, or holds the last frame while jumping. Example:
            // variant 0 lengths 6, 5, 1 in phase 1 gives end 11; frame 11 becomes 6, or 10 while
            // jumping. animationEnded reports the wrap.
            if (this.frame >= phaseLength) {
                if (this.jumping) {
                    this.frame = phaseLength - 1;
                } else {
                    this.frame = phaseLength - phaseLengths[this.phase];
                }
                animationEnded = true;
            }
	    // A phase without frames shows frame 0 when loopable and nothing otherwise.
	    if (phaseLengths[phase] == 0) {
                if (loopable) this.frame = 0;
		else this.frame = -1;
	    }
	}
	Rect camera;
	// Behaviour per kind. Most branches return right after changing phase, so the new phase first
	// runs on the next tick.
	switch (this.kind) {
            case 0 :
                camera = stage.level.getCamera();
		// A walker that has moved past the camera edge it faces is finished.
		if (this.facingRight && this.box.x >= camera.x + camera.width || !this.facingRight && this.box.x + this.box.width <= camera.x) {
                    finished = true;
                    return;
		}								
                switch (this.phase) {
                    case 0 :
                        this.velocityX = this.facingRight ? this.speed : -this.speed;
			// Ledge probe: a one-unit square just below the ground, one unit beyond the leading
			// edge. With unit 16, a box at x 100 and width 32 facing right probes x 148 to 164.
			Rect hitbox1 = new Rect();
			hitbox1.y = box.y + box.height;
			hitbox1.height = unit;
			hitbox1.x = this.facingRight ? box.x + box.width + unit : box.x - unit;
			hitbox1.width = unit;
			if (this.onGround && !stage.level.containsTile(hitbox1, Level.GROUND)) {
                            // Jumps off the ledge instead of turning; with speed 6, velocityY
                            // becomes -9.
                            velocityY = -(3 * speed) / 2;
                            this.onGround = false;
                            this.jumping = true;
                            this.setPhase((byte) 1);
                            return;
                       	}
			return;
                    case 1 :
			if (this.onGround) {
                            this.jumping = false;
                            this.setPhase((byte) 0);
                            return;
			}
                        break;
                    case 2 :
			// Finished after death once it falls faster than a quarter unit per tick.
			if (velocityY > unit / 4) this.finished = true;
			break;				
		}
		break;
            case 1 : {
                // First tick: backdated by 1250 ms, so the first shot waits 1250 + actionDelay ms
                // instead of 2500 + actionDelay.
                if (lastActionTime == -1L) {
                    this.lastActionTime = ResourceManager.getTimer(1) - 1250L;
                }
		// Variant 23 destroys itself 500 ms after its shot.
		if (this.variant == 23 && this.dashing && ResourceManager.getTimer(1) - lastActionTime > 500L) {
                    takeDamage(999);
                    return;
                }
                // While alive, the aim phase and facing follow the target's direction on every
                // tick.
                if (this.phase != 5) {
                    // Codes 0 and 4 mean the target is within two units horizontally (0 above or
                    // level, 4 below). Codes 1 to 3 mean it is to the right and 5 to 7 to the
                    // left, split into above, level and below.
                    int direction = this.directionToTarget();
                    switch (direction) {
			case 0:
                            this.setPhase((byte) 4);
                            break;
                        case 1:
                            this.setPhase((byte) 3);
                            this.facingRight = true;
                            break;
                        case 2:
                            this.setPhase((byte) 0);
                            this.facingRight = true;
                            break;
                        case 3:
                            this.setPhase((byte) 2);
                            this.facingRight = true;
                            break;
                        case 4:
                            this.setPhase((byte) 1);
                            break;
                        case 5:
                            this.setPhase((byte) 2);
                            this.facingRight = false;
                            break;
                        case 6:
                            this.setPhase((byte) 0);
                            this.facingRight = false;
                            break;
                        case 7:
                            this.setPhase((byte) 3);
                            this.facingRight = false;
                            break;
                    }
                }
                // The current phase selects the muzzle offset and the shot direction at a third of
                // a unit per tick.
                int shotX = box.x, shotY = box.y, xVel = 0, yVel = 0;
				switch (phase) {
                    case 0 :
			// When facing left the offset is mirrored across the box. With width 64 and offset 41,
			// the shot starts at box.x + 23.
			shotX = this.facingRight ? box.x + this.shotX[0] : box.x + (box.width - this.shotX[0]);
			shotY = box.y + this.shotY[0];
			xVel = this.facingRight ? unit / 3 : -unit / 3;
			yVel = 0;
			break;
                    case 1 : 
			shotX = this.facingRight ? box.x + this.shotX[1] : box.x + (box.width - this.shotX[1]);
			shotY = box.y + this.shotY[1];
			xVel = 0;
			yVel = unit / 3;
			break;
                    case 2 : 
			shotX = this.facingRight ? box.x + this.shotX[2] : box.x + (box.width - this.shotX[2]);
			shotY = box.y + this.shotY[2];
			xVel = this.facingRight ? unit / 3 : -unit / 3;
			yVel = unit / 3;
			break;
                    case 3 : 
			shotX = this.facingRight ? box.x + this.shotX[3] : box.x + (box.width - this.shotX[3]);
			shotY = box.y + this.shotY[3];
			xVel = this.facingRight ? unit / 3 : -unit / 3;
			yVel = -unit / 3;
			break;
                    case 4 : 
			shotX = this.facingRight ? box.x + this.shotX[4] : box.x + (box.width - this.shotX[4]);
			shotY = box.y + this.shotY[4];
			xVel = 0;
			yVel = -unit / 3;
			break;
                    case 5 :
			// Variants 2 and 23 vanish at once; the others finish once they fall faster than a
			// quarter unit per tick.
			if (this.variant == 2 || variant == 23 || velocityY > unit / 4) this.finished = true;
			break;
				}
                // Fires when more than 2500 + actionDelay ms have passed. With actionDelay 800,
                // that is every 3300 ms plus the time until the next tick.
                if (ResourceManager.getTimer(1) - lastActionTime > 2500 + this.actionDelay && this.phase != 5) {
                    if (variant == 23) {
                        // Variant 23 fires at triple speed and arms its self-destruct timer.
                        xVel *= 3;
			yVel *= 3;
			this.dashing = true;
                    }
                    fireShot(shotX, shotY, xVel, yVel);
		    this.lastActionTime = ResourceManager.getTimer(1);
                    // Re-rolls the delay so the next interval differs.
                    actionDelay = ResourceManager.randomInt(500, 1500);
		}
                break;
            }
            case 2 :
                // First tick: backdated by 2200 ms, so the first shot comes after 1300 +
                // actionDelay ms.
                if (this.lastActionTime == -1L) {
                    this.lastActionTime = ResourceManager.getTimer(1) - 2200L;
                }
                switch (this.phase) {
                    case 0 :
			// Fires horizontally when more than 3500 + actionDelay ms have passed, then shows the
			// recoil phase.
			if (ResourceManager.getTimer(1) - lastActionTime > 3500 + this.actionDelay) {
                            int projSpawnX = this.facingRight ? box.x + shotX[0] : box.x + (box.width - shotX[0]);
                            int projSpawnY = box.y + shotY[0];
                            int projVelX = this.facingRight ? unit / 3 : -unit / 3;
                            int projVelY = 0;
                            fireShot(projSpawnX, projSpawnY, projVelX, projVelY);
                            lastActionTime = ResourceManager.getTimer(1);
                            this.setPhase((byte) 1);
                            return;
                        }
                        break;
                    case 1 :
                        // The recoil phase lasts one frame step, then returns to waiting.
                        if (frameAdvanced) {
                            this.setPhase((byte) 0);
                            return;
			}
                        break;
                    case 2 :
                        if (velocityY > unit / 4) this.finished = true;
			break;			
		}
                break;
            case 3 :
                // First tick: backdated by 1800 ms, so the first throw comes 1200 ms later if the
                // enemy is on camera.
                if (lastActionTime == -1L) {
                    this.lastActionTime = ResourceManager.getTimer(1) - 1800L;
                }
				// Always faces the target's centre.
				if (targetCenterX > centerX) {
                    facingRight = true;
                } else {
                    facingRight = false;
                }
                switch (this.phase) {
                    case 0 :
                        // Starts a throw only while on camera and at least 3000 ms after the last
                        // one.
                        if (Level.intersects(this.box, stage.level.getCamera()) && ResourceManager.getTimer(1) - lastActionTime > 3000L) {
			    this.lastActionTime = ResourceManager.getTimer(1);
                            this.setPhase((byte) 1);
			}
			break;
                    case 1 :
                        // The shot leaves on the frame step that reaches frame 2 of the throw.
                        if (this.frame == 2 && frameAdvanced) {
                            int shotX1 = this.facingRight ? box.x + this.shotX[0] : box.x + (box.width - this.shotX[0]);
                            int shotY1 = box.y + this.shotY[0];
                            int enemyY = box.y + box.height / 2;
                            int targetY = target.getHitbox().y + target.getHitbox().height / 2;
                            int xDist = targetCenterX - centerX;
                            // Lob aim: the divisor grows with how far the target is below. With
                            // unit 16 the divisor is 12 + dy / 10, so dx 160 and dy 40 give 160 /
                            // 16 = 10, clamped to maxSpeed 8; upward speed is always 12.
                            int yDistFactor = unit * 3 / 4 + (targetY - enemyY) / (unit * 5 / 8);
                            int xVel = xDist / (yDistFactor < 3 ? 3 : yDistFactor);
                            // Clamps to half a unit per tick in either direction.
                            if (xVel > 0 && xVel > this.maxSpeed) {
                                xVel = this.maxSpeed;
                            }
                            if (xVel < 0 && xVel < -this.maxSpeed) {
                                xVel = -this.maxSpeed;
                            }
                            fireShot(shotX1, shotY1, xVel, -unit * 3 / 4);
                        }
                        // Back to waiting once the throw animation wraps.
                        if (animationEnded) {
                            this.setPhase((byte) 0);
			}
                        break;
                    case 2 :
			if (velocityY > unit / 4) this.finished = true;
			break;			
		} 
		if (ResourceManager.getTimer(1) - lastActionTime > 3000L && phase == 1) return;
                break;
            case 4 :
                // Leaves play when past the camera edge it faces.
                camera = stage.level.getCamera();
		if (this.facingRight && this.box.x >= camera.x + camera.width || !this.facingRight && this.box.x + this.box.width <= camera.x) {
                    this.finished = true;
                    return;
		}
                switch (this.phase) {
                    // Falls until landing, then plays the landing phase with a hitbox that trims a
                    // unit from the top.
                    case 0 :
                        if (this.onGround) {
                            this.setOffsets(-3 * unit / 8, -unit, 0, 0);
                            this.setPhase((byte) 1);
                            return;
			}
                        	break;
                    case 1 :
                        	// After the landing animation it walks, with a hitbox that trims
                        	// thirteen eighths of a unit from the top.
                        	if (animationEnded) {
                            		this.setOffsets(0, -13 * unit / 8, 0, 0);
                            		this.setPhase((byte) 2);
			    		return;
			}
                		break;
                    case 2 :
			// Turns right instead of moving further left of getViewport().x.
			if (!this.facingRight && this.box.x < this.stage.getViewport().x) {
                            this.facingRight = true;
                        }
			this.velocityX = this.facingRight ? this.speed : -this.speed;
			// Walking off an edge returns to the falling phase.
			if (!this.onGround) {
			    this.setPhase((byte) 0);
                            return;
			}
			break;
                    case 3 :
			if (velocityY > unit / 4) this.finished = true;
			break;
	 	}
		break;
            case 5 :
                // Patrols until the target's centre is within 50 px horizontally, then stops to
                // fire.
                switch (this.phase) {
                    case 0 :
                        if (this.axisDistance(0) < 50) {
                            this.setPhase((byte) 1);
                            return;
			}
                       	this.velocityX = this.facingRight ? this.speed : -this.speed;
			Rect hitbox1 = new Rect();
			hitbox1.y = box.y + box.height;
			hitbox1.height = unit;
			hitbox1.x = this.facingRight ? box.x + box.width + unit : box.x - unit;
			hitbox1.width = unit;
			// Turns back at ledges instead of jumping.
			if (this.onGround && !stage.level.containsTile(hitbox1, Level.GROUND)) this.facingRight = !this.facingRight;							
			break;
                    case 1 :
                        // Fires once at least 2000 ms have passed since creation or the last
                        // burst.
                        if (ResourceManager.getTimer(1) - lastActionTime > 2000L) {
                            // Random choice between four shots along the axes at speed 3 and four
                            // along the diagonals at speed 2 per axis.
                            if (ResourceManager.randomInt(0, 1) != 0) {
                                fireShot(box.x + shotX[0], box.y + shotY[0], 3, 0);
				fireShot(box.x + shotX[0], box.y + shotY[0], 0, 3);
				fireShot(box.x + shotX[0], box.y + shotY[0], -3, 0);
				fireShot(box.x + shotX[0], box.y + shotY[0], 0, -3);
                            } else {
				fireShot(box.x + shotX[0], box.y + shotY[0], 2, 2);
				fireShot(box.x + shotX[0], box.y + shotY[0], -2, -2);
				fireShot(box.x + shotX[0], box.y + shotY[0], -2, 2);
				fireShot(box.x + shotX[0], box.y + shotY[0], 2, -2);									
			    }
			    lastActionTime = ResourceManager.getTimer(1);
			    this.setPhase((byte) 2);
			    return;
			}
		 	break;
                    case 2 :
			// After its single burst the enemy is done.
			this.finished = true;
			break;
				}
				break;
            case 6 :
                // Kind 6: follows the target inside bounds, stops, drops three shots, then
                // repeats.
                switch (this.phase) {
                    case 0 :							
			// The target's preferred window runs from one box width left of it to two widths
			// right, shifted three and a half widths ahead while the target moves right.
			int targetXOffset = this.target.velocityX > 0 ? 7 * target.box.width / 2 : 0;
			int targetLeft = target.box.x - target.box.width;
			int targetRight = target.box.x + 2 * target.box.width;
			// bounds is copied from the level zone on the first tick.
			if (this.bounds.x == -1) this.bounds = stage.level.zone.area;
			// outOfRange needs nonzero velocity, so a stopped enemy skips the chase and starts an
			// attack once 100 ms have passed since the last action.
			boolean outOfRange = this.velocityX != 0 && (centerX < targetLeft + targetXOffset || centerX > targetRight + targetXOffset);
			if (outOfRange || ResourceManager.getTimer(1) - lastActionTime <= 100L) {
                            // At a bounds edge, spawns a puff and stops.
                            if (box.x <= bounds.x || box.x + box.width >= bounds.x + bounds.width) {
				stage.getEffects().spawnPuff(box.x + (this.velocityX > 0 ? 3 * unit / 2 : box.width - unit / 2), box.y + 4 * unit, true);
				this.velocityX = 0;
				return;
                            }
			    if (centerX < targetLeft + targetXOffset) {
                                this.velocityX = this.speed;
				// Speeds up to twice its speed while the target moves right.
				if (this.target.velocityX > 0) this.velocityX *= 2;
				if (box.x + this.velocityX >= bounds.x + bounds.width) {
                                    this.velocityX = 0;
                                    break;
                    		}
                		break;
			    } 
			    if (centerX > targetRight + targetXOffset) {
                                this.velocityX = -this.speed;
                            	if (this.box.x + this.velocityX <= bounds.x) { 
                                    this.velocityX = 0;
                                    break;
                            	}
			    }
			    break;	
			} 
                        // Stores velocity, stops and winds up the attack.
                        savedSpeed = this.velocityX;
                        this.velocityX = 0;
                        lastActionTime = ResourceManager.getTimer(1);
                        this.setPhase((byte) 1);
                        break;
                    case 1 :
			// After 750 ms, drops three shots straight down at one unit per tick, then resumes
			// moving.
			if (ResourceManager.getTimer(1) - lastActionTime > 750L) {
                            fireShot(box.x + shotX[0] - unit / 2, box.y + shotY[0],0, unit);
                            fireShot(box.x + shotX[0] + unit / 2, box.y + shotY[0], 0, unit);
                            fireShot(box.x + shotX[0], box.y + shotY[0] + unit / 4, 0, unit);
                            ResourceManager.playSound(161, 1, true);
                            velocityX = savedSpeed;
                            this.lastActionTime = ResourceManager.getTimer(1);
                            this.setPhase((byte) 2);
                            return;
			} 
                	break;
                    case 2 :
                        // Rests 800 ms before tracking again, and stops if it has crossed bounds.
                        if (ResourceManager.getTimer(1) - this.lastActionTime > 800L) {
                            this.lastActionTime = ResourceManager.getTimer(1);
                            this.setPhase((byte) 0);
                        }
						if (box.x < bounds.x || box.x + box.width > bounds.x + bounds.width) {
                            this.velocityX = 0; 
                            } 
						break;
                    case 3 :
						this.finished = true;
				}
				break;	
            case 7 :
                camera = stage.level.getCamera();
                if (this.facingRight && this.box.x >= camera.x + camera.width || !this.facingRight && this.box.x + this.box.width <= camera.x) {
                    this.finished = true;
                    return;
		}
                // Kind 7: phases 0, 4 and 7 walk, phase 1 is a jump, phase 2 is a pause that picks
                // a second form.
                switch (this.phase) {
                    case 0 :
                        //FALL THROUGH
                    case 4 :
                        //FALL THROUGH
                    case 7 :
                        this.velocityX = this.facingRight ? this.speed : -this.speed;
			Rect hitbox1 = new Rect();
			hitbox1.y = box.y + box.height;
			hitbox1.height = unit;
			hitbox1.x = this.facingRight ? box.x + box.width + unit : box.x - unit;
			hitbox1.width = unit;
			// Only the first form jumps off ledges; the later forms turn around instead.
			if (this.onGround && !stage.level.containsTile(hitbox1, Level.GROUND)) {
                            if (phase == 0) {
				velocityY = -(3 * speed) / 2;
				this.onGround = false;
				this.jumping = true;
				this.setPhase((byte) 1);
				return;
                            }
                            this.facingRight = !this.facingRight;
                            return;
			}	
                        break;				
					
					case 1 :
						if (this.onGround) {
						this.jumping = false;
						this.setPhase((byte) 0);
						return;
						}
						break;
					case 2 :
						// Stands still and passive until 2500 ms after the defeat that started the
						// pause.
						this.speed = 0;
						this.velocityX = 0;
						this.passive = true;
						if (ResourceManager.getTimer(1) - lastActionTime > 2500L) {
						// Picks one of the two forms at random.
						if (ResourceManager.randomInt(0, 100) > 50) {	
						this.setPhase((byte) 3);
						return;
						}
						this.setPhase((byte) 6);
						return;
						}
						break;
					case 3 :
						//FALL THROUGH
					case 6 :
						this.passive = false;
						// Entry to a form sets fresh health and speed and a new end phase; form 6
						// gets health 2 and speed 2u/5, form 3 gets health 3 and speed u/5.
						this.health = phase == 6 ? 2 : 3;
						this.speed = phase == 6 ? (2 * unit) / 5 : (1 * unit) / 5;
						this.jumping = false;
						if (phase == 3) {
						this.endPhase = 5;
						this.setPhase((byte) 4);
						return;
						} else if (phase == 6) {
						this.endPhase = 8;
						this.setPhase((byte) 7);
						return;
						}
						break;
					case 5 :
						//FALL THROUGH
					case 8 :
						// Death phase of either form.
						this.finished = true;
                        return;
				}
				break;	
					case 8 :
						// Kind 8: falls, then walks, dropping off ledges or at random, and
						// sometimes fires down at a target close below.
						switch (this.phase) {
					case 0 :
						if (this.onGround) {
						this.jumping = false;
						this.setPhase((byte) 2);
						return;
						}
						break;
					case 1 :
						if (ResourceManager.getTimer(1) - lastActionTime > 2000L) {
						this.setPhase((byte) 2);
						return;
						}
						break;	
					case 2 :
						this.velocityX = this.facingRight ? this.speed : -this.speed;
						Rect hitbox1 = new Rect();
						hitbox1.y = box.y + box.height;
						hitbox1.height = unit;
						hitbox1.x = this.facingRight ? box.x + box.width + unit : box.x - unit;
						hitbox1.width = unit;
						// Drops down on reaching a ledge or on a random roll above 90 out of 0 to
						// 100, moving the box 2 px down first.
						if (this.onGround && !stage.level.containsTile(hitbox1, Level.GROUND) || ResourceManager.randomInt(0, 100) > 90) {
						this.box.y += 2;
						velocityX = 0;
						this.onGround = false;
						this.jumping = true;
						this.setPhase((byte) 0);
						return;
						}
						// When within half a unit of the target horizontally, a roll above 90
						// stops it to fire straight down, then it waits 2000 ms.
						if (Math.abs(target.box.x - box.x) < unit / 2  && ResourceManager.randomInt(0, 100) > 90) {
						velocityY = 0;
						velocityX = 0;
						this.lastActionTime = ResourceManager.getTimer(1);
						fireShot(box.x + shotX[0], box.y + shotY[0], 0, unit / 3);
						this.setPhase((byte) 1);
						return;
						}
						break;
					case 3 :
						this.finished = true;
						break;		
				}
				break;	
					case 9 :
						// Kind 9: waits passive, jumps when the target is near and attacks once
						// the target has passed.
						switch (this.phase) {
					case 0 :
						// Within three units it hops at most once a second and holds for 2500 ms.
						if (Math.abs(target.box.x - box.x) < unit * 3) {
						if (ResourceManager.getTimer(1) - lastActionTime > 1000L) {
						this.jumping = true;
						this.setPhase((byte) 1);
						this.lastActionTime = ResourceManager.getTimer(1);
						return;
						}
						} else {
						// Once the target is more than five units to the right, it becomes active,
						// stops tracking the camera and walks right.
						if (target.box.x - box.x > unit * 5) {
						this.facingRight = true;
						this.passive = false;
						this.moveWithCamera = false;
						this.setPhase((byte) 2);
						return;
						}
						}
						break;
					case 1 :
						if (ResourceManager.getTimer(1) - lastActionTime > 2500L) {
						this.lastActionTime = ResourceManager.getTimer(1);
						this.jumping = false;
						this.setPhase((byte) 0);
						return;
						}
						break;
					case 2 :
						this.velocityX = this.facingRight ? this.speed : -this.speed;
						Rect hitbox1 = new Rect();
						hitbox1.y = box.y + box.height;
						hitbox1.height = unit;
						hitbox1.x = this.facingRight ? box.x + box.width + unit : box.x - unit;
						hitbox1.width = unit;
						if (this.onGround && !stage.level.containsTile(hitbox1, Level.GROUND)) {
						this.facingRight = !this.facingRight;
						return;
						}
						break;
					case 3 :
						if (velocityY > unit / 4) finished = true;
						break;	
				}
				break;	
					case 10 :
						// Kind 10: a walker that turns at ledges; in phase 1 it also turns at the
						// ends of platform blocks.
						switch (this.phase) {
					case 0 :
					// FALL THROUGH
					case 1 :
						if (this.phase == 1) {
						// a copy of the enemy's box, one unit high, for the platform test
						Rect hitbox2 = new Rect(box);
						hitbox2.height = unit;
						// Checks only the first block the box overlaps: near its left end the
						// enemy faces right, beyond two units from its right end it faces left.
						for (int i = 0; i < stage.level.blocks.length; i++) {
						if (stage.level.blocks[i] != null && Level.intersects(stage.level.blocks[i].bounds, hitbox2)) {
						if (box.x < stage.level.blocks[i].bounds.x + unit) {
						this.facingRight = true;
						break;
						} else if (box.x > stage.level.blocks[i].bounds.x + stage.level.blocks[i].bounds.width - unit * 2) this.facingRight = false;
						break;
						}
						}
						}
						// Camera-bound enemies switch to the platform-following phase on their
						// first tick.
						if (this.moveWithCamera && this.phase == 0) this.setPhase((byte) 1);
						this.velocityX = this.facingRight ? this.speed : -this.speed;
						Rect ledgeProbe = new Rect();
						ledgeProbe.y = box.y + box.height;
						ledgeProbe.height = unit;
						ledgeProbe.x = this.facingRight ? box.x + box.width + unit : box.x - unit;
						ledgeProbe.width = unit;
						if (this.onGround && !stage.level.containsTile(ledgeProbe, Level.GROUND)) { this.facingRight = !this.facingRight; return;}
						break;
					case 2 :
						// After death a free enemy keeps falling until it is faster than a quarter
						// unit per tick.
						if (!this.moveWithCamera && velocityY <= unit / 4) return;
						this.finished = true;
						
				}
				 break;
					case 11 :
						// Kind 11: a spawner that asks the stage for a new enemy at its own box
						// every cooldown ms.
						switch (this.phase) {
					case 0 :
						if (ResourceManager.getTimer(1) - lastActionTime > cooldown) {
						this.lastActionTime = ResourceManager.getTimer(1);
						switch (variant) {
					case 15 :
						// Enters phase 1 only if spawnEnemy returns true; the timer is already
						// reset, so a refused spawn retries after another cooldown.
						if (stage.spawnEnemy(31, box.x, box.y, box, (byte) 16, (byte) -1, false, false, false)) {
						this.setPhase((byte) 1);
						}
							break;
					case 18 :
						if (stage.spawnEnemy(34, box.x, box.y, box, (byte) 19, (byte) -1, false, false, false)) {
						this.setPhase((byte) 1);
						}
						break;	
						}
						}
						break;	
					case 1 :
						// The spawn phase lasts 1000 ms before waiting again.
						if (ResourceManager.getTimer(1) - lastActionTime > 1000L) {
						this.lastActionTime = ResourceManager.getTimer(1);
						this.setPhase((byte) 0);
							return;
							}
						break;
					case 2 :
						this.finished = true;
						break;	
				}
				 break;
					case 12 :
						// Kind 12: chases the target directly and is removed past the camera edge
						// it faces.
						camera = stage.level.getCamera();
						if (this.facingRight && this.box.x >= camera.x + camera.width || !this.facingRight && this.box.x + this.box.width <= camera.x) {
						this.finished = true;
						return;
						}
						switch (this.phase) {
					case 0 :
						this.facingRight = target.box.x - box.x > 0;
						// True when the target's top is within a unit of a point one unit below
						// this box's top. With unit 16 and box.y 100, target.y between 101 and 131
						// qualifies.
						if (Math.abs(target.box.y - box.y - unit) < unit) {
						this.jumping = false;
						// When level with the target, it moves sideways; variant 21 keeps drifting
						// vertically at its speed, turning 0 into upward.
						velocityY = this.variant != 21 ? 0 : velocityY > 0 ? this.speed : -this.speed;
						velocityX = target.box.x - box.x > 0 ? this.speed : -this.speed;
						} else {
						this.jumping = true;
						// Otherwise it closes the vertical gap at twice its speed.
						velocityY = target.box.y - box.y > 0 ? this.speed * 2 : -this.speed * 2;
						}
						break;
					case 1 :
						this.finished = true;
						break;	
						}
						break;	
				case 13 :
					// Kind 13: on camera and at least 3000 ms since the last volley, it fires
					// three shots upward in a fan and drops passive for 1500 ms.
					switch (this.phase) {
				case 0 :
					if (Level.intersects(box, stage.level.getCamera()) && ResourceManager.getTimer(1) - lastActionTime > 3000L) {
					int shotX1 = box.x;
					int shotY1 = box.y - unit / 2;
					// Side speed of a quarter unit each way, with the middle shot straight up; all
					// three rise at one unit per tick.
					int xVel = -unit / 4;
					int yVel = -unit;
					fireShot(shotX1, shotY1, xVel, yVel);
					fireShot(shotX1, shotY1, 0, yVel);
					fireShot(shotX1, shotY1, -xVel, yVel);
					this.lastActionTime = ResourceManager.getTimer(1);
					this.passive = false;
					this.setPhase((byte) 1);							
					return;
					}
					break;
				case 1 :
					if (ResourceManager.getTimer(1) - lastActionTime > 1500L) {
					this.passive = true;
					this.setPhase((byte) 0);							
					return;
					}
					break;
				case 2 :
					this.finished = true;
					break;									
					}
					break;	
					}
	}

    /**
     * Removes the actor once it is behind the scroll. Kind 6 goes when the camera passes its zone;
     * others go by scrollMode 0 (left of view), 2 (right of view) or 1 (below view).
     */
    public final void checkOffScreen() {
	Rect camera = stage.level.getCamera();
	if (this.kind == 6) {
            if (camera.x > stage.level.zone.area.x + stage.level.zone.area.width) this.finished = true;
	} else if (this.stage.level.scrollMode == 0) {
            if (box.x + box.width < camera.x) this.finished = true;
	} else if (this.stage.level.scrollMode == 2) {
            if (box.x > camera.x + camera.width) this.finished = true;
	} else if (this.stage.level.scrollMode == 1 && box.y > camera.y + camera.height) this.finished = true;
    }

    public final void onTimer(int timerIndex) {

    }

    /**
     * Moves to a phase's first frame and restarts the frame clock.
     */
    private void setPhase(byte newPhase) {
        int firstFrame = 0;
	// Sums the lengths of all earlier phases. For variant 10, phase 4 starts at 5 + 3 + 4 + 3 =
	// 15.
	for (int i = 0; i <= newPhase - 1; i++) {
            firstFrame += phaseLengths[i];
        }
	phase = newPhase;
	frame = firstFrame;
	if (phaseLengths[phase] == 0) {
            frame = this.loopable ? 0 : -1;
	}
	phaseStart = ResourceManager.getTimer(1);
    }

    public final void takeDamage(int damage) {
	// Damage counts only when no blink is running and the actor is not dying. Example: health 2
	// takes 1 and drops to 1, and a second hit 100 ms later is ignored.
	if (this.blinkStart < 0L && this.phase != this.endPhase) {
            this.blinkStart = ResourceManager.getTimer(1);
            this.health -= damage;
        } 
        // Also runs when the hit itself was ignored, so an actor already at zero health still
        // dies.
        if (this.health <= 0 && this.phase != this.endPhase) {
            switch (this.variant) {
                case 0 :
                //FALL THROUGH
                case 1 :
                case 3 :
                case 4 :
                case 5 :
                case 6 :
                case 7 :
                case 8 :
                case 9 :
                case 11 :
                case 12 :
                case 16 :
                case 17 :
                case 23 :
                    // Death hop: with speed 6, velocityY becomes -9; variants not listed fall
                    // straight.
                    velocityY = -(3 * speed) / 2;
                    break;
                case 10 :
                    // Variant 10's first defeat only starts the pause phase; it gives no reward
                    // and no deathTime.
                    if (endPhase == 2) {
                        this.jumping = true;
			this.lastActionTime = ResourceManager.getTimer(1);
			this.setPhase(this.endPhase);
			return;
                    }
                    break;
                case 13 :
                    velocityY = -(4 * unit) / 6;
                    break;	
                }						
		// Camera-bound enemies are removed at once instead of falling.
		if (this.moveWithCamera) {
                    this.finished = true;
                }
                this.velocityX = 0;
                this.blinkStart = -1L;
                // The kill reward is added to the player's score; variant 23 adds 0.
                stage.save.player.score += reward;																										
                // Holds the end phase's last frame while falling.
                this.jumping = true;
                this.setPhase(this.endPhase);
                // Starts the 750 ms removal timer checked in update().
                this.deathTime = ResourceManager.getTimer(1);
                    }
                    }

					
	/**
	 * Builds the hitbox once per tick. With offsets -6 and -16, a box at (100, 50) sized 32 x 48
	 * gives (106, 66) sized 26 x 32.
	 */
	public final Rect getHitbox() {
	    if (this.cachedBox == null) {
			this.cachedBox = new Rect(box);
                        this.cachedBox.x -= this.offsetX;
                        this.cachedBox.y -= this.offsetY;
		if (this.hitWidth == 0 && this.hitHeight == 0) {
                    this.cachedBox.width += this.offsetX;
                    this.cachedBox.height += this.offsetY;
                } else {
			this.cachedBox.width = this.hitWidth;
			this.cachedBox.height = this.hitHeight;
                }
	    }
            // Returns a copy so callers cannot change the cached box.
            return new Rect(this.cachedBox);
	}

	private void setOffsets(int offsetX, int offsetY, int hitWidth, int hitHeight) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.hitWidth = hitWidth;
            this.hitHeight = hitHeight;
	}

	/**
	 * Distance between this box's centre and the target's centre on one axis: 0 for x, 1 for y,
	 * and 0 for any other axis.
	 */
	private int axisDistance(int axis) {
            Rect hitbox = new Rect();
            Rect otherHitbox = new Rect();
            hitbox.x = this.box.x + this.box.width / 2;
            hitbox.y = this.box.y + this.box.height / 2;
            hitbox.height = 1;
            hitbox.width = 1;
        
            otherHitbox.x = this.target.box.x + this.target.box.width / 2;
            otherHitbox.y = this.target.box.y + this.target.box.height / 2;
            otherHitbox.height = 1;
            otherHitbox.width = 1;
        
            switch (axis) {
                case 0:
                    return Math.abs(hitbox.x - otherHitbox.x);
                case 1:
                    return Math.abs(hitbox.y - otherHitbox.y);
                default:
                    return 0;
            }
	}

	/**
	 * Encodes the target's direction from this box's centre as 0 to 7 using a two-unit dead zone
	 * on each axis.
	 */
	private int directionToTarget() {
            Rect hitbox;
            (hitbox = new Rect()).x = this.box.x + this.box.width / 2;
            hitbox.y = this.box.y + this.box.height / 2;
            hitbox.height = 1;
            hitbox.width = 1;
            Rect otherHitbox;
            (otherHitbox = new Rect()).x = this.target.box.x + this.target.box.width / 2;
            otherHitbox.y = target.box.y + this.target.box.height / 2;
            otherHitbox.height = 1;
            otherHitbox.width = 1;
            // Example with unit 16: enemy centre (100, 100) and target (150, 60) are 50 apart in x
            // and 40 in y, both at least 32, with the target to the right and above, so the result
            // is 1.
            return Math.abs(hitbox.x - otherHitbox.x) < 2 * unit ? (hitbox.y < otherHitbox.y ? 4 : 0) : (hitbox.x < otherHitbox.x ? (Math.abs(hitbox.y - otherHitbox.y) < 2 * unit ? 2 : (hitbox.y > otherHitbox.y ? 1 : 3)) : (Math.abs(hitbox.y - otherHitbox.y) < 2 * unit ? 6 : (hitbox.y > otherHitbox.y ? 7 : 5)));
	}

    public final void setTarget(Avatar newTarget) {
        this.target = newTarget;
    }
}
