/**
 * DESCRIPTION: An area of a level with a meaning: a checkpoint (id, and the
 * level and checkpoint it leads to when targetLevel is above 0), an anchor
 * the avatar hangs from, the boss trigger (type) or the patrol zone.
 */
public final class Marker
{
    public Rect area;
    public int id;
    public int type;
    public int targetLevel;
    public int targetCheckpoint;

    public Marker(Rect _area)
    {
        area = _area;
    }
}
