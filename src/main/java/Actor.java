import javax.microedition.lcdui.Graphics;

/**
 * DESCRIPTION: What the level calls on every entity it draws or updates.
 */
public interface Actor
{
    void paint(Graphics g, int camX, int camY);

    Rect getHitbox();
}
