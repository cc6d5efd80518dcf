import javax.microedition.lcdui.Graphics;

/**
 * DESCRIPTION: A numbered sprite with its frames. The art is a blank
 * placeholder: every frame is drawn as a plain flat box of the sprite's
 * size in the sprite's colour.
 */
public final class Sprite
{
    private final int width;
    private final int height;
    private final int frames;
    private final int color;

    public Sprite(int _width, int _height, int _frames, int _color)
    {
        width = _width;
        height = _height;
        frames = _frames;
        color = _color;
    }

    public final int width()
    {
        return width;
    }

    public final int height()
    {
        return height;
    }

    public final int frameCount()
    {
        return frames;
    }

    /**
     * Draws a frame at (x, y) placed by a Graphics anchor (LEFT, HCENTER or
     * RIGHT with TOP, VCENTER or BOTTOM).
     */
    public final void draw(Graphics g, int x, int y, int frame, int anchor)
    {
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= width / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= width;
        }

        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= height / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= height;
        }

        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * Draws a frame flipped left to right. A flat box looks the same either way.
     */
    public final void drawFrameMirrored(Graphics g, int x, int y, int frame, int anchor)
    {
        draw(g, x, y, frame, anchor);
    }
}
