import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * DESCRIPTION: Short-lived visual effects in level space: puffs of smoke,
 * explosions and debris. Each plays its sprite's frames once and expires.
 */
public final class Effects
{
    private static final int PUFF = 218;
    private static final int EXPLOSION = 220;
    private static final int DEBRIS = 221;

    // One entry an effect: sprite id, x, y, start time, ms per frame, velocity x, velocity y
    private Vector effects = new Vector();

    private void spawn(int _sprite, int _x, int _y, int _frameTime, int _vx, int _vy)
    {
        effects.addElement(new long[] { _sprite, _x, _y, ResourceManager.getTimer(1), _frameTime, _vx, _vy });
    }

    /**
     * A puff centred on (x, y); a small one plays twice as fast.
     */
    public final void spawnPuff(int _x, int _y, boolean _small)
    {
        spawn(PUFF, _x, _y, _small ? 50 : 100, 0, -1);
    }

    public final void spawnExplosion(int _x, int _y)
    {
        spawn(EXPLOSION, _x, _y, 80, 0, 0);
    }

    // Four pieces flying apart and falling
    public final void spawnDebris(int _x, int _y)
    {
        spawn(DEBRIS, _x, _y, 120, -3, -6);
        spawn(DEBRIS, _x, _y, 120, 3, -6);
        spawn(DEBRIS, _x, _y, 120, -2, -3);
        spawn(DEBRIS, _x, _y, 120, 2, -3);
    }

    // Moves the effects and drops the ones whose frames have all played
    public final void update()
    {
        long now = ResourceManager.getTimer(1);
        for (int i = effects.size() - 1; i >= 0; i--)
        {
            long[] e = (long[]) effects.elementAt(i);
            if ((now - e[3]) / e[4] >= ResourceManager.getSprite((int) e[0]).frameCount())
            {
                effects.removeElementAt(i);
                continue;
            }
            e[1] += e[5];
            e[2] += e[6];
            // Debris falls
            if (e[0] == DEBRIS)
            {
                e[6] += 1;
            }
        }
    }

    public final void render(Graphics g, int _offsetX, int _offsetY)
    {
        long now = ResourceManager.getTimer(1);
        for (int i = 0; i < effects.size(); i++)
        {
            long[] e = (long[]) effects.elementAt(i);
            Sprite sprite = ResourceManager.getSprite((int) e[0]);
            sprite.draw(g, (int) e[1] + _offsetX, (int) e[2] + _offsetY, (int) ((now - e[3]) / e[4]), Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
