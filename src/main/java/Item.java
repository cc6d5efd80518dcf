import javax.microedition.lcdui.Graphics;

/**
 * DESCRIPTION: A pickup dropped from an item container. Its type is what the
 * avatar gets: 0 restores the avatar's state, 1 to 10 are weapons.
 */
public final class Item extends Entity implements Actor
{
    private int type;
    private Sprite sprite;

    /**
     * Kind 0 sinks at a quarter tile a step until it lands; any other kind
     * floats where it appears.
     */
    public Item(byte _kind, int _type, int _spriteId)
    {
        type = _type;
        sprite = ResourceManager.getSprite(_spriteId);
        box.width = sprite.width();
        box.height = sprite.height();
        floating = _kind != 0;
        velocityY = floating ? 0 : ResourceManager.getSprite(93).height() / 4;
    }

    public final int getType()
    {
        return type;
    }

    public final void paint(Graphics g, int camX, int camY)
    {
        sprite.draw(g, box.x + camX, box.y + camY, type, Graphics.TOP | Graphics.LEFT);
    }

    public final Rect getHitbox()
    {
        return new Rect(box);
    }
}
