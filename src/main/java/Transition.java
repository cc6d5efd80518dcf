import javax.microedition.lcdui.Graphics;

/**
 * DESCRIPTION: The pause screen of a level. It is shown as the level's
 * substate, so it draws the still level behind itself, then a framed menu
 * with the choices CONTINUE, HELP, OPTIONS and QUIT. The left soft key
 * (or fire) picks the marked choice and the right soft key continues.
 */
public final class Transition implements GameState
{
    private static final String[] CHOICES = { "CONTINUE", "HELP", "OPTIONS", "QUIT" };

    // The level state each choice moves to; CONTINUE (null) closes this screen instead
    private static final String[] TARGETS = { null, "gs_Help", "gs_Options", "gs_QuitConfirm" };

    private CharacterSelect host;
    private boolean dead; // The avatar is dead, so it is left out of the picture behind the menu
    private Font font;
    private MenuBox menuBox;
    private int cursor; // The marked choice
    private int rowHeight;

    public Transition(CharacterSelect host, boolean dead)
    {
        this.dead = dead;
        this.setHost(host);
    }

    public final void setHost(GameHost host)
    {
        this.host = (CharacterSelect) host;
        this.cursor = 0;

        // The same font choice as the other menus
        if (ResourceManager.getScreenWidth() < 177)
        {
            this.font = ResourceManager.getFont(1);
        }
        else
        {
            this.font = ResourceManager.getFont(0);
        }

        // Room for the title, half a line of space, and the four choices
        int lineHeight = this.font.lineHeight();
        this.rowHeight = lineHeight + 4;
        Rect bounds = new Rect();
        bounds.width = this.font.charWidth() * 11;
        bounds.height = 4 + lineHeight + lineHeight / 2 + CHOICES.length * this.rowHeight + 2;
        bounds.x = ResourceManager.getScreenWidth() / 2 - bounds.width / 2;
        bounds.y = ResourceManager.getScreenHeight() / 2 - bounds.height / 2;
        this.menuBox = new MenuBox(bounds, 90, 91, 92, false, 0);

        ResourceManager.setLeftText("SELECT");
        ResourceManager.setRightText("CONTINUE");
    }

    public final void update()
    {
    }

    public final void render(Graphics g)
    {
        this.host.level.drawBackground(g);
        this.host.level.drawMidground(g);
        if (!this.dead)
        {
            this.host.level.drawSprite(g, this.host.getPlayer(), true);
        }

        Rect box = this.menuBox.bounds();
        int centreX = box.x + box.width / 2;
        this.menuBox.render(g, false);
        this.font.drawText(g, "PAUSED", centreX, box.y + 4, Graphics.HCENTER | Graphics.TOP);

        int rowY = box.y + 4 + this.font.lineHeight() + this.font.lineHeight() / 2 + this.rowHeight / 2;
        Sprite arrows = ResourceManager.getSprite(172);
        for (int i = 0; i < CHOICES.length; i++)
        {
            this.font.drawText(g, CHOICES[i], centreX, rowY, Graphics.HCENTER | Graphics.VCENTER);
            if (i == this.cursor)
            {
                arrows.draw(g, box.x, rowY, 2, Graphics.HCENTER | Graphics.VCENTER);
                arrows.draw(g, box.x + box.width, rowY, 3, Graphics.HCENTER | Graphics.VCENTER);
            }
            rowY += this.rowHeight;
        }
    }

    public final void onHide()
    {
    }

    public final void onShow()
    {
    }

    /**
     * Up (0, 2) and down (1, 8) move the mark and wrap; fire, 5 or the left
     * soft key pick the marked choice; the back / right soft key (7, or 6
     * while the soft keys are not remapped to it) continues.
     */
    public final boolean keyPressed(int key)
    {
        if (key == 0 || key == 9)
        {
            this.cursor = (this.cursor + CHOICES.length - 1) % CHOICES.length;
            ResourceManager.playSound(160, 1, true);
            return true;
        }

        if (key == 1 || key == 15)
        {
            this.cursor = (this.cursor + 1) % CHOICES.length;
            ResourceManager.playSound(160, 1, true);
            return true;
        }

        if ((key == 4 || key == 12 || key == 5) && this.cursor > 0)
        {
            this.host.changeState(TARGETS[this.cursor]);
            return true;
        }

        // Closing returns to play, or to the sequence that was playing, and to the level's music
        if (key == 4 || key == 12 || key == 5 || key == 7 || key == 6)
        {
            this.host.abort();
            SoundManager.setActive(0, true);
            return true;
        }

        return false;
    }

    public final boolean keyReleased(int key)
    {
        return false;
    }

    // The level puts its own PAUSE label back when play resumes.
    public final void dispose()
    {
        ResourceManager.setLeftText(null);
    }
}
