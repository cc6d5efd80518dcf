import javax.microedition.lcdui.Graphics;

/**
 * DESCRIPTION: This interface class defines a frame of the game's
 * rendering and input actions. It allows it to be systematically
 * called by the game loop.
 */
public interface GameState
{
    // Called before each frame render
    void update();
    void render(Graphics g);

    // Called when the game is paused by the system.
    void onHide();
    void onShow();

    /**
     * GameSwitcher always returns true, and MainCanvas ignores the result.
     */
    boolean keyPressed(int k);
    boolean keyReleased(int k);
    
    void setHost(GameHost _host);
    
    /**
     * Called before the state is replaced or on abort.
     */
    void dispose();
}
