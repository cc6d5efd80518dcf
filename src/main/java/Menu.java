import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * DESCRIPTION: A block of text word-wrapped into lines. Built with a box it
 * is a scrolling text panel drawn inside the box (help, about, credits);
 * built with a width it is a free text block drawn at any place (scrolling
 * story texts, high scores, prompts). Line breaks in the text (\n) start a
 * new line.
 */
public final class Menu
{
    private static final int MARGIN = 4; // Space kept free inside the box on each side

    public int height; // Height of all the lines in pixels

    private Font font;
    private int wrapWidth; // Lines are broken to fit this width
    private String[] lines = new String[0];
    private Rect box; // The scrolling panel's box, null for a free text block
    private int scroll; // Index of the first line shown in the box

    /**
     * A scrolling panel inside bounds. The font draws in its own colour and
     * the box behind is drawn by a MenuBox, so textColor and backColor are
     * not needed and are ignored.
     */
    public Menu(Rect bounds, int textColor, int backColor, Font font)
    {
        this.box = new Rect(bounds);
        this.font = font;
        this.wrapWidth = bounds.width - MARGIN * 2;
    }

    /**
     * A free text block wrapped to width. text may be null and set later.
     */
    public Menu(String text, int width, Font font)
    {
        this.font = font;
        this.wrapWidth = width;
        this.setText(text);
    }

    public final void setText(String text)
    {
        Vector wrapped = new Vector();
        if (text != null)
        {
            String[] paragraphs = ResourceManager.split(text, '\n');
            for (int i = 0; i < paragraphs.length; i++)
            {
                this.wrap(paragraphs[i], wrapped);
            }
        }

        this.lines = new String[wrapped.size()];
        wrapped.copyInto(this.lines);
        this.height = this.lines.length * this.font.lineHeight();
        this.scroll = 0;
    }

    /**
     * Breaks one paragraph into lines that fit wrapWidth, at spaces where it
     * can and inside a word only when the word alone is too wide.
     */
    private void wrap(String rest, Vector out)
    {
        while (this.font.stringWidth(rest) > this.wrapWidth)
        {
            int cut = -1;
            int space = rest.indexOf(' ');
            while (space != -1 && this.font.stringWidth(rest.substring(0, space)) <= this.wrapWidth)
            {
                if (space > 0)
                {
                    cut = space;
                }
                space = rest.indexOf(' ', space + 1);
            }

            if (cut <= 0)
            {
                // No space to break at: as many characters as fit, at least one
                cut = 1;
                while (cut < rest.length() && this.font.stringWidth(rest.substring(0, cut + 1)) <= this.wrapWidth)
                {
                    cut++;
                }
            }

            out.addElement(rest.substring(0, cut));
            rest = rest.substring(cut);
            while (rest.length() > 0 && rest.charAt(0) == ' ')
            {
                rest = rest.substring(1);
            }

            if (rest.length() == 0)
            {
                return;
            }
        }

        out.addElement(rest);
    }

    // Lines that fit whole in the panel's box
    private int visibleLines()
    {
        return (this.box.height - MARGIN * 2) / this.font.lineHeight();
    }

    /**
     * Scrolls the panel one line up (keys 0 and 9) or down (keys 1 and 15)
     * while the text is taller than the box. Returns whether it scrolled.
     */
    public final boolean keyPressed(int key)
    {
        if (this.box == null)
        {
            return false;
        }

        int maxScroll = this.lines.length - this.visibleLines();
        if ((key == 0 || key == 9) && this.scroll > 0)
        {
            this.scroll--;
            return true;
        }

        if ((key == 1 || key == 15) && this.scroll < maxScroll)
        {
            this.scroll++;
            return true;
        }

        return false;
    }

    /**
     * Draws the panel's lines that fit in the box from the scroll position,
     * with an arrow (sprite 172) on the top or bottom edge while more text
     * lies that way.
     */
    public final void render(Graphics g)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(this.box.x, this.box.y, this.box.width, this.box.height);

        int shown = this.visibleLines();
        int y = this.box.y + MARGIN;
        for (int i = this.scroll; i < this.lines.length && i < this.scroll + shown; i++)
        {
            this.font.drawText(g, this.lines[i], this.box.x + MARGIN, y, Graphics.LEFT | Graphics.TOP);
            y += this.font.lineHeight();
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);

        Sprite arrows = ResourceManager.getSprite(172);
        if (this.scroll > 0)
        {
            arrows.draw(g, this.box.x + this.box.width / 2, this.box.y, 0, Graphics.HCENTER | Graphics.VCENTER);
        }

        if (this.scroll + shown < this.lines.length)
        {
            arrows.draw(g, this.box.x + this.box.width / 2, this.box.y + this.box.height, 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Draws all the lines from y down. The anchor's LEFT, HCENTER or RIGHT
     * places each line on x; BOTTOM or VCENTER place the whole block on y.
     */
    public final void draw(Graphics g, int x, int y, int anchor)
    {
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= this.height;
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= this.height / 2;
        }

        int across = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        if (across == 0)
        {
            across = Graphics.LEFT;
        }

        int lineHeight = this.font.lineHeight();
        int top = g.getClipY();
        int bottom = top + g.getClipHeight();
        for (int i = 0; i < this.lines.length; i++)
        {
            // Lines off the clip area are skipped
            if (y + lineHeight > top && y < bottom)
            {
                this.font.drawText(g, this.lines[i], x, y, across | Graphics.TOP);
            }
            y += lineHeight;
        }
    }
}
