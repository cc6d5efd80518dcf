/*
 * Pauses a level 2 stage and checks what its substate holds, read through Game.substate: a
 * Transition while the pause screen shows, a MenuScreen for help, options or the quit prompt, and
 * null during play. ResourceManager's timer 1 and music state are read before and after to show
 * that paused or hidden time is not counted and that the level's track, 147, plays again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The pause screen of a level, hiding and showing the game, and the sound state.
 */
public class PauseTest
{
    private GameSwitcher switcher;
    private CharacterSelect stage;

    @Before
    public void setUp() throws Exception
    {
        switcher = Game.start();
        // Every test starts in level 2; one of them enters level 16 over it.
        stage = LevelTest.enter(switcher, 2);
    }

    private Object substate() throws Exception
    {
        return Game.substate(stage);
    }

    @Test
    public void theBackKeyPausesAndContinueResumesWithoutLostTime() throws Exception
    {
        // After 100 ms of play, back shows the pause screen and for 300 ms neither timer 1 nor the
        // avatar's height moves; fire continues, and timer 1 has advanced less than 100 ms, so the
        // paused time is not counted.
        Game.run(100);
        Game.press(7);
        assertTrue(substate() instanceof Transition);
        assertEquals("CONTINUE", Game.canvas.rightText);
        long paused = ResourceManager.getTimer(1);
        int y = stage.avatar.bounds.y;
        Game.run(300);
        assertEquals(paused, ResourceManager.getTimer(1));
        assertEquals(y, stage.avatar.bounds.y);
        Game.press(4);
        assertEquals(null, substate());
        assertEquals("PAUSE", Game.canvas.rightText);
        assertTrue(ResourceManager.getTimer(1) - paused < 100);
    }

    @Test
    public void helpAndOptionsReturnToThePauseScreen() throws Exception
    {
        // Down then fire opens help as screen 1; back from it, and later from options as screen 3,
        // returns to the pause screen rather than the main menu.
        Game.press(7);
        Game.press(1);
        Game.press(4);
        assertEquals(1, ((MenuScreen) substate()).screenId);
        Game.press(7);
        assertTrue(substate() instanceof Transition);

        Game.press(1);
        Game.press(1);
        Game.press(4);
        assertEquals(3, ((MenuScreen) substate()).screenId);
        // Sound is forced to mode 0 so that right gives 1, which must start the level's track at
        // once.
        ResourceManager.setSoundMode(0);
        Game.press(3);
        assertEquals(1, ResourceManager.getSoundMode());
        assertEquals(147, ResourceManager.getMusicTrack());
        assertTrue(ResourceManager.isMusicPlaying());
        Game.press(7);
        assertTrue(substate() instanceof Transition);
    }

    @Test
    public void continueOnTheLastLevelKeepsPlaying() throws Exception
    {
        // On level 16, continue must keep the same stage and resume play.
        stage = LevelTest.enter(switcher, 16);
        Game.press(7);
        Game.press(4);
        assertEquals(stage, switcher.state);
        assertEquals(null, substate());
    }

    @Test
    public void theLevelsMusicPlaysAgainAfterHelpAndContinue() throws Exception
    {
        ResourceManager.setSoundMode(1);
        // Help stops the music; after back and continue, track 147 plays again.
        ResourceManager.playSound(147, -1, false);
        Game.press(7);
        Game.press(1);
        Game.press(4);
        assertFalse(ResourceManager.isMusicPlaying());
        Game.press(7);
        Game.press(4);
        assertEquals(null, substate());
        assertEquals(147, ResourceManager.getMusicTrack());
        assertTrue(ResourceManager.isMusicPlaying());
    }

    @Test
    public void quitAsksFirstNoGoesBackYesLeavesForTheSplash() throws Exception
    {
        // Up then fire opens the quit prompt; left then fire answers no, and up, fire and fire
        // again answer yes, leading to screen 10.
        Game.press(7);
        Game.press(0);
        Game.press(4);
        MenuScreen prompt = (MenuScreen) substate();
        assertEquals(16, prompt.screenId);
        Game.press(2);
        Game.press(4);
        assertTrue(substate() instanceof Transition);
        Game.press(0);
        Game.press(4);
        Game.press(4);
        assertEquals(10, Game.screen().screenId);
    }

    @Test
    public void hidingTheGameStopsTimeAndMusicAndShowingComesBackPaused() throws Exception
    {
        // The track plays for 300 ms before hideNotify stops it; the 200 ms hidden are not counted
        // by timer 1, and showNotify brings the level back on the pause screen with the track
        // resumed.
        ResourceManager.playSound(147, -1, false);
        Thread.sleep(300);
        Game.canvas.hideNotify();
        assertFalse(ResourceManager.isMusicPlaying());
        long hidden = ResourceManager.getTimer(1);
        Thread.sleep(200);
        Game.canvas.showNotify();
        assertTrue(substate() instanceof Transition);
        assertTrue(ResourceManager.getTimer(1) - hidden < 100);
        assertEquals(147, ResourceManager.getMusicTrack());
        assertTrue(ResourceManager.isMusicPlaying());
        // The track goes on from where it was hidden.
        assertTrue(ResourceManager.getMusicPosition() >= 300);
    }
}
