import javax.microedition.lcdui.Graphics;

/**
 * DESCRIPTION: The switcher's first state. It reads the saved preferences
 * and game back, sets the sound mode, and moves on to the intro on its
 * first update.
 */
final class TitleState implements GameState
{
    private GameSwitcher switcher;

    public TitleState(GameSwitcher _switcher)
    {
        switcher = _switcher;

        try
        {
            switcher.prefs.fromBytes(SaveStorage.load(1));
        }
        catch (Exception e)
        {
            System.out.println("No saved preferences: " + e);
        }

        try
        {
            switcher.saveGame.fromBytes(SaveStorage.load(0));
        }
        catch (Exception e)
        {
            System.out.println("No saved game: " + e);
        }

        // prefs.version holds the sound mode chosen in the options.
        ResourceManager.setSoundMode(switcher.prefs.version);
    }

    public final void update()
    {
        switcher.changeState("gs_Intro");
    }

    public final void render(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, ResourceManager.getScreenWidth(), ResourceManager.getScreenHeight());
    }

    public final void onHide()
    {
    }

    public final void onShow()
    {
    }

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
        switcher = (GameSwitcher) _host;
    }

    public final void dispose()
    {
    }
}
