import javax.microedition.lcdui.Graphics;

/**
 * DESCRIPTION: A numbered game font, drawn with the device font in the
 * font's own colour.
 */
public final class Font
{
    private final javax.microedition.lcdui.Font font;
    private final int color;

    public Font(int _size, int _color)
    {
        font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_MONOSPACE, javax.microedition.lcdui.Font.STYLE_BOLD, _size);
        color = _color;
    }

    public final int lineHeight()
    {
        return font.getHeight();
    }

    public final int charWidth()
    {
        return font.charWidth('W');
    }

    public final int stringWidth(String s)
    {
        return font.stringWidth(s);
    }

    /**
     * Draws one line of text placed by a Graphics anchor. VCENTER, which the
     * device font does not take, centres the line on y.
     */
    public final void drawText(Graphics g, String s, int x, int y, int anchor)
    {
        if ((anchor & Graphics.VCENTER) != 0)
        {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            y -= lineHeight() / 2;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0)
        {
            anchor |= Graphics.LEFT;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
        {
            anchor |= Graphics.TOP;
        }
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}
