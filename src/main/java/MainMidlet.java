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
        else
        {
            // Back from a pause: the canvas is shown again.
            canvas.showNotify();
        }
    }

    /**
     * A paused MIDlet's canvas is hidden. Not every host tells the canvas so
     * (MicroEmulator pauses the MIDlet when its window is minimised), so the
     * MIDlet does.
     */
    protected void pauseApp()
    {
        if (canvas != null)
        {
            canvas.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional)
    {
        if (canvas != null)
        {
            canvas.shutdown();
        }
    }
}
