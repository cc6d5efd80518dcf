/**
 * DESCRIPTION: A rectangle, or a position and a velocity, in pixels.
 */
public final class Rect
{
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect()
    {
    }

    public Rect(int _x, int _y, int _width, int _height)
    {
        x = _x;
        y = _y;
        width = _width;
        height = _height;
    }

    public Rect(Rect _other)
    {
        this(_other.x, _other.y, _other.width, _other.height);
    }
}
