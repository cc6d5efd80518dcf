import javax.microedition.lcdui.Graphics;

/**
 * DESCRIPTION: Entry of the player's initials, one letter A to Z at a time.
 * Up and down change the last letter, right adds a letter and left (or the
 * back key) takes the last one away. It starts with the single letter A.
 */
public final class NameInput
{
    private final Rect bounds; // The letters are centred in this box
    private final int maxLength;
    private final Font font;
    private final Sprite arrows; // Frame 0 points up, frame 1 down
    private StringBuffer letters = new StringBuffer("A");

    public NameInput(Rect bounds, int maxLength, int fontId, int arrowSprite)
    {
        this.bounds = new Rect(bounds);
        this.maxLength = maxLength;
        this.font = ResourceManager.getFont(fontId);
        this.arrows = ResourceManager.getSprite(arrowSprite);
    }

    public final String getText()
    {
        return this.letters.toString();
    }

    /**
     * Up (0, 9) and down (1, 15) step the last letter through A to Z and
     * wrap; right (3, 13) adds an A; left (2, 11), the back key 7 and the
     * left soft key 5 remove the last letter while more than one is left.
     * Returns whether the key was used.
     */
    public final boolean handleKey(int key)
    {
        int last = this.letters.length() - 1;
        if (key == 0 || key == 9 || key == 1 || key == 15)
        {
            int letter = this.letters.charAt(last) - 'A';
            letter += (key == 0 || key == 9) ? 1 : 25;
            this.letters.setCharAt(last, (char) ('A' + letter % 26));
            return true;
        }

        if (key == 3 || key == 13)
        {
            if (this.letters.length() < this.maxLength)
            {
                this.letters.append('A');
                return true;
            }
            return false;
        }

        if (key == 2 || key == 11 || key == 7 || key == 5)
        {
            if (this.letters.length() > 1)
            {
                this.letters.setLength(last);
                return true;
            }
            return false;
        }

        return false;
    }

    public final void render(Graphics g)
    {
        String text = this.letters.toString();
        int centreY = this.bounds.y + this.bounds.height / 2;
        int left = this.bounds.x + this.bounds.width / 2 - this.font.stringWidth(text) / 2;
        this.font.drawText(g, text, left, centreY, Graphics.LEFT | Graphics.VCENTER);

        // The arrows sit above and below the last letter, the one being changed.
        String head = text.substring(0, text.length() - 1);
        int letterX = left + this.font.stringWidth(head) + this.font.stringWidth(text.substring(head.length())) / 2;
        int half = this.font.lineHeight() / 2;
        this.arrows.draw(g, letterX, centreY - half, 0, Graphics.HCENTER | Graphics.BOTTOM);
        this.arrows.draw(g, letterX, centreY + half, 1, Graphics.HCENTER | Graphics.TOP);
    }
}
