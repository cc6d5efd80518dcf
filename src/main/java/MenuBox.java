import javax.microedition.lcdui.Graphics;

/**
 * DESCRIPTION: A framed panel of the menus. The frame lies around the
 * box's bounds, one corner sprite thick: corner sprites at the four
 * corners and the edge sprite repeated along the sides. The inside is a
 * flat colour, lighter when the box is the selected one.
 */
public final class MenuBox
{
    private static final int FILL = 2105408; // Inside colour
    private static final int FILL_SELECTED = 4737184; // Inside colour of the selected box

    private final Rect bounds; // Inside of the box; the frame is drawn around it
    private final Sprite corner;
    private final Sprite edge;

    /**
     * fillSprite, flag and value are options of the box that are not used:
     * the inside is drawn in a flat colour so that a selected box can be
     * lighter, and there is no other kind of box.
     */
    public MenuBox(Rect bounds, int cornerSprite, int edgeSprite, int fillSprite, boolean flag, int value)
    {
        this.bounds = new Rect(bounds);
        this.corner = ResourceManager.getSprite(cornerSprite);
        this.edge = ResourceManager.getSprite(edgeSprite);
    }

    // The box's own bounds; changes to it move or resize the box
    public final Rect bounds()
    {
        return this.bounds;
    }

    public final void moveTo(int x, int y)
    {
        this.bounds.x = x;
        this.bounds.y = y;
    }

    public final void render(Graphics g, boolean selected)
    {
        Rect b = this.bounds;
        int side = this.corner.width();
        int rim = this.corner.height();

        g.setColor(selected ? FILL_SELECTED : FILL);
        g.fillRect(b.x, b.y, b.width, b.height);

        // The edge sprite's frame 1, if it has one, is the upright version for the sides.
        int upright = this.edge.frameCount() > 1 ? 1 : 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        this.tile(g, b.x, b.y - rim, b.width, rim, 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        this.tile(g, b.x, b.y + b.height, b.width, rim, 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        this.tile(g, b.x - side, b.y, side, b.height, upright);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        this.tile(g, b.x + b.width, b.y, side, b.height, upright);
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        // One frame a corner when the corner sprite has four: top left, top right, bottom left,
        // bottom right.
        int cornerStep = this.corner.frameCount() >= 4 ? 1 : 0;
        this.corner.draw(g, b.x - side, b.y - rim, 0, Graphics.LEFT | Graphics.TOP);
        this.corner.draw(g, b.x + b.width, b.y - rim, cornerStep, Graphics.LEFT | Graphics.TOP);
        this.corner.draw(g, b.x - side, b.y + b.height, cornerStep * 2, Graphics.LEFT | Graphics.TOP);
        this.corner.draw(g, b.x + b.width, b.y + b.height, cornerStep * 3, Graphics.LEFT | Graphics.TOP);
    }

    // Fills an area with copies of the edge sprite, cut off at the area's end
    private void tile(Graphics g, int x, int y, int width, int height, int frame)
    {
        g.clipRect(x, y, width, height);
        for (int ty = y; ty < y + height; ty += this.edge.height())
        {
            for (int tx = x; tx < x + width; tx += this.edge.width())
            {
                this.edge.draw(g, tx, ty, frame, Graphics.LEFT | Graphics.TOP);
            }
        }
    }
}
