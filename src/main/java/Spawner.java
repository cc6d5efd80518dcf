/**
 * DESCRIPTION: An area of a level that sends enemies while the camera sees
 * it: enemy type (its sprite id), variant, pattern (its
 * shot type), the interval between enemies and the spawn mode (0 enters
 * from the camera edge, 1 appears inside the area).
 */
public final class Spawner
{
    public Rect area;
    public int enemyType;
    public int variant;
    public int pattern;
    public long interval;
    public int mode;
    public long nextSpawn;

    public Spawner(Rect _area, int _enemyType, int _variant, int _pattern, long _interval, int _mode)
    {
        area = _area;
        enemyType = _enemyType;
        variant = _variant;
        pattern = _pattern;
        interval = _interval;
        mode = _mode;
        nextSpawn = 0L;
    }
}
