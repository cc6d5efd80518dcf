import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The game starts as the phone starts it and reaches the main menu.
 */
public class StartTest
{
    private static Object waitForState(long millis) throws Exception
    {
        Thread.sleep(millis);
        return ((GameSwitcher) MainCanvas.instance.currentState).state;
    }

    @Test
    public void startsAndReachesTheMainMenu() throws Exception
    {
        Emu.start(MainMidlet.class);
        assertEquals("SHOOTER", MainCanvas.appName);
        assertEquals("1.0", MainCanvas.version);

        // The intro runs two seconds, then fire skips the prologue and the splash.
        MenuScreen screen = (MenuScreen) waitForState(2600);
        assertEquals(8, screen.screenId);
        Emu.key(-5);
        screen = (MenuScreen) waitForState(300);
        assertEquals(10, screen.screenId);
        Emu.key(-5);
        screen = (MenuScreen) waitForState(300);
        assertEquals(0, screen.screenId);
        assertTrue(MainCanvas.loaded);
    }

    @Test
    public void theGameGoesOnAfterItWasHidden() throws Exception
    {
        MainMidlet midlet = (MainMidlet) Emu.start(MainMidlet.class);
        MenuScreen screen = (MenuScreen) waitForState(300);
        assertEquals(7, screen.screenId);
        // The host pauses the MIDlet, as MicroEmulator does when its window is minimised.
        midlet.pauseApp();
        Thread.sleep(1500);
        midlet.startApp();
        screen = (MenuScreen) waitForState(1200);
        assertEquals(8, screen.screenId);
    }
}
