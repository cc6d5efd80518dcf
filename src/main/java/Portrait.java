import javax.microedition.lcdui.Graphics;

/**
 * DESCRIPTION: A picture drawn from one sprite, such as a character
 * portrait on the character select screen.
 */
public final class Portrait
{
    private Sprite sprite;

    public Portrait()
    {
    }

    public final void setId(int spriteId)
    {
        this.sprite = ResourceManager.getSprite(spriteId);
    }

    // The size of a frame, at 0, 0
    public final Rect frame(int i)
    {
        return new Rect(0, 0, this.sprite.width(), this.sprite.height());
    }

    /**
     * Draws a frame with its top-left corner at x, y when topLeft is set,
     * and centred on x, y otherwise.
     */
    public final void draw(Graphics g, int frame, int x, int y, boolean topLeft)
    {
        int anchor = topLeft ? Graphics.LEFT | Graphics.TOP : Graphics.HCENTER | Graphics.VCENTER;
        this.sprite.draw(g, x, y, frame, anchor);
    }
}
