import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * DESCRIPTION: The MIDlet the phone starts. It shows the main canvas,
 * which runs the game and ends the MIDlet when the player quits.
 */
public final class MainMidlet extends MIDlet
{
    private MainCanvas canvas = null;

    protected void startApp()
    {
        // startApp is called again after a pause; the canvas is built once.
        if (canvas == null)
        {
            canvas = new MainCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start(this);
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        if (canvas != null)
        {
            canvas.shutdown();
        }
    }
}
