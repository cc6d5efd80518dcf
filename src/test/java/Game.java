import javax.microedition.midlet.MIDlet;

/**
 * Test helper: the game's canvas and switcher, built as MainMidlet builds
 * them but without the game thread, so that a test runs frames and keys
 * itself. Key indices are MainCanvas's: 0 up, 1 down, 2 left, 3 right,
 * 4 fire, 5 left soft key, 7 back.
 */
final class Game
{
    static MIDlet midlet;
    static MainCanvas canvas;
    static GameSwitcher switcher;

    // A new game on an empty phone, after its first update (the intro)
    static GameSwitcher start() throws Exception
    {
        midlet = Emu.start(IdleMidlet.class);
        canvas = new MainCanvas();
        MainCanvas.midlet = new MainMidlet();
        canvas.changeState("Switcher");
        switcher = (GameSwitcher) canvas.currentState;
        switcher.update();
        return switcher;
    }

    static GameState state()
    {
        return switcher.state;
    }

    static MenuScreen screen()
    {
        return (MenuScreen) switcher.state;
    }

    static void press(int key)
    {
        switcher.keyPressed(key);
        switcher.keyReleased(key);
    }

    static void frames(int count)
    {
        for (int i = 0; i < count; i++)
        {
            switcher.update();
        }
    }

    // Puts the avatar at a point of the level, with the camera on it
    static void place(CharacterSelect stage, int x, int y)
    {
        stage.avatar.setPosition(x, y);
        stage.cameraPos[0] = x;
        stage.cameraPos[1] = y;
        stage.level.centerCamera(x, y);
    }

    // What a level shows instead of play: the pause screen, a menu or a sequence
    static Object substate(CharacterSelect stage) throws Exception
    {
        java.lang.reflect.Field f = CharacterSelect.class.getDeclaredField("substate");
        f.setAccessible(true);
        return f.get(stage);
    }

    // Runs frames for a while of real time, since the game's clocks are real
    static void run(long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
        {
            switcher.update();
            Thread.sleep(20);
        }
    }
}
