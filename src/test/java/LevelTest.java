/*
 * Drives levels frame by frame through the switcher that Game.start builds, checking walking,
 * jumping, shooting, pickups, platforms, deaths, the exit checkpoint and the skip key at fixed
 * tile positions of levels 2 and 3. Each test calls enter to load a level and often place to move
 * the avatar to a tile. It then uses Game.frames for a set number of updates, or Game.run where
 * the game's real-time clocks must pass, as for shots and respawns. Tiles are 16 pixels here, so a
 * foot line of 17 * 16 means standing on the top of tile row 17.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Play in a level, built by GameSwitcher as stage select builds it.
 */
public class LevelTest
{
    private GameSwitcher switcher;
    private CharacterSelect stage;

    /**
     * Every test gets its own switcher from Game.start, already past the intro's first update.
     */
    @Before
    public void setUp() throws Exception
    {
        switcher = Game.start();
    }

    // Loads a level at its start and ends the two-second title
    static CharacterSelect enter(GameSwitcher switcher, int level)
    {
        // The level and checkpoint go into the save before the switch because the stage is built
        // by changeState("level") from what the switcher holds.
        switcher.saveGame.level = level;
        switcher.saveGame.checkpoint = 1;
        switcher.changeState("level");
        CharacterSelect stage = (CharacterSelect) switcher.state;
        // Both fields are cleared by hand so that the next update plays instead of waiting out the
        // two-second title.
        stage.showingTitle = false;
        stage.pauseStart = -1L;
        return stage;
    }

    private void place(int tileX, int tileY)
    {
        // Tile coordinates become pixels, so tile (28, 11) puts the avatar and camera at pixel
        // (448, 176).
        Game.place(stage, tileX * 16, tileY * 16);
    }

    @Test
    public void theAvatarWalksJumpsAndShootsByItself() throws Exception
    {
        stage = enter(switcher, 2);
        assertEquals("JUNGLE 2", stage.level.levelName);
        // Three frames let the avatar settle onto the ground; right (3) held for five frames must
        // then move it right and turn it that way.
        Game.frames(3);
        assertTrue(stage.avatar.onGround);
        int x = stage.avatar.bounds.x;
        switcher.keyPressed(3);
        Game.frames(5);
        assertTrue(stage.avatar.bounds.x > x);
        assertTrue(stage.avatar.facingRight);
        switcher.keyReleased(3);

        // A single press of fire (4) starts a jump at once, so velocityY is already negative, and
        // thirty frames bring it down again.
        Game.press(4);
        assertTrue(stage.avatar.velocityY < 0);
        Game.frames(30);
        assertTrue(stage.avatar.onGround);

        // No fire key is held during this real-time wait, yet the first bullet in the level's list
        // is a friendly shot moving right, the way the avatar faces.
        Game.run(400);
        Bullet shot = (Bullet) stage.level.bullets.elementAt(0);
        assertTrue(shot.friendly);
        assertTrue(shot.velocityX > 0);
    }

    @Test
    public void aimingUpShootsUpAndDownPlusFireDropsThroughALedge() throws Exception
    {
        stage = enter(switcher, 2);
        // From tile (28, 11) the avatar falls onto a ledge whose top is row 13, so its bottom edge
        // is at pixel 208.
        place(28, 11);
        Game.frames(5);
        assertEquals(13 * 16, stage.avatar.bounds.y + stage.avatar.bounds.height);
        switcher.keyPressed(0);
        // The bullet list is emptied after up (0) is pressed, so element 0 is a shot fired during
        // the wait, with no horizontal speed and an upward one.
        stage.level.bullets.removeAllElements();
        Game.run(300);
        Bullet shot = (Bullet) stage.level.bullets.elementAt(0);
        assertEquals(0, shot.velocityX);
        assertTrue(shot.velocityY < 0);
        switcher.keyReleased(0);

        // Fire with down held drops through the ledge to ground at row 17, pixel 272, instead of
        // jumping.
        switcher.keyPressed(1);
        switcher.keyPressed(4);
        Game.frames(20);
        assertEquals(17 * 16, stage.avatar.bounds.y + stage.avatar.bounds.height);

        // The lowest ground holds.
        switcher.keyPressed(4);
        // A second fire with down still held leaves the avatar on row 17, so that ground cannot be
        // dropped through.
        Game.frames(20);
        assertEquals(17 * 16, stage.avatar.bounds.y + stage.avatar.bounds.height);
    }

    @Test
    public void shootingACrateDropsAWeaponThatTheAvatarPicksUp() throws Exception
    {
        stage = enter(switcher, 2);
        // At tile (11, 15), 800 ms with down held is enough for container 0 to be destroyed,
        // leaving a type 4 pickup in slot 0.
        place(11, 15);
        switcher.keyPressed(1);
        Game.run(800);
        switcher.keyReleased(1);
        assertNull(stage.level.itemContainers[0]);
        Item item = stage.level.pickups[0];
        assertNotNull(item);
        assertEquals(4, item.getType());
        // Fifteen frames of walking right reach the pickup, which sets weapon 4 with a fire delay
        // of 500.
        switcher.keyPressed(3);
        Game.frames(15);
        assertEquals(4, switcher.saveGame.player.weapon);
        assertEquals(500, switcher.saveGame.player.fireDelay);
    }

    @Test
    public void weaponsCycleAndSwap()
    {
        stage = enter(switcher, 2);
        // Key 9 steps to the next weapon: 0 gives 1, and 10 wraps back to 0.
        Game.press(9);
        assertEquals(1, switcher.saveGame.player.weapon);
        switcher.saveGame.player.weapon = 10;
        Game.press(9);
        assertEquals(0, switcher.saveGame.player.weapon);
        switcher.saveGame.player.lastWeapon = 7;
        // Key 18 trades weapon and lastWeapon, 0 and 7 swapping places, and sets formFrame to 1.
        Game.press(18);
        assertEquals(7, switcher.saveGame.player.weapon);
        assertEquals(0, switcher.saveGame.player.lastWeapon);
        assertEquals(1, stage.formFrame);
    }

    @Test
    public void collectingTheHighestContainerWeaponTwiceStillShoots() throws Exception
    {
        // All sixteen levels are loaded only to find the highest weapon any item container holds.
        int highest = 0;
        for (int level = 1; level <= 16; level++)
        {
            stage = enter(switcher, level);
            for (int i = 0; i < stage.level.itemContainers.length; i++)
            {
                highest = Math.max(highest, stage.level.itemContainers[i].getContents());
            }
        }
        stage = enter(switcher, 2);
        // Twice the highest gives the next weapon; that weapon's own pickup then keeps it.
        for (int i = 0; i < 3; i++)
        {
            // Each pickup is set on the avatar so one frame collects it; the first two carry
            // highest, the third highest + 1.
            Item item = new Item((byte) 1, i < 2 ? highest : highest + 1, 235);
            item.bounds.x = stage.avatar.bounds.x;
            item.bounds.y = stage.avatar.bounds.y;
            stage.level.pickups[0] = item;
            Game.frames(1);
        }
        // After the weapon ends at highest + 1, the 600 ms run shoots with it, so an exception
        // thrown while firing that weapon fails the test.
        assertEquals(highest + 1, switcher.saveGame.player.weapon);
        Game.run(600);
    }

    @Test
    public void theAvatarStandsStillOnACrumblingPlatformAndJumpsOff()
    {
        stage = enter(switcher, 3);
        // Tile (62, 13) of level 3 is above a crumbling platform whose top is 4 pixels below row
        // 17's, at pixel 276; for three frames the avatar must stay on that line and on the
        // ground, and fire must still start a jump.
        place(62, 13);
        Game.frames(8);
        for (int i = 0; i < 3; i++)
        {
            Game.frames(1);
            assertEquals(17 * 16 + 4, stage.avatar.bounds.y + stage.avatar.bounds.height);
            assertTrue(stage.avatar.onGround);
        }
        Game.press(4);
        assertTrue(stage.avatar.velocityY < 0);
    }

    @Test
    public void aPitCostsALifeAndTheAvatarComesBackOnSafeGround() throws Exception
    {
        stage = enter(switcher, 2);
        // Three frames settle the avatar before lives are read; tile (21, 14) is over a pit, and
        // 400 ms lets the fall and the return happen.
        Game.frames(3);
        int lives = switcher.saveGame.player.lives;
        place(21, 14);
        Game.run(400);
        // One life is lost and the avatar is alive again; twenty frames later it stands on row 17
        // ground.
        assertEquals(lives - 1, switcher.saveGame.player.lives);
        assertFalse(stage.avatar.dead);
        Game.frames(20);
        assertTrue(stage.avatar.onGround);
        assertEquals(17 * 16, stage.avatar.bounds.y + stage.avatar.bounds.height);
    }

    @Test
    public void theExitCheckpointLoadsTheNextLevelAndSaves() throws Exception
    {
        stage = enter(switcher, 3);
        place(10, 15);
        Game.frames(2);
        // Two frames at tile (86, 15), after two at tile (10, 15), are enough to set
        // levelComplete.
        place(86, 15);
        Game.frames(2);
        assertTrue(stage.levelComplete);
        // 1200 ms of real time lets the next level load; its level index 3 sits with
        // saveGame.level 4, one less, as in the skip test where level 3 gives index 2.
        Game.run(1200);
        CharacterSelect next = (CharacterSelect) switcher.state;
        assertEquals(3, next.getLevelIndex());
        assertEquals(2, switcher.saveGame.maxDoor);
        // The save is read back from storage slot 0 into a new SaveGame to prove level 4 and
        // maxDoor 2 were written, not only held in memory.
        SaveGame stored = new SaveGame();
        stored.fromBytes(SaveStorage.load(0));
        assertEquals(4, stored.level);
        assertEquals(2, stored.maxDoor);
    }

    @Test
    public void losingTheLastLifeShowsYouDiedAndYesReplaysTheLevel() throws Exception
    {
        stage = enter(switcher, 2);
        switcher.saveGame.playerName = "ABC";
        switcher.saveGame.player.score = 700;
        // With lives at 0, the pit is visited twice with 400 ms each, after which the switcher
        // must show screen 4.
        switcher.saveGame.player.lives = 0;
        place(21, 14);
        Game.run(400);
        place(21, 14);
        Game.run(400);
        assertEquals(4, Game.screen().screenId);
        // Fire there stores the run's 700 in the first high-score entry, keeps the name and
        // replays the level with lives back at 6.
        Game.press(4);
        assertEquals(700, switcher.prefs.characters[0].score);
        assertTrue(switcher.state instanceof CharacterSelect);
        assertEquals("ABC", switcher.saveGame.playerName);
        assertEquals(6, switcher.saveGame.player.lives);
    }

    @Test
    public void theLeftSoftKeySkipsAhead()
    {
        stage = enter(switcher, 2);
        // The left soft key (5) moves saveGame.level from 2 to 3 and loads that level, whose index
        // is 2.
        Game.press(5);
        assertEquals(3, switcher.saveGame.level);
        assertEquals(2, ((CharacterSelect) switcher.state).getLevelIndex());
    }
}
