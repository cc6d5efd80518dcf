/*
 * Walks the menu screens through the switcher's changeState and keys, reading private fields such
 * as cursor, textY, lines and scroll by reflection to check what each screen holds. Screens are
 * told apart by screenId, and the tests tie ids to state names, so gs_InputName opens 13 and
 * gs_QuitConfirm opens 16. Each test starts a new game from Game.start, whose first update shows
 * screen 7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * The menu screens, reached and used through GameSwitcher as the game joins them.
 */
public class MenuTest
{
    private GameSwitcher switcher;

    @Before
    public void setUp() throws Exception
    {
        switcher = Game.start();
    }

    /**
     * Only fields declared on the object's own class are found, not inherited ones; a wrong name
     * makes getDeclaredField throw NoSuchFieldException, failing the test.
     */
    private static Object field(Object target, String name) throws Exception
    {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private void toMenu()
    {
        // The main menu is reached directly, the same screen 0 that the intro chain ends on.
        switcher.changeState("gs_Menu");
    }

    @Test
    public void introPrologueAndSplashEndByThemselvesAndFireSkips() throws Exception
    {
        // Screen 7 gives way to 8 after 2.2 s of real time, and fire then skips 8 to 10 and 10 to
        // 0.
        assertEquals(7, Game.screen().screenId);
        Game.run(2200);
        assertEquals(8, Game.screen().screenId);
        // The prologue scrolls up a pixel a frame.
        int y = ((Integer) field(Game.screen(), "textY")).intValue();
        Game.frames(3);
        assertEquals(y - 3, ((Integer) field(Game.screen(), "textY")).intValue());
        Game.press(4);
        assertEquals(10, Game.screen().screenId);
        Game.press(4);
        assertEquals(0, Game.screen().screenId);
    }

    @Test
    public void backOnTheIntroExitsTheGame() throws Exception
    {
        // Back (7) on the first screen ends the game, so the canvas reports finished.
        Game.press(7);
        assertTrue(Game.canvas.finished);
    }

    @Test
    public void mainMenuCursorWrapsBothWaysAndOpensItems() throws Exception
    {
        toMenu();
        // Seven strings under id 174 make seven items, so up from cursor 0 wraps to 6 and down
        // from 6 back to 0.
        assertEquals(7, ResourceManager.strings(174).length);
        Game.press(0);
        assertEquals(6, ((Integer) field(Game.screen(), "cursor")).intValue());
        Game.press(1);
        assertEquals(0, ((Integer) field(Game.screen(), "cursor")).intValue());
        // ids and screens run in menu order; each pass goes back to the menu, steps down item
        // times from cursor 0 and presses fire, and the state name is the assert message so a
        // failure names the item.
        String[] ids = { "gs_InputName", "gs_Options", "gs_Help", "gs_About", "gs_Credits", "gs_Highscores", "gs_QuitConfirm" };
        int[] screens = { 13, 3, 1, 2, 15, 12, 16 };
        for (int item = 0; item < ids.length; item++)
        {
            toMenu();
            for (int i = 0; i < item; i++)
            {
                Game.press(1);
            }
            Game.press(4);
            assertEquals(ids[item], screens[item], Game.screen().screenId);
        }
    }

    @Test
    public void cheatSequenceOfReleasesGivesThirtyLives()
    {
        toMenu();
        // Only releases are sent: up, up, down, down, left, right, left, right, then keys 12, 14
        // and 10 must set lives to 30.
        int[] cheat = { 0, 0, 1, 1, 2, 3, 2, 3, 12, 14, 10 };
        for (int i = 0; i < cheat.length; i++)
        {
            switcher.keyReleased(cheat[i]);
        }
        assertEquals(30, switcher.saveGame.player.lives);
    }

    @Test
    public void newGameTakesInitialsCharacterAndStage() throws Exception
    {
        toMenu();
        Game.press(4);
        assertEquals(13, Game.screen().screenId);
        Game.press(0);      // A -> B
        Game.press(3);      // a second letter
        // While a second letter exists the left soft label reads CLEAR; once back removes it the
        // label returns to BACK.
        assertEquals("CLEAR", Game.canvas.leftText);
        Game.press(7);      // removes it again
        assertEquals("BACK", Game.canvas.leftText);
        Game.press(3);
        Game.press(3);
        Game.press(1);      // A -> Z
        Game.press(4);
        // B from the first letter, A left alone and Z from the third give BAZ.
        assertEquals("BAZ", switcher.saveGame.playerName);
        assertEquals(14, Game.screen().screenId);
        // On screen 14, right then fire picks character 1 and leads on to screen 6.
        Game.press(3);
        Game.press(4);
        assertEquals(1, switcher.saveGame.character);
        assertEquals(6, Game.screen().screenId);
    }

    @Test
    public void stageSelectOffersStagesUpToTheHighestReachedAndWraps() throws Exception
    {
        // With maxDoor 2, three stages are offered as textY 0 to 2: left from 0 wraps to 2 and
        // right from 2 back to 0.
        switcher.saveGame.maxDoor = 2;
        switcher.changeState("gs_LevelSelect");
        Game.press(2);
        assertEquals(2, ((Integer) field(Game.screen(), "textY")).intValue());
        Game.press(3);
        assertEquals(0, ((Integer) field(Game.screen(), "textY")).intValue());
        Game.press(2);
        // Choosing index 2 sets saveGame.level to 4 and starts that level.
        Game.press(4);
        assertEquals(4, switcher.saveGame.level);
        assertTrue(switcher.state instanceof CharacterSelect);
    }

    @Test
    public void optionsCycleTheSoundModeAndKeepItAfterARestart() throws Exception
    {
        switcher.changeState("gs_Options");
        // The mode starts at 1; right steps 1, 2, 0 and left from 0 wraps back to 2.
        assertEquals(1, ResourceManager.getSoundMode());
        Game.press(3);
        assertEquals(2, ResourceManager.getSoundMode());
        Game.press(3);
        assertEquals(0, ResourceManager.getSoundMode());
        Game.press(2);
        assertEquals(2, ResourceManager.getSoundMode());

        // A new switcher reads the mode back from slot 1.
        ResourceManager.setSoundMode(1);
        // Setting mode 1 in memory first shows that the new switcher's first update restores the
        // stored 2 rather than keeping the current value.
        Game.canvas.changeState("Switcher");
        ((GameSwitcher) Game.canvas.currentState).update();
        assertEquals(2, ResourceManager.getSoundMode());
    }

    @Test
    public void textScreensShowTheirTextsAndScroll() throws Exception
    {
        // Game.start runs an idle MIDlet, so the name and version are set here; About puts them on
        // its first two lines, the second with a VERSION prefix.
        MainCanvas.appName = "SHOOTER";
        MainCanvas.version = "1.0";
        switcher.changeState("gs_About");
        Menu about = (Menu) field(Game.screen(), "menu");
        String[] lines = (String[]) field(about, "lines");
        assertEquals("SHOOTER", lines[0]);
        assertEquals("VERSION 1.0", lines[1]);

        switcher.changeState("gs_Help");
        Menu help = (Menu) field(Game.screen(), "menu");
        assertTrue(((String[]) field(help, "lines")).length > 5);
        // Help scrolls a line a press; two ups from 1 leave scroll at 0, not below it, and back
        // returns to screen 0.
        Game.press(1);
        assertEquals(1, ((Integer) field(help, "scroll")).intValue());
        Game.press(0);
        Game.press(0);
        assertEquals(0, ((Integer) field(help, "scroll")).intValue());
        Game.press(7);
        assertEquals(0, Game.screen().screenId);
    }

    @Test
    public void highScoresMergeTheCurrentRun() throws Exception
    {
        // The run's 12345 beats the stored 5000, so ME comes first with the score shortened to
        // 12K, and TOP lands on lines[2], not lines[1].
        switcher.prefs.characters[0].score = 5000;
        switcher.prefs.characters[0].name = "TOP";
        switcher.saveGame.player.score = 12345;
        switcher.saveGame.playerName = "ME";
        switcher.changeState("gs_Highscores");
        Menu table = (Menu) field(Game.screen(), "titleMenu");
        String[] lines = (String[]) field(table, "lines");
        assertEquals("1. ME    12K", lines[0]);
        assertEquals("2. TOP  5000", lines[2]);
    }

    @Test
    public void exitPromptTogglesAndNoReturnsYesExits() throws Exception
    {
        toMenu();
        // Back on the main menu opens the prompt; left then fire answers no and keeps the game
        // running, while back then fire at once ends it, so the prompt opens on yes.
        Game.press(7);
        assertEquals(16, Game.screen().screenId);
        Game.press(2);
        Game.press(4);
        assertEquals(0, Game.screen().screenId);
        assertFalse(Game.canvas.finished);
        Game.press(7);
        Game.press(4);
        assertTrue(Game.canvas.finished);
    }
}
