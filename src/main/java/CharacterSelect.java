/*
 * Runs one playable level as a game state. initLevel builds the Avatar, the Level, the Effects and
 * the save data; after that, update advances the level by one step and render draws it. keyPressed
 * and keyReleased turn keys into the direction held in dirX and dirY and into avatar actions.
 * While a substate is set, it takes over update, render and most keys; the substate can be a
 * Transition, a MenuScreen, or the Overlay that beginSpecial builds for scripted sequences.
 * Finishing a level goes through beginSequence, and a second later update writes the next level
 * and checkpoint into the switcher's saveGame and asks the switcher for the "level" state.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Acts as GameState and InputHandler for the switcher, and as GameHost for what it creates:
 * Avatar, Enemy, Bullet, Boss, Transition, MenuScreen and Overlay are all built with this as their
 * host.
 */
public final class CharacterSelect implements GameHost, GameState, InputHandler
{
	/**
	 * Set by the constructor or by setHost. Its saveGame, prefs, avatar, musicTrack, justWarped
	 * and pendingSave fields are read and written here.
	 */
	public GameSwitcher switcher;
	public Level level;
	int[] cameraPos = new int[2]; // Camera center, eased toward playerCenter
	int[] playerCenter = new int[2]; // Center of the player
	/**
	 * Set when the runtime's total memory is below 600000 bytes. Spawning then stops once more
	 * than 3 enemies are visible instead of more than 5, and the level's song is restarted on
	 * every load.
	 */
	protected boolean lowMemory;
	protected boolean showingTitle; // The level name is shown for the first two seconds
	/**
	 * Set by beginSequence. Together with pauseStart it drives the one-second wait before update
	 * loads pendingLevel, and it stops all gameplay steps in update meanwhile.
	 */
	protected boolean levelComplete;
	protected long pauseStart = -1L; // Start of the title or level-complete pause, -1 when none is running
	protected Effects effects;
	protected Avatar avatar;
	protected long fireTime; // The last time a shot was fired
	/**
	 * Only ever cleared in this class. A shot fires when the player's autoFire is on or this flag
	 * is set.
	 */
	protected boolean shotReady;
	/**
	 * Zero-based level number, one less than the constructor's level. It indexes the music table
	 * and selects the special cases for indices 0, 11 and 15.
	 */
	protected int levelIndex;
	protected int checkpoint; // Checkpoint of the level that is loaded next
	protected int pendingLevel; // Level that is loaded next
	/**
	 * -1 after initLevel. It becomes 1 once a boss idles, and from then on checkpoints can no
	 * longer start a level change.
	 */
	protected int alertLevel;
	/**
	 * Set by beginSequence. While it is true, keyPressed ignores the weapon, movement and action
	 * keys.
	 */
	protected boolean transitioning;
	/**
	 * Timer-1 value at which the avatar died, or was hit during a boss fight. 0 means no respawn
	 * is pending.
	 */
	protected long deathTime;
	/**
	 * Flipped every 200 ms in render. The anchor targets are drawn only while it is false.
	 */
	protected boolean blinking;
	protected long blinkTime;
	/**
	 * X positions, in level coordinates, of up to five anchor markers drawn near the top of the
	 * screen. The first -1 entry ends the list.
	 */
	protected int[] targets;
	protected SaveGame save;
	/**
	 * True while initLevel runs. onHide waits until it is false.
	 */
	protected boolean loading = true;
	protected boolean boss = false; // When set, keys are handled here even while a substate is shown
	/**
	 * When set, it receives update, render and most keys instead of the level.
	 */
	private GameState substate = null;
	/**
	 * Set while changeState swaps substates, so that update and render do nothing in between.
	 */
	private boolean suspended = false;
	public int formFrame; // Frame of the weapon swap animation, 0 when it isn't running
	public long formFrameTime;
	public Boss bossRef;
	/**
	 * dirX and dirY each hold -1, 0 or 1 and are set by the direction keys. direction() maps the
	 * pair to an avatar action code.
	 */
	public int dirX;
	public int dirY;
	/**
	 * The Overlay created by beginSpecial. It stays here while a pause Transition replaces it in
	 * substate, so that abort can hand control back to it.
	 */
	private Overlay overlay = null;
	protected long lastJump; // Time of the last press of the action key, used to detect a double tap
	/**
	 * Indices 0 to 3 belong to key codes 8, 10, 14 and 16. While one of them is held, the plain
	 * dirY keys are ignored, and keyReleased keeps any axis a held diagonal still needs.
	 */
	protected boolean[] keysHeld; // Diagonal keys that are held down

	/**
	 * Maps the direction pair to an action code: 0 when both axes are 0, 1 and 2 for positive and
	 * negative dirY alone, 4 and 3 for positive and negative dirX alone, and 5 to 8 for the
	 * diagonals. For example, dirX 1 with dirY -1 gives 8.
	 */
	public final int direction()
	{
		if (this.dirX == 0 && this.dirY == 0)
			return 0;

		if (this.dirX > 0)
		{
			if (this.dirY > 0)
				return 7;
			if (this.dirY < 0)
				return 8;
			return 4;
		}
		if (this.dirX < 0)
		{
			if (this.dirY > 0)
				return 5;
			if (this.dirY < 0)
				return 6;
			return 3;
		}
		if (this.dirY > 0)
			return 1;
		return 2;
	}

	/**
	 * The cast throws ClassCastException when the host is not a GameSwitcher.
	 */
	public final void setHost(GameHost host) { this.switcher = (GameSwitcher)host; }

	// level is counted from 1
	private void initLevel(int level, int checkpoint)
	{
		// Every slot starts at -1, so render draws no markers until update has found anchors above
		// the view.
		this.targets = new int[5];
		for (int t = 0; t < this.targets.length; t++)
			this.targets[t] = -1;

		this.formFrame = 0;
		this.formFrameTime = 0L;
		this.dirX = 0;
		this.dirY = 0;
		// From here on, level is zero-based. Level 1 therefore uses tilesets 93 to 95 and entry 0
		// of the song table.
		level--;
		this.checkpoint = -1;
		this.pendingLevel = -1;
		this.alertLevel = -1;
		this.deathTime = 0L;
		this.bossRef = null;
		this.blinking = true;
		this.levelComplete = false;

		int tilesetOffset = level * 3; // Three tilesets per level

		// Timer 1 drives every time check in this class. A reading of 0 runs initTimers first.
		// After that, a reading of -1 runs initTimers, and any other reading resumes and resets
		// timer 1.
		if (ResourceManager.getTimer(1) == 0L)
			ResourceManager.initTimers();
		if (ResourceManager.getTimer(1) == -1L)
			ResourceManager.initTimers();
		else
		{
			ResourceManager.resumeTimer(1);
			ResourceManager.resetTimer(1);
		}

		// The tile size is the height of sprite 93, and both the Avatar and the Level are built
		// from it.
		int tileSize = ResourceManager.getSprite(93).height();
		this.avatar = new Avatar(tileSize, this);
		this.shotReady = false;
		this.fireTime = 0L;
		// The switcher is given the same Avatar object.
		this.switcher.avatar = this.avatar;

		this.level = new Level(ResourceManager.getScreenRect(), tileSize, this);
		this.levelIndex = level;
		// Each level owns three consecutive sprite ids, so level index 2 loads tilesets 99, 100
		// and 101.
		this.level.loadTilesets(93 + tilesetOffset, 94 + tilesetOffset, 95 + tilesetOffset);

		// Start at the saved checkpoint
		if (this.switcher.saveGame.checkpoint != -1)
		{
			// Only the first checkpoint whose id equals the saved checkpoint is used; the loop
			// breaks after moving the avatar there.
			for (int i = 0; i < this.level.checkpoints.length; i++)
			{
				// playerCenter is set along with cameraPos so the camera does not ease in from an old
				// position. If no checkpoint has the saved id, the avatar keeps the position it
				// was built with.
				if (this.level.checkpoints[i] == null || this.level.checkpoints[i].id != this.switcher.saveGame.checkpoint)
					continue;

				this.avatar.setPosition(this.level.checkpoints[i].area.x, this.level.checkpoints[i].area.y);
				this.cameraPos[0] = this.avatar.bounds.x + this.avatar.bounds.width / 2;
				this.cameraPos[1] = this.avatar.bounds.y + this.avatar.bounds.height / 2;
				this.playerCenter[0] = this.cameraPos[0];
				this.playerCenter[1] = this.cameraPos[1];
				this.level.centerCamera(this.cameraPos[0], this.cameraPos[1]);
				break;
			}
		}

		this.transitioning = false;
		this.save = this.switcher.saveGame;

		boolean success = false;
		try
		{
			// SaveStorage slot 0 holds the saved game and slot 1 holds the preferences. A failure
			// to write either one is only printed, and the level still loads.
			success = SaveStorage.write(0, this.save.toBytes());
		}
		catch (Exception e) { System.out.println("Error serializing saved game in gs_SideScrolling.initLevel: " + e); }

		SaveData prefs = this.switcher.prefs;
		// A difficulty of 0 is raised to 1 before the preferences are written.
		if (prefs.difficulty == 0)
			prefs.difficulty = 1;
		try
		{
			SaveStorage.write(1, prefs.toBytes());
		}
		catch (Exception e) { System.out.println("Error serializing saved prefs in gs_SideScrolling.initLevel: " + e); }

		if (!success)
			System.out.println("Error: SavedGame was not written to RMS");

		this.avatar.facingRight = this.save.facingRight;
		this.effects = new Effects();

		// Total memory under 600000 bytes marks the device as low on memory.
		this.lowMemory = false;
		if (Runtime.getRuntime().totalMemory() < 600000L)
			this.lowMemory = true;

		// justWarped stays true until update sees a step in which the avatar touches no
		// checkpoint. Because of this, the checkpoint the avatar spawned on cannot send it to
		// another level straight away.
		this.switcher.justWarped = true;

		// See if the player starts inside a tile of type 24
		Rect feet = new Rect(this.avatar.bounds);
		// The copied box is moved 8 pixels down, so ground just under the avatar's feet is
		// included in the test.
		feet.y += 8;
		if (this.level.containsTile(feet, Level.GROUND))
			this.avatar.floating = true;

		// Within three tiles of either level edge, the avatar is turned to face inward. With
		// 16-pixel tiles, an x below 48 faces right.
		if (this.avatar.bounds.x < this.level.tileSize() * 3)
			this.avatar.facingRight = true;
		if (this.avatar.bounds.x > this.level.tileSize() * (this.level.widthInTiles() - 3))
			this.avatar.facingRight = false;

		// The level may start inside a boss area
		if (this.level.bossTrigger != null && Level.intersects(this.avatar.getHitbox(), this.level.bossTrigger.area) && this.bossRef == null)
			this.bossRef = new Boss(this.level.bossTrigger.type, this.avatar, this.level, this, this.level.bossTrigger.area);

		// Change music
		if (ResourceManager.getSoundMode() != 0)
		{
			int currentMusic = this.switcher.musicTrack;
			// Indexed by the zero-based level, so levelIndex must be 0 to 15. Indices 0 and 1
			// share song 147.
			int[] songs = new int[] { 147, 147, 148, 149, 149, 144, 150, 151, 144, 152, 152, 144, 153, 153, 153, 146 };
			// A song restarts only when it differs from the track already playing. On low-memory
			// devices it restarts every time.
			if (songs[level] != currentMusic && songs[level] != -1 || this.lowMemory)
			{
				ResourceManager.playSound(songs[level], -1, false);
				this.switcher.musicTrack = songs[level];
			}
		}

		// Level index 0 opens with scripted sequence 9. Level index 11 is adjusted when the screen
		// is 320 pixels wide.
		switch (this.levelIndex)
		{
		case 0:
			this.beginSpecial(9);
			break;
		case 11:
			if (ResourceManager.getScreenWidth() == 320)
				this.level.adjustForWideScreen();
			break;
		default:
			break;
		}

		MainCanvas.loaded = true;
	}

	/**
	 * Loads the level synchronously and then shows its name. pauseStart is read after initLevel,
	 * so load time does not count toward the two-second title.
	 */
	public CharacterSelect(GameSwitcher switcher, int level, int checkpoint)
	{
		if (this.switcher == null)
			this.switcher = switcher;

		// The right soft-key label is cleared during loading and set to PAUSE once the level is
		// ready.
		ResourceManager.setRightText(null);
		this.lastJump = 0L;

		this.keysHeld = new boolean[4];
		for (int k = 0; k < 4; k++)
			this.keysHeld[k] = false;

		this.loading = true;
		initLevel(level, checkpoint);
		this.loading = false;
		this.showingTitle = true;
		this.pauseStart = ResourceManager.getTimer(1);
		this.suspended = false;

		ResourceManager.setRightText("PAUSE");
	}

	public final void render(Graphics g)
	{
		if (this.suspended)
			return;

		// A substate (menu, overlay) draws instead of the level
		if (this.substate != null)
		{
			this.substate.render(g);
			// The overlay replaces all level drawing, so the level name is drawn again on top of
			// it during the title time.
			if (this.showingTitle && this.substate == this.overlay)
				ResourceManager.getFont(0).drawText(g, this.level.levelName, ResourceManager.getScreenWidth() / 2, ResourceManager.getScreenHeight() / 2, 3);
			return;
		}

		this.level.drawBackground(g);
		this.level.drawMidground(g);
		Rect cameraView = this.level.getCamera();

		// Layers are drawn back to front, and most of them skip objects that do not intersect the
		// camera rectangle.
		for (int i = 0; i < this.level.blocks.length; i++)
			if (this.level.blocks[i] != null && Level.intersects(this.level.blocks[i].bounds, cameraView))
				this.level.drawSprite(g, this.level.blocks[i], true);

		for (int i = 0; i < this.level.crumblePlatforms.length; i++)
			if (this.level.crumblePlatforms[i] != null)
			{
				for (int i2 = 0; i2 < this.level.crumblePlatforms[i].length; i2++)
					if (this.level.crumblePlatforms[i][i2] != null && Level.intersects(this.level.crumblePlatforms[i][i2].bounds, cameraView))
						this.level.drawSprite(g, this.level.crumblePlatforms[i][i2], true);
			}

		for (int i = 0; i < this.level.itemContainers.length; i++)
			if (this.level.itemContainers[i] != null)
			{
				// In scroll mode 1 a container that intersects the camera is drawn. Failing that,
				// any container overlapping the camera horizontally is drawn, whatever its height.
				if (this.level.scrollMode == 1 && Level.intersects(this.level.itemContainers[i].bounds, cameraView))
					this.level.drawSprite(g, this.level.itemContainers[i], true);
				else if (Level.overlapsX(this.level.itemContainers[i].bounds, cameraView))
					this.level.drawSprite(g, this.level.itemContainers[i], true);
			}

		for (int i = 0; i < this.level.pickups.length; i++)
			if (this.level.pickups[i] != null && Level.intersects(this.level.pickups[i].bounds, cameraView))
				this.level.drawSprite(g, this.level.pickups[i], true);

		// Enemies behind the boss
		for (int i = 0; i < this.level.enemies.length; i++)
			if (this.level.enemies[i] != null && !this.level.enemies[i].exploding && Level.intersects(this.level.enemies[i].box, cameraView) && !this.level.enemies[i].inFront)
				this.level.drawSprite(g, this.level.enemies[i], true);

		// The boss is drawn between the enemies that are not inFront and those that are. An
		// exploding boss draws its explosion instead.
		if (this.bossRef != null)
		{
			if (!this.bossRef.exploding)
				this.bossRef.render(g);
			else
				this.bossRef.renderExplosion(g);
		}

		// Enemies in front of the boss
		for (int i = 0; i < this.level.enemies.length; i++)
			if (this.level.enemies[i] != null && !this.level.enemies[i].exploding && Level.intersects(this.level.enemies[i].box, cameraView) && this.level.enemies[i].inFront)
				this.level.drawSprite(g, this.level.enemies[i], true);

		if (this.level.elevator != null && Level.intersects(this.level.elevator.bounds, cameraView))
			this.level.drawSprite(g, this.level.elevator, true);

		// Draw bullets
		Enumeration enumer = this.level.bullets.elements();
		// Bullets are drawn in Vector order, so later shots appear over earlier ones.
		while (enumer.hasMoreElements())
		{
			Bullet next = (Bullet)enumer.nextElement();
			if (Level.intersects(next.bounds, cameraView))
				this.level.drawSprite(g, next, true);
		}

		this.level.drawSprite(g, this.avatar, true);
		this.effects.render(g, this.level.offsetX, this.level.offsetY);
		this.level.drawForeground(g);

		// Draw blinking target(s)
		if (this.targets.length > 0)
		{
			// Each blink phase lasts 200 ms of timer 1, so markers show for 200 ms and then hide
			// for 200 ms.
			if (ResourceManager.getTimer(1) - this.blinkTime > 200L)
			{
				this.blinking = !this.blinking;
				this.blinkTime = ResourceManager.getTimer(1);
			}

			int targetX;
			// The loop stops at the first -1 entry and draws nothing while blinking is true. Each
			// marker sits at the anchor's level x plus offsetX, half a tile from the top.
			for (int t = 0; t < this.targets.length && !this.blinking && (targetX = this.targets[t]) != -1; t++)
				ResourceManager.getSprite(258).draw(g, targetX + this.level.offsetX, this.level.tileSize() / 2, 0, 17);
		}

		this.level.drawTopLayer(g);
		this.drawHud(g);

		if (this.showingTitle)
			ResourceManager.getFont(0).drawText(g, this.level.levelName, ResourceManager.getScreenWidth() / 2, ResourceManager.getScreenHeight() / 2, 3);
	}

	/**
	 * Runs one gameplay step in a fixed order: physics and landings, anchor targets, firing, boss
	 * logic, triggers, pit deaths, spawning, bullet collisions, enemy contact, checkpoints,
	 * crumbling platforms, pickups, containers, bullet and enemy updates, then the avatar and the
	 * camera. Several steps return early on death or on a level change, which skips the rest of
	 * the step, camera included.
	 */
	public final void update()
	{
		if (this.suspended)
			return;

		if (this.substate != null)
		{
			this.substate.update();
			return;
		}

		// Read once for the firing check. Other steps read timer 1 again.
		long curTime = ResourceManager.getTimer(1);

		// The title wait and the level-complete wait share pauseStart. Setting it back to -1 here
		// lets keys through again.
		if (this.showingTitle && this.pauseStart != -1L && ResourceManager.getTimer(1) - this.pauseStart >= 2000L)
		{
			this.showingTitle = false;
			this.pauseStart = -1L;
		}

		// The level is finished, load the next one after a second
		if (this.levelComplete && this.pauseStart != -1L && ResourceManager.getTimer(1) - this.pauseStart >= 1000L)
		{
			int[] doors = { 1, 3, 4, 7, 8, 10, 13 }; // Convert the level to a spot on the main menu
			int door = 0;
			// door ends as the index of the last entry that is not above pendingLevel. For
			// pendingLevel 9 it is 4 (entry 8); for anything below 1 it stays 0.
			for (int d = 0; d < doors.length; d++)
				if (this.pendingLevel >= doors[d])
					door = d;

			// maxDoor only ever grows.
			if (door > this.save.maxDoor)
				this.save.maxDoor = door;

			// loaded is cleared and a repaint is forced and serviced before the state change, so
			// the canvas is drawn once with loaded false.
			MainCanvas.loaded = false;
			MainCanvas.instance.repaint();
			MainCanvas.instance.serviceRepaints();

			this.switcher.saveGame.level = this.pendingLevel;
			this.switcher.saveGame.checkpoint = this.checkpoint;
			this.switcher.justWarped = true;
			this.switcher.changeState("level");
			return;
		}

		if (!this.showingTitle && !this.levelComplete)
		{
			// Respawn shortly after dying
			if (this.deathTime > 0L && ResourceManager.getTimer(1) - this.deathTime > 10L)
			{
				// respawn is the whole step. It switches to gs_Death when no lives remain.
				this.respawn();
				return;
			}

			Rect cameraView = this.level.getCamera();

			// A hanging or wall-clinging avatar skips physics and landing checks. Instead, when an
			// anchor overlaps its grab box, it snaps to that anchor and the rest of the step is
			// skipped.
			if (!this.avatar.isHanging() && !this.avatar.isWallClinging())
			{
				this.level.applyPhysics(this.avatar, false, this.level.elevator != null, false);

				// Land on platforms while falling
				if (this.avatar.velocityY > 0)
				{
					// feetRect is the bottom tile-high strip of the avatar. With a 32-pixel-tall
					// avatar and 16-pixel tiles it covers y+16 to y+32.
					Rect feetRect = new Rect(this.avatar.bounds);
					feetRect.y = feetRect.y + feetRect.height - this.level.tileSize();
					feetRect.height = this.level.tileSize();

					if (this.level.elevator != null)
					{
						// An idle elevator below its stopY starts moving up, with velocityY of
						// minus half a tile, as soon as the avatar is falling anywhere.
						if (this.level.elevator.state == 0 && this.level.elevator.bounds.y > this.level.elevator.stopY)
						{
							this.level.elevator.state = 1;
							this.level.elevator.velocityY = -this.level.tileSize() / 2;
						}

						if (Level.intersects(feetRect, this.level.elevator.bounds))
						{
							this.avatar.bounds.y = this.level.elevator.bounds.y - this.avatar.bounds.height;
							this.avatar.velocityY = 0;
							this.avatar.stopFalling();
						}
					}

					for (int i = 0; i < this.level.crumblePlatforms.length; i++)
					{
						if (this.level.crumblePlatforms[i] == null)
							continue;

						for (int i2 = 0; i2 < this.level.crumblePlatforms[i].length; i2++)
						{
							if (this.level.crumblePlatforms[i][i2] == null)
								continue;

							// The landing band is one tile high and starts a quarter tile below
							// the platform's top. Landing puts the avatar's bottom at that band's
							// top.
							Rect top = new Rect(this.level.crumblePlatforms[i][i2].bounds);
							top.height = this.level.tileSize();
							top.y += top.height / 4;

							if (Level.intersects(feetRect, top))
							{
								this.avatar.bounds.y = top.y - this.avatar.bounds.height;
								this.avatar.velocityY = 0;
								this.avatar.stopFalling();

								// Start the timer of the platform row the player landed on
								if (this.level.crumblePlatforms[i][0] != null && this.level.crumblePlatforms[i][0].state == 1 && this.level.crumblePlatforms[i][0].timer == -1L)
								{
									this.level.crumblePlatforms[i][0].startTimer(ResourceManager.getTimer(1));
									// The break leaves only this row's inner loop, so later rows
									// are still checked.
									break;
								}
							}
						}
					}

					for (int i = 0; i < this.level.blocks.length; i++)
					{
						if (this.level.blocks[i] == null)
							continue;

						// For blocks the band starts a whole tile below the block's top, so a
						// landing puts the avatar's bottom one tile below the block's top edge.
						Rect top = new Rect(this.level.blocks[i].bounds);
						top.height = this.level.tileSize();
						top.y += top.height;

						if (Level.intersects(feetRect, top))
						{
							this.avatar.bounds.y = top.y - this.avatar.bounds.height;
							this.avatar.velocityY = 0;
							this.avatar.stopFalling();
						}
					}
				}
			}
			else
			{
				// Only the first anchor overlapping the grab box counts. The avatar is aligned to
				// that anchor's top y.
				for (int i = 0; i < this.level.anchors.length; i++)
					if (this.level.anchors[i] != null && Level.intersects(this.level.anchors[i].area, this.avatar.getGrabBox()))
					{
						this.avatar.alignTo(this.level.anchors[i].area.y);
						return;
					}
			}

			// Show targets for anchors in the area above the player
			Rect sightRect = new Rect();
			// sightRect spans the camera's width, from sightHeight above the avatar's top up to
			// the camera's top edge. Only anchors above the visible area are marked; when that
			// point is already inside the view, the height is negative.
			sightRect.x = cameraView.x;
			sightRect.width = cameraView.width;
			sightRect.y = this.avatar.bounds.y - this.avatar.sightHeight;
			sightRect.height = cameraView.y - sightRect.y;

			int count = 0;
			for (int e = 0; e < this.level.anchors.length; e++)
			{
				Rect area;
				if (this.level.anchors[e] != null && Level.intersects(area = this.level.anchors[e].area, sightRect))
				{
					// Each marker x is clamped to the anchor's span. For an anchor at x 100 with
					// width 32, an avatar center of 50 gives 100, a center of 150 gives 132, and a
					// center of 110 gives 110.
					if (this.avatar.bounds.x + this.avatar.bounds.width / 2 < area.x)
					{
						if (count >= this.targets.length)
							break;
						this.targets[count] = area.x;
						count++;
					}
					else if (this.avatar.bounds.x + this.avatar.bounds.width / 2 > area.x + area.width)
					{
						if (count >= this.targets.length)
							break;
						this.targets[count] = area.x + area.width;
						count++;
					}
					else
					{
						if (count >= this.targets.length)
							break;
						this.targets[count] = this.avatar.bounds.x + this.avatar.bounds.width / 2;
						count++;
					}
				}
			}

			// Slots after the last anchor found are reset, so markers from earlier steps vanish.
			for (int t = count; t < this.targets.length; t++)
				this.targets[t] = -1;

			// Fire a shot
			if (this.avatar.isFiring() && (this.save.player.autoFire || this.shotReady) && curTime - this.fireTime > this.save.player.fireDelay)
			{
				// fireDelay is in timer-1 milliseconds. With weapon 0's 250, a held fire key gives
				// at most four shots a second.
				this.shotReady = false;
				this.fireTime = curTime;
				this.spawnAttack();
			}

			// animate runs only while the boss is active. An inactive boss idles in the else
			// branch instead.
			if (this.bossRef != null && this.bossRef.isActive())
			{
				this.bossRef.animate();
				// During an active fight any hit sets deathTime, not only death, so the next step
				// respawns the avatar and a life is lost.
				if (this.avatar.dead || this.avatar.hitTime != 0L)
				{
					this.deathTime = ResourceManager.getTimer(1);
					return;
				}

				if (this.bossRef.isDefeated())
				{
					// Outcomes wait until the level stops scrolling. Types 0 and 5 start a level
					// change; types 4 and 6 start one together with a scripted sequence; type 7
					// plays sequence 3 only.
					if (!this.level.isScrolling())
					{
						switch (this.bossRef.getType())
						{
						case 0:
							this.beginSequence(7, 1);
							return;
						// Type 4 breaks instead of returning, so the rest of this step still runs.
						case 4:
							this.bossRef.stop();
							this.beginSequence(3, 1);
							this.beginSpecial(8);
							break;
						case 5:
							this.beginSequence(10, 1);
							return;
						case 6:
							this.beginSequence(13, 1);
							this.beginSpecial(10);
							return;
						case 7:
							this.beginSpecial(3);
							return;
						default:
							break;
						}
					}
				}
				else if (!this.avatar.dead)
				{
					this.bossRef.attack(this.avatar);
					if (this.avatar.dead)
					{
						this.deathTime = ResourceManager.getTimer(1);
						return;
					}
				}
			}
			else if (this.bossRef != null && !this.avatar.dead)
			{
				// This one assignment keeps alertLevel at 1 for the rest of the level, which
				// blocks checkpoint level changes.
				this.alertLevel = 1;
				this.bossRef.idle();
				this.bossRef.animate();
			}

			// Boss areas and scripted sequences
			if (!this.avatar.isBusy() && !this.avatar.isInTransit() && this.avatar.hitTime == 0L && this.level.bossTrigger != null && Level.intersects(this.avatar.getHitbox(), this.level.bossTrigger.area))
			{
				// Requires an avatar that is not busy, not in transit and not hit. Types 0, 4, 5,
				// 6 and 7 create a Boss once. Types 1, 2, 3 and 8 start a level change to
				// levelIndex + 2 together with the scripted sequence of the same number.
				switch (this.level.bossTrigger.type)
				{
				case 0:
				case 4:
				case 5:
				case 6:
				case 7:
					if (this.bossRef == null)
						this.bossRef = new Boss(this.level.bossTrigger.type, this.avatar, this.level, this, this.level.bossTrigger.area);
					break;
				case 1:
				case 2:
				case 3:
				case 8:
					this.beginSequence(9999, 1);
					this.beginSpecial(this.level.bossTrigger.type);
					break;
				default:
					break;
				}
			}

			// Kill the player when falling below the level or into a pit
			if (!this.avatar.dead && (this.avatar.bounds.y > this.level.heightInTiles() * this.level.tileSize() || this.level.isPitAt(this.avatar.bounds.y + this.avatar.bounds.height)))
			{
				// Each case also sets deathTime, so a pit or a fall below the level always leads
				// to respawn on a later step.
				this.avatar.hurt();
				this.deathTime = ResourceManager.getTimer(1);
			}
			else if (this.avatar.dead && this.deathTime == 0L)
				this.deathTime = ResourceManager.getTimer(1);

			// Runs before the collision checks, so new enemies can be hit in this same step.
			this.spawnEnemies();

			// Friendly bullets outside this area are removed
			Rect hitZone = new Rect(cameraView.x - this.level.tileSize() * 5, cameraView.y, cameraView.width + this.level.tileSize() * 10, cameraView.height);

			// The walk stops as soon as the avatar dies. Any removal inside it steps index back so
			// the next bullet is not skipped.
			for (int index = 0; index < this.level.bullets.size() && !this.avatar.dead; index++)
			{
				Bullet bullet = (Bullet)this.level.bullets.elementAt(index);
				Rect bulletBox;

				// A bullet with a zero-width hitbox is skipped by every check below.
				if ((bulletBox = new Rect(bullet.getHitbox())).width > 0 && bullet.friendly)
				{
					if (!Level.intersects(bulletBox, hitZone))
						bullet.destroy();

					// Shots hitting the boss
					if (this.bossRef != null && this.bossRef.isActive())
					{
						// The boss has two hit areas, 0 and 1. A shot overlapping both damages
						// both and is destroyed each time.
						for (int s = 0; s < 2; s++)
						{
							if (!this.bossRef.isDefeated() && Level.intersects(bulletBox, this.bossRef.getHitbox(s)))
							{
								int damage = bullet.getDamage();
								this.bossRef.damage(damage, s);
								bullet.destroy();
							}
						}
					}

					// Shots opening item containers
					for (int s = 0; s < this.level.itemContainers.length; s++)
					{
						// Kind 2 containers open only in state 1. An opened container becomes an
						// Item in the first free pickups slot; if no slot is free the item is not
						// placed. The container slot is cleared either way.
						if (this.level.itemContainers[s] != null && Level.intersects(bulletBox, this.level.itemContainers[s].bounds) && (this.level.itemContainers[s].getKind() != 2 || this.level.itemContainers[s].state == 1))
						{
							Item item = new Item((byte)0, this.level.itemContainers[s].getContents(), 235);
							// Centers the item over the container's tile: container x minus half
							// the width of sprite 235, plus half a tile.
							item.bounds.x = this.level.itemContainers[s].bounds.x - ResourceManager.getSprite(235).width() / 2 + this.level.tileSize() / 2;
							item.bounds.y = this.level.itemContainers[s].bounds.y;
							for (int q = 0; q < this.level.pickups.length; q++)
								if (this.level.pickups[q] == null)
								{
									this.level.pickups[q] = item;
									break;
								}

							this.effects.spawnPuff(item.bounds.x + ResourceManager.getSprite(235).width() / 2, this.level.itemContainers[s].bounds.y, false);
							this.level.itemContainers[s] = null;
						}
					}

					// Shots hitting enemies
					for (int s = 0; s < this.level.enemies.length; s++)
					{
						if (this.level.enemies[s] != null && Level.intersects(bulletBox, this.level.enemies[s].getHitbox()) && !this.level.enemies[s].isPassive() && !bullet.isExploding())
						{
							int damage = bullet.getDamage();
							// Non-piercing shots on targetable enemies use up hitsLeft. While hits
							// remain, the enemy takes damage and the next enemy is tried. The last
							// hit removes the shot, spawns its burst (type 12) or spray (type 11),
							// and damages this enemy. For example, with hitsLeft 2 the first enemy
							// hit continues and the second removes the shot.
							if (!bullet.isPiercing() && this.level.enemies[s].isTargetable())
							{
								bullet.hitsLeft--;
								if (bullet.hitsLeft > 0)
								{
									this.level.enemies[s].takeDamage(damage);
									continue;
								}

								if (bullet.getType() == 12)
									this.spawnBurst(bullet.bounds.x, bullet.bounds.y, true);
								else if (bullet.getType() == 11)
									this.spawnSpray(bullet.bounds.x, bullet.bounds.y);

								this.level.bullets.removeElementAt(index);
								// The element after the removed one slides into this index, so
								// index is stepped back, and the enemy loop stops once this enemy
								// is damaged.
								index--;
							}

							// Piercing shots and untargetable enemies come straight here. The
							// contains test ends the enemy loop once the shot has been removed.
							this.level.enemies[s].takeDamage(damage);
							if (!this.level.bullets.contains(bullet))
								break;
						}
					}
				}
				else if (bulletBox.width > 0 && !bullet.friendly)
				{
					if (!bullet.friendly && bullet.getType() == 12)
					{
						// Enemy bursts break blocks
						boolean hit = false;
						// Every block the burst overlaps breaks in the same step, leaving debris
						// at its top center, and the burst is destroyed afterwards.
						if (this.level.blocks != null)
						{
							for (int s = 0; s < this.level.blocks.length; s++)
							{
								if (this.level.blocks[s] != null && Level.intersects(bulletBox, this.level.blocks[s].getHitbox()) && !bullet.isExploding())
								{
									Rect blockBox = new Rect(this.level.blocks[s].getHitbox());
									this.effects.spawnDebris(blockBox.x + blockBox.width / 2, blockBox.y);
									this.level.blocks[s] = null;
									hit = true;
								}
							}
						}

						if (hit)
							bullet.destroy();
					}
					else if (!bullet.friendly && bullet.getType() == 14)
					{
						// Friendly shots destroy this kind of enemy shot
						for (int s = 0; s < this.level.bullets.size() && !this.avatar.dead; s++)
						{
							Bullet other;
							// canDestroyShots is asked of the enemy shot. A piercing friendly shot
							// survives the collision.
							if ((other = (Bullet)this.level.bullets.elementAt(s)).friendly && bullet.canDestroyShots() && Level.intersects(bullet.bounds, other.bounds))
							{
								this.effects.spawnPuff(bullet.getHitbox().x + bullet.getHitbox().width / 2, bullet.getHitbox().y, true);
								bullet.destroy();
								if (!other.isPiercing())
									other.destroy();
							}
						}
					}

					// Enemy shots hitting the player
					if (!bullet.isExploding() && Level.intersects(this.avatar.getHitbox(), bullet.getHitbox()))
					{
						// hurt is called once per overlapping enemy shot, and only a resulting
						// death ends the step.
						this.avatar.hurt();
						if (this.avatar.dead)
						{
							this.deathTime = ResourceManager.getTimer(1);
							return;
						}
					}
				}
			}

			// Player touching enemies
			Rect avatarBox = new Rect(this.avatar.getHitbox());
			if (!this.avatar.dead)
			{
				for (int i = 0; i < this.level.enemies.length; i++)
				{
					// Finished, untargetable and passive enemies do no contact damage. The enemy's
					// box is tested, not its hitbox.
					if (this.level.enemies[i] != null && !this.level.enemies[i].isFinished() && this.level.enemies[i].isTargetable() && !this.level.enemies[i].isPassive() && Level.intersects(avatarBox, this.level.enemies[i].box))
					{
						this.avatar.hurt();
						if (this.avatar.dead)
						{
							this.deathTime = ResourceManager.getTimer(1);
							return;
						}
					}
				}
			}

			// Checkpoints that lead to another level
			boolean touched = false;
			if (!this.avatar.dead)
			{
				for (int i = 0; i < this.level.checkpoints.length; i++)
				{
					if (this.level.checkpoints[i] != null && Level.intersects(this.level.checkpoints[i].area, this.avatar.bounds))
					{
						touched = true;
						// A level change needs justWarped to be false, a positive target level
						// other than 9998, and alertLevel still at -1. A new sequence starts only
						// when no pause is running, but touching such a checkpoint ends the step
						// either way.
						if (!this.switcher.justWarped && this.level.checkpoints[i].targetLevel > 0 && this.alertLevel == -1 && this.level.checkpoints[i].targetLevel != 9998)
						{
							if (this.pauseStart == -1L)
								this.beginSequence(this.level.checkpoints[i].targetLevel, this.level.checkpoints[i].targetCheckpoint);
							return;
						}
					}
				}
			}

			// Cleared only in a step where no checkpoint is touched, which includes every step the
			// avatar is dead.
			if (!touched && this.switcher.justWarped)
				this.switcher.justWarped = false;

			// Crumbling platforms
			for (int i = 0; i < this.level.crumblePlatforms.length; i++)
			{
				if (this.level.crumblePlatforms[i] != null)
				{
					// A row whose first platform is in state 1 restarts that platform's timer
					// every second and resets its frame. In other rows, a state-0 platform with a
					// running timer breaks 250 ms after its timer started, and the platform after
					// it starts its own timer. The row becomes null once its last platform breaks.
					if (this.level.crumblePlatforms[i][0] != null && this.level.crumblePlatforms[i][0].state == 1)
					{
						if (this.level.crumblePlatforms[i][0].timer != -1L && ResourceManager.getTimer(1) - this.level.crumblePlatforms[i][0].timer >= 1000L)
						{
							this.level.crumblePlatforms[i][0].startTimer(ResourceManager.getTimer(1));
							this.level.crumblePlatforms[i][0].setFrame(0);
						}
					}
					else
					{
						for (int i2 = 0; i2 < this.level.crumblePlatforms[i].length; i2++)
						{
							if (this.level.crumblePlatforms[i][i2] != null && this.level.crumblePlatforms[i][i2].state == 0 && ResourceManager.getTimer(1) - this.level.crumblePlatforms[i][i2].timer >= 250L
									&& this.level.crumblePlatforms[i][i2].timer != -1L)
							{
								try
								{
									this.effects.spawnPuff(this.level.crumblePlatforms[i][i2].getHitbox().x + this.level.crumblePlatforms[i][i2].getHitbox().width / 2, this.level.crumblePlatforms[i][i2].getHitbox().y, true);
									this.level.crumblePlatforms[i][i2] = null;
									// The break statements limit each row to one broken platform
									// per step. Any exception is printed and the loop continues.
									if (i2 != this.level.crumblePlatforms[i].length - 1)
									{
										// Start the next platform of the row
										this.level.crumblePlatforms[i][i2 + 1].startTimer(ResourceManager.getTimer(1));
										this.level.crumblePlatforms[i][i2 + 1].setFrame(0);
										break;
									}
									this.level.crumblePlatforms[i] = null;
									break;
								}
								catch (Exception ex) { ex.printStackTrace(); }
							}
						}
					}
				}
			}

			// Pick up items
			for (int i = 0; i < this.level.pickups.length && !this.avatar.isBusy(); i++)
			{
				// The loop stops while the avatar is busy. A pickup the avatar does not touch
				// falls under physics unless it is floating.
				if (this.level.pickups[i] != null)
				{
					if (Level.intersects(this.avatar.bounds, this.level.pickups[i].bounds))
					{
						this.collectItem((byte)this.level.pickups[i].getType());
						this.level.pickups[i] = null;
					}
					else if (!this.level.pickups[i].floating)
						this.level.applyPhysics(this.level.pickups[i], false, false, true);
				}
			}

			// The elevator updates only once it has left state 0.
			if (this.level.elevator != null && this.level.elevator.state != 0)
				this.level.elevator.update();

			for (int i = 0; i < this.level.itemContainers.length; i++)
			{
				if (this.level.itemContainers[i] != null)
				{
					// With an elevator present, every container updates here. In scroll mode 1,
					// only containers inside the camera do.
					if (this.level.elevator != null)
						this.level.itemContainers[i].update();
					else if (this.level.scrollMode == 1 && Level.intersects(this.level.itemContainers[i].bounds, cameraView))
						this.level.itemContainers[i].update();

					if (Level.overlapsX(this.level.itemContainers[i].bounds, cameraView))
					{
						// Containers of kind 1 appear at the bottom of the camera
						if (this.level.itemContainers[i].getKind() == 1 && !this.level.itemContainers[i].activated && !Level.contains(this.level.itemContainers[i].bounds, cameraView))
						{
							// A kind 1 container that is not yet activated and not inside the
							// camera is placed at the camera y plus its sprite height, and that y
							// becomes its base.
							this.level.itemContainers[i].bounds.y = cameraView.y + this.level.itemContainers[i].getSprite().height();
							this.level.itemContainers[i].setBaseY(this.level.itemContainers[i].bounds.y);
						}

						this.level.itemContainers[i].update();
						// activated is set on the first update in view, so the repositioning above
						// happens at most once per container.
						this.level.itemContainers[i].activated = true;
					}
				}
			}

			// Update bullets, removing finished ones
			for (int ps = 0; ps < this.level.bullets.size(); ps++)
			{
				Bullet b = (Bullet)this.level.bullets.elementAt(ps);
				// A finished bullet bursts or sprays before it is removed. ps steps back so no
				// bullet is skipped, and the empty check ends the walk when the last bullet goes.
				if (b.isFinished())
				{
					if (b.getType() == 12)
						this.spawnBurst(b.bounds.x, b.bounds.y, !b.isWeightless());
					else if (b.getType() == 11)
						this.spawnSpray(b.bounds.x, b.bounds.y);

					this.level.bullets.removeElementAt(ps);
					if (this.level.bullets.isEmpty())
						break;

					ps--;
				}
				else
				{
					if (!b.floating)
						this.level.applyPhysics(b, !b.isWeightless(), false, true);
					b.update();
				}
			}

			for (int i = 0; i < this.level.enemies.length; i++)
			{
				if (this.level.enemies[i] != null)
				{
					// Every enemy in a slot gets checkOffScreen, whether or not it is updated
					// below.
					this.level.enemies[i].checkOffScreen();

					// Kill enemies that fell below the level
					if (!this.level.enemies[i].isFinished() && this.level.enemies[i].box.y > this.level.heightInTiles() * this.level.tileSize())
					{
						// Damage of 999999 is used so that finish() follows damage that always
						// empties the enemy's health.
						this.level.enemies[i].takeDamage(999999);
						this.level.enemies[i].finish();
					}

					// An enemy flagged explodesOnDeath spawns one explosion at its box center when
					// it finishes, then keeps its slot until its animation stops.
					if (this.level.enemies[i].isFinished() && !this.level.enemies[i].exploding && this.level.enemies[i].explodesOnDeath)
					{
						this.level.enemies[i].exploding = true;
						this.effects.spawnExplosion(this.level.enemies[i].box.x + this.level.enemies[i].box.width / 2, this.level.enemies[i].box.y + this.level.enemies[i].box.height / 2);
					}

					if (this.level.enemies[i].exploding)
					{
						// The slot of an exploding enemy is freed once animating is false.
						if (!this.level.enemies[i].animating)
							this.level.enemies[i] = null;
					}
					else if (Level.intersects(this.level.enemies[i].box, cameraView))
					{
						// Enemies update while inside the camera, and also while off to the left
						// unless pinned. Enemies off to the right wait.
						this.level.applyPhysics(this.level.enemies[i], !this.level.enemies[i].isFlying(), false, true);
						this.level.enemies[i].update();
					}
					else if (!this.level.enemies[i].pinned && this.level.enemies[i].getHitbox().x < cameraView.x)
					{
						this.level.applyPhysics(this.level.enemies[i], !this.level.enemies[i].isFlying(), false, true);
						this.level.enemies[i].update();
					}
				}
			}

			// playerCenter is taken after avatar.update, so the camera follows this step's
			// position.
			this.avatar.update();
			this.playerCenter[0] = this.avatar.bounds.x + this.avatar.bounds.width / 2;
			this.playerCenter[1] = this.avatar.bounds.y + this.avatar.bounds.height / 2;

			// Ease the camera toward the player
			if (this.avatar.isInTransit())
			{
				// In transit the camera moves a quarter of the gap plus the avatar's velocity, or
				// one pixel toward the player when that sum is 0. For a gap of 40 and velocityX 2
				// the step is 12. Otherwise the camera snaps to the player.
				if (this.playerCenter[0] != this.cameraPos[0])
				{
					int velX;
					if ((velX = (this.playerCenter[0] - this.cameraPos[0]) / 4 + this.avatar.velocityX) == 0)
						velX = this.playerCenter[0] - this.cameraPos[0] > 0 ? 1 : -1;
					this.cameraPos[0] += velX;
				}

				if (this.playerCenter[1] != this.cameraPos[1])
				{
					int velY;
					if ((velY = (this.playerCenter[1] - this.cameraPos[1]) / 4 + this.avatar.velocityY) == 0)
						velY = this.playerCenter[1] - this.cameraPos[1] > 0 ? 1 : -1;
					this.cameraPos[1] += velY;
				}
			}
			else
			{
				this.cameraPos[0] = this.playerCenter[0];
				this.cameraPos[1] = this.playerCenter[1];
			}
			// Centering runs every step, so Level clamps or scrolls the view from cameraPos.
			this.level.centerCamera(this.cameraPos[0], this.cameraPos[1]);
			this.effects.update();
			return;
		}
	}

	/**
	 * When no overlay exists, a substate handles the hide itself. Otherwise a running overlay is
	 * told onHide, movement stops and timer 1 pauses.
	 */
	public final void onHide()
	{
		if (this.substate != null && this.overlay == null)
		{
			this.substate.onHide();
			return;
		}
		if (this.substate == this.overlay && this.substate != null)
			this.overlay.onHide();

		this.stopMovement();
		ResourceManager.pauseTimer(1);

		// Sleeps in 50 ms steps for as long as loading is true.
		while (this.loading)
			try { Thread.sleep(50L); } catch (Exception ex) { }
	}

	/**
	 * Showing the level or an overlay opens a pause Transition in substate. The overlay stays in
	 * its field, so abort can give control back to it.
	 */
	public final void onShow()
	{
		if (this.substate == null || this.substate == this.overlay)
		{
			this.stopMovement();
			this.substate = new Transition(this, this.avatar.dead);
		}

		if (this.substate != null)
			this.substate.onShow();
	}

	/**
	 * Returns true when the key is consumed. The checks run in order: the pause key, the overlay,
	 * the title and level-complete pauses, forwarding to the substate, the skip key, and then the
	 * movement and action keys.
	 */
	public final boolean keyPressed(int keyCode)
	{
		// Key 7 opens the pause menu
		if (keyCode == 7 && (this.substate == null || this.substate != null && this.substate instanceof Overlay))
		{
			// A running overlay is told onHide first. It is kept in overlay so that abort can
			// resume it.
			if (this.overlay != null)
				this.overlay.onHide();

			ResourceManager.pauseTimer(1);
			this.stopMovement();
			this.substate = new Transition(this, this.avatar.dead);
			return true;
		}

		// While an overlay plays, every key except 7 is swallowed.
		if (this.substate != null && this.substate == this.overlay)
			return true;

		// Keys are swallowed during the title and level-complete pauses.
		if (this.pauseStart != -1L && this.substate == null)
			return true;

		// With boss set, keys skip the substate and reach the level code below.
		if (this.substate != null && !this.boss)
			return this.substate.keyPressed(keyCode);

		// Key 5 skips ahead two levels
		if (keyCode == 5 && this.levelIndex < 15)
		{
			// The saved level becomes levelIndex + 2 at checkpoint 1, and maxDoor uses the same
			// door lookup as update. Level index 5 gives level 7 and door 3.
			int plusNext = 0;
			if (keyCode == 5)
				plusNext = 2;

			int[] doors = { 1, 3, 4, 7, 8, 10, 13 }; // Convert the level to a spot on the main menu
			int door = 0;
			for (int d = 0; d < doors.length; d++)
				if (this.levelIndex + plusNext >= doors[d])
					door = d;
			if (door > this.save.maxDoor)
				this.save.maxDoor = door;
			this.switcher.saveGame.level = this.levelIndex + plusNext;
			this.switcher.saveGame.checkpoint = 1;
			this.switcher.justWarped = true;
			this.switcher.changeState("level");
			return true;
		}

		// Weapon, movement and action keys work only while no level change is running and the
		// avatar is alive.
		if (!this.transitioning && !this.avatar.dead)
		{
			// Key 9 cycles through the weapons
			if (keyCode == 9)
			{
				// Weapons run from 0 to 10, and 10 wraps to 0. The fire delay is updated for the
				// new weapon.
				this.save.player.weapon++;
				if (this.save.player.weapon >= 11)
					this.save.player.weapon = 0;
				this.updateFireDelay();
			}

			boolean moving = false;
			// Plain dirY keys are ignored while any diagonal key is held. A plain dirX key clears
			// dirY only when it reverses direction, so pressing it from rest keeps a held vertical
			// and makes a diagonal.
			if (keyCode == 0 || keyCode == 9)
			{
				if (this.dirY <= 0 && !this.keysHeld[0] && !this.keysHeld[1] && !this.keysHeld[2] && !this.keysHeld[3])
				{
					this.dirY = 1;
					moving = true;
				}
			}
			else if (keyCode == 1 || keyCode == 15)
			{
				if (this.dirY >= 0 && !this.keysHeld[0] && !this.keysHeld[1] && !this.keysHeld[2] && !this.keysHeld[3])
				{
					this.dirY = -1;
					moving = true;
				}
			}
			else if (keyCode == 3 || keyCode == 13)
			{
				if (this.dirX <= 0)
				{
					if (this.dirX < 0)
						this.dirY = 0;
					this.dirX = 1;
					moving = true;
				}
			}
			else if (keyCode == 2 || keyCode == 11)
			{
				if (this.dirX >= 0)
				{
					if (this.dirX > 0)
						this.dirY = 0;
					this.dirX = -1;
					moving = true;
				}
			}
			else if (keyCode == 8)
			{
				// Each diagonal key records itself in keysHeld and sets both axes. Key 8 gives
				// dirX -1 and dirY 1, which direction() turns into 5.
				this.keysHeld[0] = true;
				if (this.dirX >= 0 || this.dirY <= 0)
				{
					this.dirX = -1;
					this.dirY = 1;
					moving = true;
				}
			}
			else if (keyCode == 10)
			{
				this.keysHeld[1] = true;
				if (this.dirX <= 0 || this.dirY <= 0)
				{
					this.dirX = 1;
					this.dirY = 1;
					moving = true;
				}
			}
			else if (keyCode == 14)
			{
				this.keysHeld[2] = true;
				if (this.dirX >= 0 || this.dirY >= 0)
				{
					this.dirX = -1;
					this.dirY = -1;
					moving = true;
				}
			}
			else if (keyCode == 16)
			{
				this.keysHeld[3] = true;
				if (this.dirX <= 0 || this.dirY >= 0)
				{
					this.dirX = 1;
					this.dirY = -1;
					moving = true;
				}
			}
			else if (keyCode == 19)
			{
				// Key 19 resets the avatar's state before setting action 12.
				this.avatar.resetState();
				this.avatar.setAction(12);
			}

			if (keyCode == 17)
				this.avatar.setAction(10);
			if (keyCode == 18)
				this.toggleForm();

			if (moving)
				this.avatar.setAction(this.direction());

			// With direction 2 these keys set action 12. Otherwise, a second press within 300 ms
			// sets action 10. Otherwise action 9 is set when velocityY is not positive or the
			// action is neither 0 nor 1, and only that case records lastJump.
			if (keyCode == 4 || keyCode == 12)
			{
				if (this.direction() == 2)
					this.avatar.setAction(12);
				else if (ResourceManager.getTimer(1) - this.lastJump < 300L)
					this.avatar.setAction(10); // Double tap
				else if (this.avatar.velocityY <= 0 || this.avatar.action != 1 && this.avatar.action != 0)
				{
					this.avatar.setAction(9);
					this.lastJump = ResourceManager.getTimer(1);
				}
				return true;
			}
		}
		// Keys not handled above return false.
		return false;
	}

	/**
	 * All releases are swallowed during any pause, and go to the substate when one is set. A plain
	 * key clears its axis only if no held diagonal still needs it. A diagonal key clears both axes
	 * only if they still point that way.
	 */
	public final boolean keyReleased(int keyCode)
	{
		if (this.pauseStart != -1L)
			return true;

		if (this.substate != null)
			return this.substate.keyReleased(keyCode);

		// The avatar's action changes only when an axis actually changed.
		boolean moving = false;
		if (keyCode == 0 || keyCode == 9)
		{
			if (this.dirY > 0 && !this.keysHeld[0] && !this.keysHeld[1])
			{
				this.dirY = 0;
				moving = true;
			}
		}
		else if (keyCode == 1 || keyCode == 15)
		{
			if (this.dirY < 0 && !this.keysHeld[2] && !this.keysHeld[3])
			{
				this.dirY = 0;
				moving = true;
			}
		}
		else if (keyCode == 3 || keyCode == 13)
		{
			if (this.dirX > 0 && !this.keysHeld[3] && !this.keysHeld[1])
			{
				this.dirX = 0;
				moving = true;
			}
		}
		else if (keyCode == 2 || keyCode == 11)
		{
			if (this.dirX < 0 && !this.keysHeld[2] && !this.keysHeld[0])
			{
				this.dirX = 0;
				moving = true;
			}
		}
		else if (keyCode == 8)
		{
			this.keysHeld[0] = false;
			if (this.dirX < 0 && this.dirY > 0)
			{
				this.dirY = 0;
				this.dirX = 0;
				moving = true;
			}
		}
		else if (keyCode == 10)
		{
			this.keysHeld[1] = false;
			if (this.dirX > 0 && this.dirY > 0)
			{
				this.dirY = 0;
				this.dirX = 0;
				moving = true;
			}
		}
		else if (keyCode == 14)
		{
			this.keysHeld[2] = false;
			if (this.dirX < 0 && this.dirY < 0)
			{
				this.dirY = 0;
				this.dirX = 0;
				moving = true;
			}
		}
		else if (keyCode == 16)
		{
			this.keysHeld[3] = false;
			if (this.dirX > 0 && this.dirY < 0)
			{
				this.dirY = 0;
				this.dirX = 0;
				moving = true;
			}
		}

		if (moving)
			this.avatar.setAction(this.direction());

		return false;
	}

	/**
	 * With both axes at 0, direction() is 0, so the avatar is given action 0.
	 */
	private void stopMovement()
	{
		this.dirY = 0;
		this.dirX = 0;
		this.avatar.setAction(this.direction());
	}

	/**
	 * Returns the new bullet's index in level.bullets, or -1 for null. The index shifts when
	 * earlier bullets are removed.
	 */
	public final int addSprite(Bullet b)
	{
		if (b == null)
			return -1;

		if (b != null)
			this.level.bullets.addElement(b);

		return this.level.bullets.size() - 1;
	}

	/**
	 * Puts one enemy in the first free enemies slot when rect intersects the camera and, unless
	 * notLimited, the visible-enemy cap allows it. Returns false when capped, off screen or when
	 * no slot is free.
	 */
	public final boolean spawnEnemy(int type, int nx, int ny, Rect rect, byte health, byte bulletPattern, boolean facingRight, boolean onPlatform, boolean notLimited)
	{
		Rect cameraView = this.level.getCamera();

		// Don't spawn an enemy if too many are on screen
		if (!notLimited)
		{
			int count = 0;
			for (int i = 0; i < this.level.enemies.length; i++)
				if (this.level.enemies[i] != null && Level.intersects(this.level.enemies[i].getHitbox(), cameraView))
					count++;

			// Spawning is blocked by more than 3 visible enemies on a low-memory device, or more
			// than 5 on any device.
			if (this.lowMemory && count > 3)
				return false;
			if (count > 5)
				return false;
		}

		if (Level.intersects(rect, cameraView))
		{
			Enemy newEnemy = new Enemy(type, nx, ny, nx < this.avatar.bounds.x, true, this.avatar, this, health, bulletPattern, 0, facingRight, onPlatform);
			for (int i = 0; i < this.level.enemies.length; i++)
				if (this.level.enemies[i] == null)
				{
					this.level.enemies[i] = newEnemy;
					return true;
				}
		}

		return false;
	}

	/**
	 * Finishes each enemy whose box overlaps rect and spawns an explosion at the top-left corner
	 * of its box, using the Effects of level.host.
	 */
	public final void killEnemiesIn(Rect rect)
	{
		for (int i = 0; i < this.level.enemies.length; i++)
		{
			Rect eRect;
			if (this.level.enemies[i] != null && Level.intersects(eRect = new Rect(this.level.enemies[i].box), rect))
			{
				this.level.enemies[i].finish();
				this.level.host.getEffects().spawnExplosion(eRect.x, eRect.y);
			}
		}
	}

	public final Rect getViewport()
	{
		return this.level.getCamera();
	}

	/**
	 * beginSequence replaces the Effects object, so an Effects reference kept from earlier is no
	 * longer updated or drawn here.
	 */
	public final Effects getEffects()
	{
		return this.effects;
	}

	// Draws the weapon panel and runs its swap animation
	private void drawWeaponPanel(Graphics g, int nX, int nY, int alignment)
	{
		// The panel's swap animation has as many steps as sprite 239 has frames.
		int frameCount = ResourceManager.getSprite(239).frameCount();

		// In each pair of arrays, index 0 is the previous weapon and index 1 the current one. The
		// second slot is drawn further right and lower.
		int[] spriteIndexes = { 242, 240 };
		int[] weapons = { this.save.player.lastWeapon, this.save.player.weapon };
		int[] left = { nX + 10, nX + 21 };
		int[] up = { nY + 1, nY + 3 };
		int[] xOffRight = { nX + 16, nX + 32 + 2 };
		int[] yOffRight = { nY + 5, nY + 7 };

		// While formFrame is positive, it advances one frame every 150 ms and returns to 0 after
		// the sprite's last frame. Weapon icons are drawn only at frame 0.
		if (this.formFrame > 0)
		{
			if (ResourceManager.getTimer(1) - this.formFrameTime > 150L)
			{
				this.formFrameTime = ResourceManager.getTimer(1);
				this.formFrame++;
			}

			if (this.formFrame == frameCount)
			{
				this.formFrameTime = 0L;
				this.formFrame = 0;
			}
		}

		ResourceManager.getSprite(239).draw(g, nX, nY, this.formFrame, alignment);

		if (this.formFrame == 0)
		{
			for (int i = 0; i < 2; i++)
			{
				if (weapons[i] != 0)
				{
					if (weapons[i] < 11)
					{
						// An even weapon number draws sprite 242 or 240 behind its icon. An odd
						// weapon number, or weapon 0, draws 241, but only in the current slot. The
						// icon is frame weapon - 1 of sprite 238, so weapon 0 has no icon.
						if (weapons[i] % 2 == 0)
							ResourceManager.getSprite(spriteIndexes[i]).draw(g, left[i], up[i], 0, 20);
						else if (i == 1)
							ResourceManager.getSprite(241).draw(g, left[i], up[i], 0, 20);
					}

					ResourceManager.getSprite(238).draw(g, xOffRight[i], yOffRight[i], weapons[i] - 1, 20);
				}
				else if (i == 1)
				{
					ResourceManager.getSprite(241).draw(g, left[i], up[i], 0, 20);
				}
			}
		}
	}

	// Lives, weapon panel and score
	private void drawHud(Graphics g)
	{
		int fontSize;
		int livesFont;
		// Screens taller than 160 pixels use font 0, with the lives in font 237 and margins based
		// on the tile size. Smaller screens use font 1 with fixed margins.
		if (ResourceManager.getScreenHeight() > 160)
		{
			fontSize = 0;
			livesFont = 237;
		}
		else
		{
			livesFont = 1;
			fontSize = 1;
		}

		int tileSize = this.level.tileSize();
		int x1 = fontSize == 0 ? tileSize / 4 : 0;
		int y2 = fontSize == 0 ? tileSize / 2 : 2;
		// The weapon panel starts after 6.5 characters of font 0, or after 5 characters of font 1.
		int x3 = fontSize == 0 ? ResourceManager.getFont(0).charWidth() * 13 / 2 : ResourceManager.getFont(1).charWidth() * 10 / 2;
		int y3 = fontSize == 0 ? y2 - tileSize / 2 + tileSize / 4 : 0;

		// Lives below 10 get a leading zero, so 3 shows as 03.
		String strLives = this.save.player.lives < 10 ? "0" + this.save.player.lives : "" + this.save.player.lives;

		this.drawWeaponPanel(g, x3, y3, 20);
		ResourceManager.getFont(livesFont).drawText(g, "1PX" + strLives, x1, y2, 20);
		// The score label and the score value are right-aligned to the screen edge, with the value
		// one line lower.
		ResourceManager.getFont(fontSize).drawText(g, "SCORE", ResourceManager.getScreenWidth(), y2, 24);
		ResourceManager.getFont(fontSize).drawText(g, "" + this.save.player.score, ResourceManager.getScreenWidth(), ResourceManager.getFont(fontSize).lineHeight() + y2, 24);
	}

	public final Avatar getPlayer()
	{
		return this.avatar;
	}

	/**
	 * Takes a life and switches to gs_Death once lives drop below zero. Otherwise it builds a
	 * fresh Avatar at a safe spot, points every enemy and the boss at it, and resets the weapon to
	 * 0.
	 */
	private void respawn()
	{
		this.save.player.lives--;
		if (this.save.player.lives < 0)
		{
			this.switcher.changeState("gs_Death");
			return;
		}

		Rect spawnRect = this.avatar.getLastSafePosition();
		// The last safe position is replaced by the level's respawn rect when it sits over a pit,
		// lies below bottomRow, is unset at -1, -1, or lies past scrollLimit on the closed side:
		// left of it in mode 0, right of it in mode 2.
		if (this.level.isPitAt(spawnRect.y + spawnRect.height) || spawnRect.y + spawnRect.height > this.level.bottomRow * this.level.tileSize() || spawnRect.x == -1 && spawnRect.y == -1
				|| this.level.scrollMode == 0 && spawnRect.x < this.level.scrollLimit || this.level.scrollMode == 2 && spawnRect.x + spawnRect.width > this.level.scrollLimit)
			spawnRect = this.findRespawn();

		// Spawn above the elevator
		if (this.level.elevator != null)
		{
			// above and spawnRect are the same Rect: a copy of the elevator's bounds moved three
			// tiles up and given the last safe x.
			Rect above = new Rect(this.level.elevator.bounds);
			spawnRect = above;
			above.y -= this.level.tileSize() * 3;
			spawnRect.x = this.avatar.getLastSafePosition().x;
		}

		this.save.player.weapon = 0;
		// 250 matches what updateFireDelay gives weapon 0.
		this.save.player.fireDelay = 250;

		// A new Avatar replaces the old one rather than resetting it, so enemies and the boss are
		// retargeted below.
		this.avatar = new Avatar(this.level.tileSize(), this);

		for (int i = 0; i < this.level.enemies.length; i++)
			if (this.level.enemies[i] != null)
				this.level.enemies[i].setTarget(this.avatar);

		if (this.bossRef != null)
			this.bossRef.target = this.avatar;

		this.avatar.setPosition(spawnRect.x, spawnRect.y);
		this.avatar.updateHitbox();
		this.deathTime = 0L;
		this.avatar.setAction(9);
		this.stopMovement();
	}

	/**
	 * Starts the one-second level-complete pause. It freezes the avatar, drops all bullets and
	 * effects, and stores the next level and checkpoint for update to load.
	 */
	private void beginSequence(int nextLevel, int nextCheckpoint)
	{
		this.levelComplete = true;
		this.pauseStart = ResourceManager.getTimer(1);
		this.transitioning = true;
		this.avatar.freeze();
		this.level.bullets = new Vector();
		this.effects = new Effects();
		this.checkpoint = nextCheckpoint;

		// 9999 means the level after next
		if (nextLevel == 9999)
			nextLevel = this.levelIndex + 2;
		this.pendingLevel = nextLevel;
	}

	private void spawnAttack()
	{
		// The sprite comes from framesTable by weapon row and direction column, and the bullets
		// are added through addSprite. Weapons outside 0 to 10 fire nothing.
		this.avatar.startShootAnimation();
		Rect shotVector = new Rect(this.avatar.getShotVector()); // Position and velocity of the shot

		// Bullet sprites per weapon and direction
		int[][] framesTable = {
				{ 187, 187, 187, 187, 187 },
				{ 188, 188, 188, 188, 188 },
				{ 212, 213, 214, 215, 212 },
				{ 203, 204, 205, 206, 207 },
				{ 194, 195, 196, 197, 198 },
				{ 217, 217, 217, 217, 217 },
				{ 189, 190, 191, 192, 193 },
				{ 216, 216, 216, 216, 216 },
				{ 216, 216, 216, 216, 216 },
				{ 199, 200, 201, 202, 199 },
				{ 208, 209, 210, 211, 208 } };

		// Column 0 is for a vector with negative height and no width, and column 4 for positive
		// height and no width. Column 2 is horizontal; columns 1 and 3 are diagonals with negative
		// and positive height.
		int moveIndex = -1;
		if (shotVector.width == 0)
		{
			if (shotVector.height < 0)
				moveIndex = 0;
			else if (shotVector.height > 0)
				moveIndex = 4;
		}
		else if (shotVector.width != 0)
		{
			if (shotVector.height == 0)
				moveIndex = 2;
			else if (shotVector.height < 0)
				moveIndex = 1;
			else if (shotVector.height > 0)
				moveIndex = 3;
		}

		int bulletAnim = framesTable[this.save.player.weapon][moveIndex];

		// flip follows facingRight and is inverted while the avatar clings to a wall.
		boolean flip = this.avatar.facingRight;
		if (this.avatar.isWallClinging())
			flip = !flip;

		int xOffset = 0, yOffset = 0;

		switch (this.save.player.weapon)
		{
		case 0:
			// Weapon 0 scales the vector by 3/2, so 4, 0 becomes 6, 0.
			shotVector.width = shotVector.width * 3 / 2;
			shotVector.height = shotVector.height * 3 / 2;
			this.addSprite(new Bullet(shotVector.x - ResourceManager.getSprite(bulletAnim).width() / 2, shotVector.y - ResourceManager.getSprite(bulletAnim).height() / 2, 0, false, shotVector.width, shotVector.height, true, true, flip,
					2000, false, 0, bulletAnim, (byte)0, false, 1, this, 0, false, false));
			return;
		case 1:
			this.addSprite(new Bullet(shotVector.x - ResourceManager.getSprite(bulletAnim).width() / 2, shotVector.y - ResourceManager.getSprite(bulletAnim).height() / 2, 0, false, shotVector.width, shotVector.height, true, true, flip,
					2000, false, 0, bulletAnim, (byte)0, false, 1, this, 0, false, false));
			return;
		case 2:
			this.addSprite(new Bullet(shotVector.x - ResourceManager.getSprite(bulletAnim).width() / 2, shotVector.y - ResourceManager.getSprite(bulletAnim).height() / 2, 0, false, shotVector.width, shotVector.height, true, true, flip,
					2000, false, 0, bulletAnim, (byte)0, false, 2, this, 0, false, false));
			return;
		case 3:
			this.addSprite(new Bullet(shotVector.x - ResourceManager.getSprite(bulletAnim).width() / 2, shotVector.y - ResourceManager.getSprite(bulletAnim).height() / 2, 0, false, shotVector.width, shotVector.height, true, true, flip,
					1000, false, 0, bulletAnim, (byte)12, false, 4, this, 0, false, false));
			return;
		case 4:
			this.addSprite(new Bullet(shotVector.x - ResourceManager.getSprite(bulletAnim).width() / 2, shotVector.y - ResourceManager.getSprite(bulletAnim).height() / 2, 0, false, shotVector.width, shotVector.height, true, true, flip,
					2000, false, 0, bulletAnim, (byte)12, false, 8, this, 0, false, false));
			return;
		case 5:
			// Weapon 5 scales the vector by 3/4, so 8 becomes 6. The bullet is placed at the
			// muzzle edge on the side it faces instead of being centered.
			shotVector.width = shotVector.width * 3 / 4;
			shotVector.height = shotVector.height * 3 / 4;
			this.addSprite(new Bullet(shotVector.x + (flip ? 0 : -ResourceManager.getSprite(bulletAnim).width()), shotVector.y, 50, true, shotVector.width, shotVector.height, true, true, flip, 2000, false,
					0, bulletAnim, (byte)6, false, 2, this, 0, false, false));
			return;
		case 6:
			this.addSprite(new Bullet(shotVector.x - ResourceManager.getSprite(bulletAnim).width() / 2, shotVector.y - ResourceManager.getSprite(bulletAnim).height() / 2, 0, false, shotVector.width, shotVector.height, true, true, flip,
					2000, false, 0, bulletAnim, (byte)11, false, 6, this, 0, false, false));
			return;
		case 7:
		case 8:
			// A spread of three shots, five for weapon 8
			this.addSprite(new Bullet(shotVector.x - ResourceManager.getSprite(bulletAnim).width() / 2, shotVector.y - ResourceManager.getSprite(bulletAnim).height() / 2, 200, false, shotVector.width, shotVector.height, true, true, flip,
					2000, false, 0, bulletAnim, (byte)0, false, 1, this, 0, false, false));

			// Each extra shot bends the vector by half a tile. Shots with a vertical part get the
			// offset in width, and horizontal shots get it in height. With 16-pixel tiles, an
			// upward vector 0, -8 gives 8, -8 and -8, -8.
			xOffset = 0;
			yOffset = 0;
			if (shotVector.width >= 0)
				xOffset = this.level.tileSize() / 2;
			else
				xOffset = -this.level.tileSize() / 2;
			if (shotVector.height == 0) // Horizontal shots spread vertically
			{
				xOffset = 0;
				yOffset = this.level.tileSize() / 2;
			}
			this.addSprite(new Bullet(shotVector.x - ResourceManager.getSprite(bulletAnim).width() / 2, shotVector.y - ResourceManager.getSprite(bulletAnim).height() / 2, 200, false, shotVector.width + xOffset, shotVector.height + yOffset, true,
					true, flip, 2000, false, 0, bulletAnim, (byte)0, false, 1, this, 0, false, false));

			xOffset = 0;
			yOffset = 0;
			if (shotVector.width >= 0)
				xOffset = -this.level.tileSize() / 2;
			else
				xOffset = this.level.tileSize() / 2;
			if (shotVector.height == 0)
			{
				xOffset = 0;
				yOffset = -this.level.tileSize() / 2;
			}
			this.addSprite(new Bullet(shotVector.x - ResourceManager.getSprite(bulletAnim).width() / 2, shotVector.y - ResourceManager.getSprite(bulletAnim).height() / 2, 200, false, shotVector.width + xOffset, shotVector.height + yOffset, true,
					true, flip, 2000, false, 0, bulletAnim, (byte)0, false, 1, this, 0, false, false));

			// Weapon 8 adds a quarter-tile pair between those, giving 4, -8 and -4, -8 in the same
			// example.
			if (this.save.player.weapon == 8)
			{
				xOffset = 0;
				yOffset = 0;
				if (shotVector.width >= 0)
					xOffset = this.level.tileSize() / 4;
				else
					xOffset = -this.level.tileSize() / 4;
				if (shotVector.height == 0)
				{
					xOffset = 0;
					yOffset = this.level.tileSize() / 4;
				}
				this.addSprite(new Bullet(shotVector.x - ResourceManager.getSprite(bulletAnim).width() / 2, shotVector.y - ResourceManager.getSprite(bulletAnim).height() / 2, 200, false, shotVector.width + xOffset, shotVector.height + yOffset,
						true, true, flip, 2000, false, 0, bulletAnim, (byte)0, false, 1, this, 0, false, false));

				xOffset = 0;
				yOffset = 0;
				if (shotVector.width >= 0)
					xOffset = -this.level.tileSize() / 4;
				else
					xOffset = this.level.tileSize() / 4;
				if (shotVector.height == 0)
				{
					xOffset = 0;
					yOffset = -this.level.tileSize() / 4;
				}
				this.addSprite(new Bullet(shotVector.x - ResourceManager.getSprite(bulletAnim).width() / 2, shotVector.y - ResourceManager.getSprite(bulletAnim).height() / 2, 200, false, shotVector.width + xOffset, shotVector.height + yOffset,
						true, true, flip, 2000, false, 0, bulletAnim, (byte)0, false, 1, this, 0, false, false));
			}
			return;
		case 9:
			this.addSprite(new Bullet(shotVector.x - ResourceManager.getSprite(bulletAnim).width() / 2, shotVector.y - ResourceManager.getSprite(bulletAnim).height() / 2, 0, false, shotVector.width, shotVector.height, true, true, flip,
					2000, false, 0, bulletAnim, (byte)0, false, 2, this, 0, false, true));
			return;
		case 10:
			this.addSprite(new Bullet(shotVector.x - ResourceManager.getSprite(bulletAnim).width() / 2, shotVector.y - ResourceManager.getSprite(bulletAnim).height() / 2, 0, false, shotVector.width, shotVector.height, true, true, flip,
					2000, false, 0, bulletAnim, (byte)0, false, 3, this, 0, false, true));
			break;
		default:
			break;
		}
	}

	// Spawns enemies from the level's spawn areas that are on screen
	private void spawnEnemies()
	{
		// Applies the same visible-enemy cap as spawnEnemy before looking at any spawner.
		int count = 0;
		Rect cameraView = new Rect(this.level.getCamera());

		for (int i = 0; i < this.level.enemies.length; i++)
			if (this.level.enemies[i] != null && Level.intersects(this.level.enemies[i].getHitbox(), cameraView))
				count++;

		if (this.lowMemory && count > 3)
			return;
		if (count > 5)
			return;

		for (int i = 0; i < this.level.enemySpawners.length; i++)
		{
			// Before each spawner, a random draw above 4 ends the whole pass, so spawners later in
			// the array are reached less often.
			if (ResourceManager.randomInt(0, 10) > 4)
				return;

			Rect spawnRect;
			// A spawner fires when its interval has passed since nextSpawn and its area intersects
			// the camera. nextSpawn is then set randomInt(0, 2000) ahead, so the next spawn comes
			// after the interval plus that delay.
			if (this.level.enemySpawners[i] != null && ResourceManager.getTimer(1) - this.level.enemySpawners[i].nextSpawn >= this.level.enemySpawners[i].interval
					&& Level.intersects(spawnRect = new Rect(this.level.enemySpawners[i].area), cameraView))
			{
				int spawnX = spawnRect.x;
				switch (this.level.enemySpawners[i].mode)
				{
				case 0:
				{
					// Spawn just inside the camera edge that the area reaches past
					boolean spawnLeft = spawnRect.x < cameraView.x;
					boolean spawnRight = spawnRect.x + spawnRect.width > cameraView.x + cameraView.width;
					boolean leftSide;
					// An area reaching past both camera edges uses the left side only in scroll
					// mode 2. An area inside the camera on both sides ends the whole pass.
					if (spawnLeft && spawnRight)
						leftSide = this.level.scrollMode == 2;
					else
					{
						if (!spawnLeft && !spawnRight)
							return;
						leftSide = spawnLeft;
					}

					if (leftSide)
					{
						// A left spawn is placed so that only one tile of the enemy's sprite is
						// inside the view. A right spawn starts one tile inside the right edge.
						spawnX = cameraView.x - ResourceManager.getSprite(this.level.enemySpawners[i].enemyType).width() + this.level.tileSize();
						break;
					}
					spawnX = cameraView.x + cameraView.width - this.level.tileSize();
					break;
				}
				default:
					break;
				}

				// The enemy takes the spawner's area y, variant and pattern. If no slot is free it
				// is dropped, but nextSpawn is still set.
				Enemy e = new Enemy(this.level.enemySpawners[i].enemyType, spawnX, spawnRect.y, spawnX < this.avatar.bounds.x, true, this.avatar, this, (byte)this.level.enemySpawners[i].variant,
						(byte)this.level.enemySpawners[i].pattern, 0, false, false);
				for (int n = 0; n < this.level.enemies.length; n++)
					if (this.level.enemies[n] == null)
					{
						this.level.enemies[n] = e;
						break;
					}

				this.level.enemySpawners[i].nextSpawn = ResourceManager.getTimer(1) + ResourceManager.randomInt(0, 2000);
			}
		}
	}

	// Swaps the current weapon with the previous one
	private void toggleForm()
	{
		// Ignored while the swap animation runs or while the avatar's action is 8. Raising
		// formFrame to 1 starts the panel animation in drawWeaponPanel.
		if (this.formFrame > 0)
			return;

		if (this.avatar.action == 8)
			return;

		this.formFrameTime = ResourceManager.getTimer(1);
		this.formFrame++;

		byte c = this.save.player.weapon;
		this.save.player.weapon = this.save.player.lastWeapon;
		this.save.player.lastWeapon = c;

		this.updateFireDelay();
	}

	/**
	 * Scatters 10 shots (5 when fast is false) from random points in a two-tile square centered on
	 * x, y. Each axis gets a random velocity of randomInt(-2, 2) sixteenths of a tile. life is
	 * randomInt(300, 700), doubled while weapon 4 is equipped.
	 */
	private void spawnBurst(int x, int y, boolean fast)
	{
		Rect rect = new Rect();
		rect.x = x - this.level.tileSize();
		rect.width = this.level.tileSize() * 2;
		rect.y = y - this.level.tileSize();
		rect.height = this.level.tileSize() * 2;
		for (int i = 0; i < (fast ? 10 : 5); i++)
		{
			int life = ResourceManager.randomInt(300, 700) * (this.save.player.weapon == 4 ? 2 : 1);
			this.addSprite(new Bullet(ResourceManager.randomInt(rect.x, rect.x + rect.width), ResourceManager.randomInt(rect.y, rect.y + rect.height), life / 3, false, ResourceManager.randomInt(-2, 2) * this.level.tileSize() / 16,
					ResourceManager.randomInt(-2, 2) * this.level.tileSize() / 16, true, fast, true, life, false, 0, 219, (byte)0, false, 1, this, 0, false,
					false));
		}
	}

	/**
	 * Adds four shots that move half a tile per axis diagonally from x, y. The two with negative y
	 * velocity use sprite 190, the two with positive y velocity use sprite 192, and each is offset
	 * by its sprite's width and height.
	 */
	private void spawnSpray(int x, int y)
	{
		int upWidth = ResourceManager.getSprite(190).width();
		int upHeight = ResourceManager.getSprite(190).height();
		this.addSprite(new Bullet(x + upWidth, y - upHeight, 100, false, this.level.tileSize() / 2, -this.level.tileSize() / 2, true, true, true, 300, false, 0, 190,
				(byte)0, false, 2, this, 0, false, false));
		this.addSprite(new Bullet(x - upWidth, y - upHeight, 100, false, -this.level.tileSize() / 2, -this.level.tileSize() / 2, true, true, false, 300, false, 0, 190,
				(byte)0, false, 2, this, 0, false, false));

		int downWidth = ResourceManager.getSprite(192).width();
		int downHeight = ResourceManager.getSprite(192).height();
		this.addSprite(new Bullet(x + downWidth, y + downHeight, 100, false, this.level.tileSize() / 2, this.level.tileSize() / 2, true, true, true, 300, false, 0, 192,
				(byte)0, false, 2, this, 0, false, false));
		this.addSprite(new Bullet(x - downWidth, y + downHeight, 100, false, -this.level.tileSize() / 2, this.level.tileSize() / 2, true, true, false, 300, false, 0, 192,
				(byte)0, false, 2, this, 0, false, false));
	}

	// Sets the delay between shots for the current weapon
	private void updateFireDelay()
	{
		// Screens 128 pixels wide or narrower use longer delays for weapons 1, 2, 7 and 8. A
		// weapon outside 0 to 10 leaves the delay unchanged.
		boolean smallScreen = ResourceManager.getScreenWidth() <= 128;

		switch (this.save.player.weapon)
		{
		case 0:
			this.save.player.fireDelay = 250;
			return;
		case 1:
			this.save.player.fireDelay = smallScreen ? 200 : 100;
			return;
		case 2:
			this.save.player.fireDelay = smallScreen ? 250 : 100;
			return;
		case 3:
			this.save.player.fireDelay = 600;
			return;
		case 4:
			this.save.player.fireDelay = 500;
			return;
		case 5:
			this.save.player.fireDelay = 1000;
			return;
		case 6:
			this.save.player.fireDelay = 700;
			return;
		case 7:
			this.save.player.fireDelay = smallScreen ? 500 : 300;
			return;
		case 8:
			this.save.player.fireDelay = smallScreen ? 500 : 300;
			return;
		case 9:
			this.save.player.fireDelay = 250;
			return;
		case 10:
			this.save.player.fireDelay = 250;
			break;
		default:
			break;
		}
	}

	/**
	 * Type 0 only resets the avatar's state. The weapon already held is upgraded by one, up to 10.
	 * The weapon one below the current is ignored, and any other type becomes the weapon. Holding
	 * 3, item 3 gives 4, item 2 keeps 3, and item 6 gives 6.
	 */
	private void collectItem(byte type)
	{
		ResourceManager.playSound(167, 1, true);

		if (type == 0)
		{
			this.avatar.resetState();
			return;
		}
		// Collecting the current weapon advances to the next one, up to weapon 10
		if (this.save.player.weapon == type && type < 10)
		{
			this.save.player.weapon++;
			this.updateFireDelay();
			return;
		}
		if (type != this.save.player.weapon - 1)
		{
			this.save.player.weapon = type;
			this.updateFireDelay();
		}
	}

	/**
	 * The level's respawn rect is moved up by the width of the avatar's hitbox.
	 */
	private Rect findRespawn()
	{
		Rect spawnRect = this.level.getRespawnRect();
		spawnRect.y -= this.avatar.getHitbox().width;
		return spawnRect;
	}

	/**
	 * Every lookup is handed to the switcher.
	 */
	public final Object getObject(String name)
	{
		return this.switcher.getObject(name);
	}

	/**
	 * Closes the current substate and resumes timer 1. A closing overlay is forgotten. If an
	 * overlay is still kept from earlier, it becomes the substate again, with onShow only when the
	 * closed substate was a Transition; otherwise substate is cleared. PAUSE is restored as the
	 * right soft-key label in both cases.
	 */
	public final void abort()
	{
		ResourceManager.resumeTimer(1);
		if (this.substate != null)
		{
			if (this.overlay == this.substate)
				this.overlay = null;

			if (this.substate instanceof Transition && this.overlay != null)
				this.overlay.onShow();

			if (this.overlay == null || this.overlay != null && this.substate == this.overlay)
			{
				this.substate.dispose();
				this.substate = null;
				ResourceManager.setRightText("PAUSE");
				return;
			}

			// Go back to the overlay that was running before
			this.substate.dispose();
			this.substate = null;
			this.substate = this.overlay;
			ResourceManager.setRightText("PAUSE");
		}
	}

	/**
	 * Names from substates are handled here: menu names open a MenuScreen or a Transition, and any
	 * other name goes to the switcher. suspended blocks update and render for the whole call.
	 */
	public final void changeState(String name)
	{
		this.suspended = true;

		// An empty state name means return to the level
		if (name == "")
		{
			this.abort();
			if (this.levelIndex == 15)
				this.changeState("gs_Epilogue");
			this.suspended = false;
			return;
		}

		String savedState = "";
		// Leaving a MenuScreen other than screen 16 for gs_Menu or gs_Splash returns to the pause
		// Transition instead of leaving the level.
		if (this.substate != null && (name == "gs_Menu" || name == "gs_Splash") && this.substate instanceof MenuScreen && ((MenuScreen)this.substate).screenId != 16)
			savedState = "gs_MultiState";

		if (this.substate != null)
		{
			this.substate.dispose();
			this.substate = null;
		}

		if (savedState.equals("gs_MultiState") && (name == "gs_Menu" || name == "gs_Splash"))
		{
			this.substate = new Transition(this, this.avatar.dead);
		}
		else if (name == "gs_Help")
		{
			this.substate = new MenuScreen(this, 1, 0);
		}
		else if (name == "gs_Options")
		{
			// pendingSave is cleared before the options screen opens.
			this.switcher.pendingSave = false;
			this.substate = new MenuScreen(this, 3, 0);
		}
		else if (name == "gs_QuitConfirm")
		{
			this.substate = new MenuScreen(this, 16, 1);
		}
		else if (name == "ss_PauseMenu")
		{
			this.stopMovement();
			this.substate = new Transition(this, this.avatar.dead);
		}

		// A name goes to the switcher only when no substate was created; suspended is cleared
		// first.
		if (this.substate == null)
		{
			this.suspended = false;
			this.switcher.changeState(name);
		}

		this.suspended = false;
	}

	// Starts a scripted sequence played by an overlay
	private void beginSpecial(int type)
	{
		// Replaces any substate with a new Overlay that also becomes the substate, records the
		// avatar's action before halting it, and queues timed actor, camera and sprite moves.
		// Types other than 1, 2, 3, 8, 9 and 10 only halt the avatar and clear the substate.
		if (this.substate != null)
		{
			this.substate.dispose();
			this.substate = null;
		}

		int initialAction = this.avatar.action;
		this.avatar.halt();
		int tileSize = this.level.tileSize();

		switch (type)
		{
		case 1:
		{
			this.substate = this.overlay = new Overlay(this, this.level, "", "", false, this.level.tileSize() == 16 ? ResourceManager.getFont(0) : ResourceManager.getFont(1), false);
			int startX = this.avatar.getHitbox().x;
			int startY = this.avatar.getHitbox().y;
			// Type 1 moves the avatar eight tiles to the right between times 0 and 4000, using
			// action 4.
			this.overlay.addActorMove(0L, 4000, 0L, 2, startX, startY, startX + 8 * tileSize, startY, this.avatar, 4, true, true, true);
			return;
		}
		case 2:
		{
			this.substate = this.overlay = new Overlay(this, this.level, "", "", false, this.level.tileSize() == 16 ? ResourceManager.getFont(0) : ResourceManager.getFont(1), false);
			int startX = this.avatar.getHitbox().x;
			int startY = this.avatar.getHitbox().y;
			int endY = startY - 20 * tileSize;
			// Type 2 holds the avatar in place with action 11 until 750, then lifts it 20 tiles by
			// 3000.
			this.overlay.addActorMove(0L, 750L, 0L, 2, startX, startY, startX, startY, this.avatar, 11, true, this.avatar.facingRight, true);
			this.overlay.addActorMove(750L, 3000L, 0L, 2, startX, startY, startX, endY, this.avatar, 11, true, this.avatar.facingRight, true);
			return;
		}
		case 3:
		{
			Rect screen = this.level.getCamera();
			this.substate = this.overlay = new Overlay(this, this.level, "", "", false, this.level.tileSize() == 16 ? ResourceManager.getFont(0) : ResourceManager.getFont(1), false);
			int liftHeight = ResourceManager.getSprite(233).height();
			int camX = this.level.getCamera().x + this.level.getCamera().width / 2;
			int camY = this.level.getCamera().y + this.level.getCamera().height / 2;
			int camEndX = screen.x + screen.width / 2 + this.avatar.getHitbox().width;
			int camEndY = this.level.heightInTiles() * tileSize - screen.height / 2;
			int startX = this.avatar.getHitbox().x;
			int startY = this.avatar.getHitbox().y;
			int endX = screen.x + screen.width / 2 + this.avatar.getHitbox().width;
			int endY = (this.level.heightInTiles() - 1) * tileSize - this.avatar.getHitbox().height;

			int runTime;
			// runTime uses 5 tiles per second and fallTime 7 tiles per second, each at least 200.
			// With 16-pixel tiles, a 40-pixel run gives 500.
			if ((runTime = Math.abs(endX - startX) * 1000 / (tileSize * 5)) <= 200)
				runTime = 200;
			int fallTime;
			if ((fallTime = Math.abs(endY - startY) * 1000 / (tileSize * 7)) <= 200)
				fallTime = 200;

			// An avatar starting in the right half of the screen gets run action 17 and face
			// action 3. One in the left half gets 16 and 4.
			int runAction = startX > screen.x + screen.width / 2 ? 17 : 16;
			int faceAction = runAction == 17 ? 3 : 4;
			int start;
			// Initial actions 0 and 1 skip the fall and run along endY. Any other action falls to
			// endY first.
			if (initialAction != 0 && initialAction != 1)
			{
				// Fall first, then run
				this.overlay.addCameraMove(0L, fallTime, 0L, 2, camX, camY, camX, camEndY);
				this.overlay.addCameraMove(fallTime, fallTime + runTime, 0L, 2, camX, camEndY, camEndX, camEndY);
				this.overlay.addActorMove(0L, fallTime, 0L, 2, startX, startY, startX, endY, this.avatar, 9, true, true, true);
				this.overlay.addActorMove(fallTime, fallTime + runTime, 0L, 2, startX, endY, endX, endY, this.avatar, runAction, true, runAction == 16, true);
				this.overlay.addActorMove(fallTime, fallTime + runTime, 0L, 2, startX, endY, endX, endY, this.avatar, faceAction, true, runAction == 16, true);
				start = fallTime + runTime;
			}
			else
			{
				this.overlay.addCameraMove(0L, runTime, 0L, 2, camX, camY, camEndX, camY);
				this.overlay.addActorMove(0L, runTime, 0L, 2, startX, endY, endX, endY, this.avatar, runAction, true, runAction == 16, true);
				this.overlay.addActorMove(0L, runTime, 0L, 2, startX, endY, endX, endY, this.avatar, faceAction, true, runAction == 16, true);
				start = runTime;
			}

			// Next, sprite 233 lowers one tile over 2000, holds 2000 while the avatar takes action
			// 14, and rises over the last 2000 while the avatar rises with it using action 15.
			int liftX = endX - tileSize * 4;
			int liftY = camEndY - screen.height / 2 - tileSize * 3;
			this.overlay.addSpriteMove(start, start + 2000, 0L, 3, liftX, liftY, liftX, liftY + tileSize, 233, 1, 0, 1, false);
			this.overlay.addActorMove(start, start + 2000, 0L, 2, endX, endY, endX, endY, this.avatar, 0, true, this.avatar.facingRight, true);
			this.overlay.addSpriteMove(start + 2000, start + 4000, 0L, 3, liftX, liftY + tileSize, liftX, liftY + tileSize, 233, 1, 0, 1, false);
			this.overlay.addActorMove(start + 2000, start + 4000, 0L, 2, endX, endY, endX, endY, this.avatar, 14, true, this.avatar.facingRight, false);
			this.overlay.addSpriteMove(start + 4000, start + 6000, 0L, 3, liftX, liftY + tileSize, liftX, liftY, 233, 1, 0, 1, false);
			this.overlay.addActorMove(start + 4000, start + 6000, 0L, 2, endX, liftY + tileSize + liftHeight, endX, liftY + liftHeight, this.avatar, 15, true, this.avatar.facingRight, true);
			return;
		}
		case 8:
		{
			this.substate = this.overlay = new Overlay(this, this.level, "", "", false, this.level.tileSize() == 16 ? ResourceManager.getFont(0) : ResourceManager.getFont(1), false);
			// Each hop moves rowOffset, three avatar steps, to the right, and hopY is minus twice
			// rowOffset. With stepSize 4, rowOffset is 12 and the hop y values relative to the
			// start are -24, -48, -24, +24 and +96.
			int rowOffset = this.avatar.stepSize * 3;
			int hopY = -(rowOffset * 8) / 4;
			int startX = this.avatar.getHitbox().x;
			int startY = this.avatar.getHitbox().y;

			// Five hops, two up and three down
			int x1 = startX + rowOffset;
			int y1 = startY + hopY;
			int x2 = x1 + rowOffset;
			int y2 = y1 + hopY;
			int x3 = x2 + rowOffset;
			int y3 = y2 - hopY;
			int x4 = x3 + rowOffset;
			int y4 = y3 - hopY * 2;
			int x5 = x4 + rowOffset;
			int y5 = y4 - hopY * 3;

			int walkTime = 0;
			int centerX;
			int offset;
			// The walk runs at 4.5 tiles per second, and the hop x values are rebuilt from the
			// camera center while their y values stay.
			if ((initialAction == 0 || initialAction == 1) && (offset = (centerX = this.level.getCamera().x + this.level.getCamera().width / 2) - this.avatar.getHitbox().x) > 0)
			{
				// Walk to the center of the camera first
				walkTime = offset * 1000 / (tileSize * 9 / 2);
				this.overlay.addActorMove(0L, walkTime, 0L, 2, startX, startY, centerX, startY, this.avatar, 4, true, true, true);
				startX = centerX;
				x5 = (x4 = (x3 = (x2 = (x1 = centerX + rowOffset) + rowOffset) + rowOffset) + rowOffset) + rowOffset;
			}

			// The five hops take 500 each, starting when the walk ends.
			this.overlay.addActorMove(walkTime, walkTime + 500, 0L, 2, startX, startY, x1, y1, this.avatar, 9, true, true, true);
			this.overlay.addActorMove(walkTime + 500, walkTime + 1000, 0L, 2, x1, y1, x2, y2, this.avatar, 9, true, true, true);
			this.overlay.addActorMove(walkTime + 1000, walkTime + 1500, 0L, 2, x2, y2, x3, y3, this.avatar, 9, true, true, true);
			this.overlay.addActorMove(walkTime + 1500, walkTime + 2000, 0L, 2, x3, y3, x4, y4, this.avatar, 9, true, true, true);
			this.overlay.addActorMove(walkTime + 2000, walkTime + 2500, 0L, 2, x4, y4, x5, y5, this.avatar, 9, true, true, true);
			return;
		}
		case 9:
		{
			this.substate = this.overlay = new Overlay(this, this.level, "", "", false, this.level.tileSize() == 16 ? ResourceManager.getFont(0) : ResourceManager.getFont(1), false);
			Rect screen = this.level.getCamera();
			int startX = this.avatar.getHitbox().x;
			int startY = this.avatar.getHitbox().y;
			// Type 9 lowers sprite 233 from two tiles above the camera to its top over 2000, while
			// the avatar comes down to landY with action 15. Then the sprite rises again while the
			// avatar moves from landY back to startY with action 12.
			int landY = screen.y + tileSize * 5 - tileSize / 4;
			int liftX = this.avatar.getHitbox().x - tileSize * 4;
			int endX = this.avatar.getHitbox().x;
			int liftTopY = screen.y - tileSize * 2;
			int liftBottomY = screen.y;
			int dropTime = (startY - landY) * 1000 / (tileSize * 11 / 2);
			this.overlay.addSpriteMove(0L, 2000, 0L, 3, liftX, liftTopY, liftX, liftBottomY, 233, 1, 0, 1, false);
			this.overlay.addActorMove(0L, 2000, 0L, 2, startX, landY - tileSize * 2, startX, landY, this.avatar, 15, true, true, true);
			this.overlay.addSpriteMove(2000, 2000 + dropTime, 0L, 3, liftX, liftBottomY, liftX, liftTopY, 233, 1, 0, 1, false);
			this.overlay.addActorMove(2000, 2000 + dropTime, 0L, 2, endX, landY, endX, startY, this.avatar, 12, true, true, true);
			break;
		}
		case 10:
		{
			Rect screen;
			// levelRightEdge is four tiles short of the level's right end. Horizontal moves use
			// 4.5 tiles per second and vertical ones 5.5.
			int middleX = (screen = this.level.getCamera()).x + screen.width / 2;
			int middleY = screen.y + screen.height / 2;
			int levelRightEdge = (this.level.widthInTiles() - 4) * tileSize;
			int bottomCamY = this.level.heightInTiles() * tileSize + screen.height / 2 - ResourceManager.getScreenHeight();
			int startX = this.avatar.getHitbox().x;
			int startY = this.avatar.getHitbox().y;
			int freezeY = this.level.heightInTiles() * tileSize - tileSize * 2 - this.avatar.getHitbox().height;
			int flyDurationY = (freezeY - startY) * 1000 / (tileSize * 11 / 2);
			int flyDurationX = (levelRightEdge - startX) * 1000 / (tileSize * 9 / 2);
			this.substate = this.overlay = new Overlay(this, this.level, "", "", false, this.level.tileSize() == 16 ? ResourceManager.getFont(0) : ResourceManager.getFont(1), false);
			// An avatar that is not at rest first falls to freezeY while the camera follows it
			// down to bottomCamY, then runs right.
			if (initialAction != 0 && initialAction != 1)
			{
				// Fall first, then run to the right
				this.overlay.addCameraMove(0L, flyDurationY, 0L, 2, middleX, middleY, middleX, bottomCamY);
				this.overlay.addActorMove(0L, flyDurationY, 0L, 2, startX, startY, startX, freezeY, this.avatar, 9, true, true, true);
				this.overlay.addCameraMove(flyDurationY, flyDurationY + flyDurationX, 0L, 2, middleX, bottomCamY, levelRightEdge, bottomCamY);
				this.overlay.addActorMove(flyDurationY, flyDurationY + flyDurationX, 0L, 2, startX, freezeY, levelRightEdge, freezeY, this.avatar, 16, true, true, true);
				this.overlay.addActorMove(flyDurationY, flyDurationY + flyDurationX, 0L, 2, startX, freezeY, levelRightEdge, freezeY, this.avatar, 4, true, true, true);
				return;
			}
			this.overlay.addCameraMove(0L, flyDurationX, 0L, 2, middleX, middleY, levelRightEdge, middleY);
			this.overlay.addActorMove(0L, flyDurationX, 0L, 2, startX, startY, levelRightEdge, startY, this.avatar, 4, true, true, true);
			break;
		}
		default:
			break;
		}
	}

	public final void dispose() {}

	/**
	 * Zero-based, one less than the level passed to the constructor.
	 */
	public final int getLevelIndex()
	{
		return this.levelIndex;
	}

	/**
	 * Lists the current substate and the boss for debugging output.
	 */
	public final String toString()
	{
		return "(sidescrolling, m_gameState " + this.substate + ", m_boss " + this.bossRef + ")";
	}
}
