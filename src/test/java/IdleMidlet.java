import javax.microedition.midlet.MIDlet;

/**
 * Test helper: a MIDlet that does nothing, so that the tests can build the
 * game's canvas themselves and run its frames one by one.
 */
public class IdleMidlet extends MIDlet
{
    protected void startApp()
    {
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
