/*
 * Checks enemies, bosses and scripted sequences by driving the running game through the Game
 * helpers and LevelTest.enter, then reading the stage's enemy slots, bullets, avatar, substate and
 * the saved player. setUp gives each test a new switcher, and each test sets stage before it calls
 * place, substate or firstEnemy, which all work on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Enemies, bosses and scripted sequences, in levels built as the game builds them.
 */
public class EnemyTest
{
    private GameSwitcher switcher;
    private CharacterSelect stage;

    @Before
    public void setUp() throws Exception
    {
        switcher = Game.start();
    }

    private void place(int x, int y)
    {
        Game.place(stage, x, y);
    }

    private Object substate() throws Exception
    {
        return Game.substate(stage);
    }

    /**
     * Scans the enemy slots in index order and returns the first one in use, or null while every
     * slot is empty.
     */
    private Enemy firstEnemy()
    {
        for (int i = 0; i < stage.level.enemies.length; i++)
        {
            if (stage.level.enemies[i] != null)
            {
                return stage.level.enemies[i];
            }
        }
        return null;
    }

    @Test
    public void aSpawnerSendsAnEnemyThatShotsKillForItsReward() throws Exception
    {
        stage = LevelTest.enter(switcher, 2);
        Spawner spawner = stage.level.enemySpawners[0];
        // Puts the spawner's next spawn time one interval below zero; the loop below then waits at
        // most 200 frames for an enemy to show up in any slot.
        spawner.nextSpawn = -spawner.interval;
        for (int i = 0; i < 200 && firstEnemy() == null; i++)
        {
            Game.frames(1);
        }
        Enemy enemy = firstEnemy();
        assertNotNull(enemy);
        // The runner walks towards the side it faces.
        int x = enemy.box.x;
        Game.frames(3);
        assertTrue(enemy.box.x != x);

        // Put it in the way of the avatar's shots.
        enemy.box.x = stage.avatar.bounds.x + 40;
        enemy.box.y = stage.avatar.bounds.y;
        enemy.velocityX = 0;
        long score = switcher.saveGame.player.score;
        for (int i = 0; i < 100 && !enemy.isFinished(); i++)
        {
            enemy.box.x = stage.avatar.bounds.x + 40;
            Game.run(30);
        }
        // Killing this enemy adds exactly 25 to the score.
        assertEquals(score + 25, switcher.saveGame.player.score);
        // Once it is finished and some more time has passed, the enemy is gone from every slot.
        Game.run(800);
        for (int i = 0; i < stage.level.enemies.length; i++)
        {
            assertTrue(stage.level.enemies[i] != enemy);
        }
    }

    @Test
    public void enemyShotsAndBodiesHurtTheAvatarOnceItStopsBlinking() throws Exception
    {
        stage = LevelTest.enter(switcher, 2);
        Game.frames(2);
        Rect box = stage.avatar.getHitbox();
        int lives = switcher.saveGame.player.lives;
        // The bullet starts on the avatar's hitbox, yet a frame later the avatar is still alive;
        // the life is only lost within the next 2300.
        stage.addSprite(new Bullet(box.x, box.y, 20, true, 0, 0, false, false, true, 5000, false, 0, 76, (byte) 0, false, 12, stage, 0, false, false));
        Game.frames(1);
        assertFalse(stage.avatar.dead);
        Game.run(2300);
        assertEquals(lives - 1, switcher.saveGame.player.lives);

        Game.run(2100);
        // Old bullets are cleared so that only the body of the enemy spawned on the avatar can
        // cost the second life.
        stage.level.bullets.removeAllElements();
        assertTrue(stage.spawnEnemy(15, stage.avatar.bounds.x, stage.avatar.bounds.y, stage.level.getCamera(), (byte) 0, (byte) 0, true, false, true));
        Enemy enemy = firstEnemy();
        enemy.box.x = stage.avatar.bounds.x;
        enemy.box.y = stage.avatar.bounds.y;
        Game.run(200);
        assertEquals(lives - 2, switcher.saveGame.player.lives);
    }

    @Test
    public void enemiesTakeNoDamageWhileBlinkingAndTheTwoFormSoldierFallsTwice() throws Exception
    {
        stage = LevelTest.enter(switcher, 2);
        Enemy enemy = new Enemy(16, 100, 100, true, true, stage.avatar, stage, (byte) 8, (byte) 0, 0, false, false);
        // Two hits of 5 in a row leave this enemy short of its final phase.
        enemy.takeDamage(5);
        enemy.takeDamage(5);
        assertFalse(enemy.isPhaseFinal());
        Thread.sleep(20);
        Game.run(10);

        Enemy twoForm = new Enemy(25, 100, 100, true, true, stage.avatar, stage, (byte) 10, (byte) 0, 0, false, false);
        long score = switcher.saveGame.player.score;
        // The first hit sends the two-form soldier to its final phase but scores nothing yet.
        twoForm.takeDamage(5);
        assertTrue(twoForm.isPhaseFinal());
        assertEquals(score, switcher.saveGame.player.score);
        // Clearing the blink and setting the last action 3000 ms before timer 1 lets the next two
        // updates bring it back in its second form.
        twoForm.blinkStart = -1L;
        twoForm.lastActionTime = ResourceManager.getTimer(1) - 3000L;
        twoForm.update();
        twoForm.update();
        assertFalse(twoForm.isPhaseFinal());
        twoForm.takeDamage(5);
        assertTrue(twoForm.isPhaseFinal());
        // Only the second fall adds its 400 points.
        assertEquals(score + 400, switcher.saveGame.player.score);
    }

    @Test
    public void aShotWithOneHitLeftHitsOneOfTwoEnemiesAndLeavesTheOtherShots() throws Exception
    {
        stage = LevelTest.enter(switcher, 2);
        Game.frames(2);
        stage.level.bullets.removeAllElements();
        Rect view = stage.level.getCamera();
        // This bullet sits at the camera's top left, away from both enemies, and must still be
        // there after the frame.
        Bullet other = new Bullet(view.x + 8, view.y + 8, 20, true, 0, 0, false, false, true, 5000, false, 0, 76, (byte) 0, false, 1, stage, 0, true, false);
        stage.addSprite(other);
        int x = stage.avatar.bounds.x + 60;
        int y = stage.avatar.bounds.y;
        Enemy[] enemies = new Enemy[2];
        for (int i = 0; i < 2; i++)
        {
            // Two like enemies at the same spot, written straight into slots 0 and 1, so both lie
            // under the shot.
            enemies[i] = new Enemy(16, x, y, true, true, stage.avatar, stage, (byte) 8, (byte) 0, 0, false, false);
            stage.level.enemies[i] = enemies[i];
        }
        Rect hit = enemies[0].getHitbox();
        Bullet shot = new Bullet(hit.x + hit.width / 2, hit.y + hit.height / 2, 20, true, 0, 0, false, true, true, 5000, false, 0, 76, (byte) 0, false, 1, stage, 0, true, false);
        stage.addSprite(shot);
        int health = enemies[1].health;
        Game.frames(1);
        // After one frame the shot is gone, only enemy 0 lost health and enemy 1 still has all of
        // its own.
        assertFalse(stage.level.bullets.contains(shot));
        assertTrue(stage.level.bullets.contains(other));
        assertTrue(enemies[0].health < health);
        assertEquals(health, enemies[1].health);
    }

    @Test
    public void aCameraBoundWalkerKeepsItsHeightWhileItLooksForPlatforms() throws Exception
    {
        stage = LevelTest.enter(switcher, 3);
        // On a sprite taller than a unit
        Enemy walker = new Enemy(16, stage.avatar.bounds.x + 40, stage.avatar.bounds.y, true, true, stage.avatar, stage, (byte) 14, (byte) 0, 0, true, false);
        stage.level.enemies[0] = walker;
        int height = walker.box.height;
        Game.frames(3);
        assertEquals(height, walker.box.height);
    }

    @Test
    public void noMoreThanSixEnemiesOnScreen()
    {
        stage = LevelTest.enter(switcher, 2);
        Rect view = stage.level.getCamera();
        // Six enemies 20 pixels apart fill the screen; a seventh is refused when the last flag is
        // false and taken when it is true.
        for (int i = 0; i < 6; i++)
        {
            assertTrue(stage.spawnEnemy(15, view.x + 20 * i, view.y + 40, view, (byte) 0, (byte) 0, true, false, false));
        }
        assertFalse(stage.spawnEnemy(15, view.x, view.y + 40, view, (byte) 0, (byte) 0, true, false, false));
        assertTrue(stage.spawnEnemy(15, view.x, view.y + 40, view, (byte) 0, (byte) 0, true, false, true));
    }

    // Walks into the boss area, lets the boss come in and destroys both its parts
    private void defeatBoss(int level) throws Exception
    {
        stage = LevelTest.enter(switcher, level);
        Rect area = stage.level.bossTrigger.area;
        // Stands the avatar 8 * 16 = 128 pixels inside the right and bottom edges of the boss
        // area, then keeps it at that x while the boss comes in.
        int x = area.x + area.width - 8 * 16;
        place(x, area.y + area.height - 8 * 16);
        // Stops once the boss exists and is active, or after 100 rounds; the assert below fails in
        // the latter case.
        for (int i = 0; i < 100 && (stage.bossRef == null || !stage.bossRef.isActive()); i++)
        {
            Game.run(40);
            place(x, stage.avatar.bounds.y);
        }
        assertTrue(stage.bossRef.isActive());
        // Damage of 999 to part 0 and part 1 destroys both.
        stage.bossRef.damage(999, 0);
        stage.bossRef.damage(999, 1);
        assertTrue(stage.bossRef.isDefeated());
        Game.frames(2);
    }

    @Test
    public void beatingTheFirstBossLeadsToLevelSeven() throws Exception
    {
        defeatBoss(6);
        // The level is complete at once; after 1100 the switcher holds level index 6 and the
        // furthest stage reached is 3.
        assertTrue(stage.levelComplete);
        Game.run(1100);
        assertEquals(6, ((CharacterSelect) switcher.state).getLevelIndex());
        assertEquals(3, switcher.saveGame.maxDoor);
    }

    @Test
    public void beatingTheJungleBossPlaysSequenceEightThenLevelThree() throws Exception
    {
        defeatBoss(2);
        // The jungle boss leaves a sequence playing as the level's substate, and after 4500 level
        // index 2 is loaded.
        assertTrue(substate() instanceof Overlay);
        Game.run(4500);
        assertEquals(2, ((CharacterSelect) switcher.state).getLevelIndex());
    }

    @Test
    public void beatingTheLastBossPlaysSequenceThreeThenTheEpilogue() throws Exception
    {
        defeatBoss(16);
        assertTrue(substate() instanceof Overlay);
        // Waits at most 300 rounds of 50 for the switcher to leave this stage; screen 9 must then
        // be shown.
        for (int i = 0; i < 300 && switcher.state == stage; i++)
        {
            Game.run(50);
        }
        assertEquals(9, Game.screen().screenId);
    }

    @Test
    public void levelOneOpensWithTheLiftAndHandsBackToPlay() throws Exception
    {
        // Level 1 from checkpoint 1 starts with its lift sequence as the substate.
        switcher.saveGame.level = 1;
        switcher.saveGame.checkpoint = 1;
        switcher.changeState("level");
        stage = (CharacterSelect) switcher.state;
        assertTrue(substate() instanceof Overlay);
        int startY = stage.avatar.bounds.y;
        Game.run(500);
        // A smaller y means the lift has carried the avatar up.
        assertTrue(stage.avatar.bounds.y < startY);

        // Pausing stops the sequence, and continuing goes back to it.
        Game.press(7);
        assertTrue(substate() instanceof Transition);
        int pausedY = stage.avatar.bounds.y;
        Game.run(300);
        Game.press(7);
        assertTrue(substate() instanceof Overlay);
        Game.frames(1);
        // A frame later the avatar is within 16 pixels of where it was paused, so the 300 spent
        // paused did not move the sequence on.
        assertTrue(Math.abs(stage.avatar.bounds.y - pausedY) < 16);
        for (int i = 0; i < 100 && substate() != null; i++)
        {
            Game.run(50);
        }
        assertNull(substate());
        // When the sequence ends the avatar is back at its starting y and the level is not
        // complete.
        assertEquals(startY, stage.avatar.bounds.y);
        assertFalse(stage.levelComplete);
    }

    @Test
    public void aSequenceTriggerPlaysItsSequenceThenTheNextLevel() throws Exception
    {
        stage = LevelTest.enter(switcher, 4);
        // In level 4 the boss trigger area starts a sequence; the avatar is placed 32 pixels
        // inside its left and bottom edges and the camera centred near it.
        Rect area = stage.level.bossTrigger.area;
        place(area.x + 32, area.y + area.height - 32);
        stage.level.centerCamera(area.x + 32, area.y);
        Game.run(2600);
        Game.frames(1);
        assertTrue(stage.levelComplete);
        assertTrue(substate() instanceof Overlay);
        // After the sequence the switcher holds level index 4.
        Game.run(5500);
        assertEquals(4, ((CharacterSelect) switcher.state).getLevelIndex());
    }
}
