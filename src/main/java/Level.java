import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * DESCRIPTION: One level: its tiles, its parts, the enemies and shots in it,
 * and the camera that follows the avatar.
 *
 * A level is three numbered resources: the tileset sprite (its frames are
 * the tile types, its height the tile size), the layout and the objects.
 * The layout is text: "name NAME", "scroll MODE" and, after a "map" line,
 * one line a row of tiles: '.' empty, '-' wall behind (type 1), '#' ground
 * (type 24, stood on from above), '%' foreground (type 25), '^' top layer
 * (type 26). The objects file has one object a line, in tiles:
 *   checkpoint ID X Y W H TARGETLEVEL TARGETCHECKPOINT
 *   anchor X Y W H
 *   boss TYPE X Y W H
 *   zone X Y W H
 *   spawner X Y W H ENEMYTYPE VARIANT PATTERN INTERVALMS MODE
 *   block X Y
 *   crumble X Y COUNT
 *   container X Y KIND CONTENTS
 *   elevator X Y STOPY
 * Every level has a checkpoint with id 1 where it starts.
 */
public final class Level
{
    public static final byte GROUND = 24;
    private static final byte FOREGROUND = 25;
    private static final byte TOP = 26;

    private static final int BLOCK_SPRITE = 243;
    private static final int PLATFORM_SPRITE = 244;
    private static final int CONTAINER_SPRITE = 245;
    private static final int ELEVATOR_SPRITE = 246;

    public CharacterSelect host;
    public String levelName = "";

    /**
     * 0 scrolls right only, 2 left only, 1 up only. scrollLimit is the
     * camera edge it may not go back past: its left edge in mode 0, its
     * right edge in mode 2 and its bottom edge in mode 1.
     */
    public int scrollMode;
    public int scrollLimit;
    public int offsetX;     // Add to a level x to draw it: -camera.x
    public int offsetY;
    public int bottomRow;   // The lowest row with ground

    public Marker[] checkpoints;
    public Marker[] anchors;
    public Marker bossTrigger;
    public Marker zone;
    public Spawner[] enemySpawners;
    public Part[] blocks;
    public Part[][] crumblePlatforms;
    public Part[] itemContainers;
    public Part elevator;
    public Item[] pickups = new Item[8];
    public Enemy[] enemies = new Enemy[16];
    public Vector bullets = new Vector();

    private int tileSize;
    private byte[][] tiles = new byte[1][1];
    private Sprite tileset;
    private Rect camera;
    private boolean scrolling;
    private int shiftX;     // How far the camera moved on its last move
    private int shiftY;

    public Level(Rect _screen, int _tileSize, CharacterSelect _host)
    {
        camera = new Rect(0, 0, _screen.width, _screen.height);
        tileSize = _tileSize;
        host = _host;
    }

    //===============================================================
    // Loading

    public final void loadTilesets(int _tilesetId, int _layoutId, int _objectsId)
    {
        tileset = ResourceManager.getSprite(_tilesetId);

        String[] lines = ResourceManager.split(ResourceManager.data(_layoutId), '\n');
        Vector rows = new Vector();
        boolean inMap = false;
        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i];
            if (inMap)
            {
                rows.addElement(line);
            }
            else if (line.startsWith("name "))
            {
                levelName = line.substring(5).trim();
            }
            else if (line.startsWith("scroll "))
            {
                scrollMode = Integer.parseInt(line.substring(7).trim());
            }
            else if (line.trim().equals("map"))
            {
                inMap = true;
            }
        }

        int width = 0;
        for (int r = 0; r < rows.size(); r++)
        {
            width = Math.max(width, ((String) rows.elementAt(r)).length());
        }
        tiles = new byte[rows.size()][width];
        bottomRow = 0;
        for (int r = 0; r < rows.size(); r++)
        {
            String row = (String) rows.elementAt(r);
            for (int c = 0; c < row.length(); c++)
            {
                tiles[r][c] = tileOf(row.charAt(c));
                if (tiles[r][c] == GROUND)
                {
                    bottomRow = r;
                }
            }
        }

        loadObjects(ResourceManager.split(ResourceManager.data(_objectsId), '\n'));

        if (scrollMode == 2)
        {
            scrollLimit = widthInTiles() * tileSize;
        }
        else if (scrollMode == 1)
        {
            scrollLimit = heightInTiles() * tileSize;
        }
        else
        {
            scrollLimit = 0;
        }
    }

    private static byte tileOf(char _c)
    {
        switch (_c)
        {
        case '-':
            return 1;
        case '#':
            return GROUND;
        case '%':
            return FOREGROUND;
        case '^':
            return TOP;
        default:
            return 0;
        }
    }

    private void loadObjects(String[] _lines)
    {
        Vector checkpointList = new Vector();
        Vector anchorList = new Vector();
        Vector spawnerList = new Vector();
        Vector blockList = new Vector();
        Vector platformRows = new Vector();
        Vector containerList = new Vector();
        int t = tileSize;

        // The patrol zone is the whole level unless the objects name one.
        zone = new Marker(new Rect(0, 0, widthInTiles() * t, heightInTiles() * t));

        for (int i = 0; i < _lines.length; i++)
        {
            String line = _lines[i].trim();
            if (line.length() == 0 || line.charAt(0) == '#')
            {
                continue;
            }
            String[] w = ResourceManager.split(line, ' ');
            int[] n = new int[w.length];
            for (int k = 1; k < w.length; k++)
            {
                n[k] = Integer.parseInt(w[k]);
            }
            String kind = w[0];
            if (kind.equals("checkpoint"))
            {
                Marker m = new Marker(new Rect(n[2] * t, n[3] * t, n[4] * t, n[5] * t));
                m.id = n[1];
                m.targetLevel = n[6];
                m.targetCheckpoint = n[7];
                checkpointList.addElement(m);
            }
            else if (kind.equals("anchor"))
            {
                anchorList.addElement(new Marker(new Rect(n[1] * t, n[2] * t, n[3] * t, n[4] * t)));
            }
            else if (kind.equals("boss"))
            {
                bossTrigger = new Marker(new Rect(n[2] * t, n[3] * t, n[4] * t, n[5] * t));
                bossTrigger.type = n[1];
            }
            else if (kind.equals("zone"))
            {
                zone = new Marker(new Rect(n[1] * t, n[2] * t, n[3] * t, n[4] * t));
            }
            else if (kind.equals("spawner"))
            {
                spawnerList.addElement(new Spawner(new Rect(n[1] * t, n[2] * t, n[3] * t, n[4] * t), n[5], n[6], n[7], n[8], n[9]));
            }
            else if (kind.equals("block"))
            {
                blockList.addElement(new Part(BLOCK_SPRITE, n[1] * t, n[2] * t, 0, 0, 0));
            }
            else if (kind.equals("crumble"))
            {
                Part[] row = new Part[n[3]];
                for (int k = 0; k < row.length; k++)
                {
                    row[k] = new Part(PLATFORM_SPRITE, (n[1] + k) * t, n[2] * t, 0, 1, 0);
                }
                platformRows.addElement(row);
            }
            else if (kind.equals("container"))
            {
                containerList.addElement(new Part(CONTAINER_SPRITE, n[1] * t, n[2] * t, n[3], 0, n[4]));
            }
            else if (kind.equals("elevator"))
            {
                elevator = new Part(ELEVATOR_SPRITE, n[1] * t, n[2] * t, Part.ELEVATOR, 0, 0);
                elevator.stopY = n[3] * t;
            }
        }

        checkpoints = new Marker[checkpointList.size()];
        checkpointList.copyInto(checkpoints);
        anchors = new Marker[anchorList.size()];
        anchorList.copyInto(anchors);
        enemySpawners = new Spawner[spawnerList.size()];
        spawnerList.copyInto(enemySpawners);
        blocks = new Part[blockList.size()];
        blockList.copyInto(blocks);
        crumblePlatforms = new Part[platformRows.size()][];
        platformRows.copyInto(crumblePlatforms);
        itemContainers = new Part[containerList.size()];
        containerList.copyInto(itemContainers);
    }

    /**
     * Widens a level narrower than the screen by repeating its last column,
     * so that a wide screen shows no space beyond the level.
     */
    public final void adjustForWideScreen()
    {
        int columns = (camera.width + tileSize - 1) / tileSize;
        if (columns <= widthInTiles())
        {
            return;
        }
        for (int r = 0; r < tiles.length; r++)
        {
            byte[] row = new byte[columns];
            System.arraycopy(tiles[r], 0, row, 0, tiles[r].length);
            for (int c = tiles[r].length; c < columns; c++)
            {
                row[c] = tiles[r][tiles[r].length - 1];
            }
            tiles[r] = row;
        }
        zone.area.width = columns * tileSize;
    }

    //===============================================================
    // Size and tiles

    public final int tileSize()
    {
        return tileSize;
    }

    public final int widthInTiles()
    {
        return tiles[0].length;
    }

    public final int heightInTiles()
    {
        return tiles.length;
    }

    // Whether any tile under the rect is of the type
    public final boolean containsTile(Rect _r, byte _type)
    {
        int c0 = Math.max(0, _r.x / tileSize);
        int c1 = Math.min(widthInTiles() - 1, (_r.x + _r.width - 1) / tileSize);
        int r0 = Math.max(0, _r.y / tileSize);
        int r1 = Math.min(heightInTiles() - 1, (_r.y + _r.height - 1) / tileSize);
        if (_r.x < 0 && _r.x + _r.width <= 0 || _r.y < 0 && _r.y + _r.height <= 0)
        {
            return false;
        }
        for (int r = r0; r <= r1; r++)
        {
            for (int c = c0; c <= c1; c++)
            {
                if (tiles[r][c] == _type)
                {
                    return true;
                }
            }
        }
        return false;
    }

    // Below the lowest ground there is only the pit.
    public final boolean isPitAt(int _y)
    {
        return _y > (bottomRow + 1) * tileSize;
    }

    /**
     * Where the avatar comes back when its last safe spot will not do: two
     * tiles above the first ground on the camera that has ground beside it.
     */
    public final Rect getRespawnRect()
    {
        int first = Math.max(0, camera.x / tileSize + 1);
        int last = Math.min(widthInTiles() - 2, (camera.x + camera.width) / tileSize - 1);
        int top = Math.max(0, camera.y / tileSize + 2);
        for (int c = first; c <= last; c++)
        {
            for (int r = top; r < heightInTiles(); r++)
            {
                if (tiles[r][c] == GROUND && tiles[r][c + 1] == GROUND)
                {
                    return new Rect(c * tileSize, (r - 2) * tileSize, tileSize, tileSize * 2);
                }
            }
        }
        Rect start = checkpoints[0].area;
        return new Rect(start.x, start.y, tileSize, tileSize * 2);
    }

    //===============================================================
    // Camera

    public final Rect getCamera()
    {
        return new Rect(camera);
    }

    public final boolean isScrolling()
    {
        return scrolling;
    }

    /**
     * Centres the camera on a point, within the level and never back past
     * the scroll limit.
     */
    public final void centerCamera(int _x, int _y)
    {
        int x = _x - camera.width / 2;
        int y = _y - camera.height / 2;
        if (scrollMode == 0)
        {
            x = Math.max(x, scrollLimit);
        }
        else if (scrollMode == 2)
        {
            x = Math.min(x, scrollLimit - camera.width);
        }
        else if (scrollMode == 1)
        {
            y = Math.min(y, scrollLimit - camera.height);
        }
        setCamera(x, y);
    }

    // Puts the camera's top-left corner, kept within the level
    public final void setCamera(int _x, int _y)
    {
        _x = Math.max(0, Math.min(_x, widthInTiles() * tileSize - camera.width));
        _y = Math.max(0, Math.min(_y, heightInTiles() * tileSize - camera.height));
        shiftX = _x - camera.x;
        shiftY = _y - camera.y;
        scrolling = shiftX != 0 || shiftY != 0;
        camera.x = _x;
        camera.y = _y;
        offsetX = -_x;
        offsetY = -_y;
        if (scrollMode == 0)
        {
            scrollLimit = _x;
        }
        else if (scrollMode == 2)
        {
            scrollLimit = _x + camera.width;
        }
        else if (scrollMode == 1)
        {
            scrollLimit = _y + camera.height;
        }
    }

    //===============================================================
    // Physics

    /**
     * Moves an entity one step. Camera-bound entities first move with the
     * camera. With move unset (the avatar, which moves itself) the entity
     * is only kept on the camera, and with keepInView also below its top.
     * Otherwise gravity speeds it up when asked, it moves by its speed, and
     * an entity with gravity lands on ground it falls onto.
     */
    public final void applyPhysics(Entity _e, boolean _gravity, boolean _keepInView, boolean _move)
    {
        if (_e.exploding)
        {
            return;
        }
        if (_e.moveWithCamera)
        {
            _e.box.x += shiftX;
            _e.box.y += shiftY;
        }
        if (!_move)
        {
            _e.box.x = Math.max(camera.x, Math.min(_e.box.x, camera.x + camera.width - _e.box.width));
            if (_keepInView && _e.box.y < camera.y)
            {
                _e.box.y = camera.y;
            }
            return;
        }
        if (_gravity)
        {
            _e.velocityY = Math.min(_e.velocityY + tileSize / 8, tileSize / 2);
        }
        int oldBottom = _e.box.y + _e.box.height;
        _e.box.x += _e.velocityX;
        _e.box.y += _e.velocityY;
        if (_e.hasGravity)
        {
            land(_e, oldBottom);
        }
    }

    /**
     * Puts an entity that fell past the top of a ground tile on that tile.
     * Returns whether it stands on ground.
     */
    public final boolean land(Entity _e, int _oldBottom)
    {
        int bottom = _e.box.y + _e.box.height;
        _e.onGround = false;
        if (_e.velocityY < 0)
        {
            return false;
        }
        int c0 = Math.max(0, _e.box.x / tileSize);
        int c1 = Math.min(widthInTiles() - 1, (_e.box.x + _e.box.width - 1) / tileSize);
        for (int r = Math.max(0, _oldBottom / tileSize); r < heightInTiles() && r * tileSize <= bottom; r++)
        {
            if (r * tileSize < _oldBottom)
            {
                continue;
            }
            for (int c = c0; c <= c1; c++)
            {
                if (tiles[r][c] == GROUND)
                {
                    _e.box.y = r * tileSize - _e.box.height;
                    _e.velocityY = 0;
                    _e.onGround = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether a part holds up an entity standing on it, at the surfaces the
     * level code lands the avatar on: the elevator's top, a crumbling
     * platform's a quarter tile lower and a block's a tile lower.
     */
    public final boolean standsOnPart(Rect _box)
    {
        boolean held = holds(elevator, 0, _box);
        for (int i = 0; i < blocks.length; i++)
        {
            held |= holds(blocks[i], tileSize, _box);
        }
        for (int i = 0; i < crumblePlatforms.length; i++)
        {
            for (int j = 0; crumblePlatforms[i] != null && j < crumblePlatforms[i].length; j++)
            {
                held |= holds(crumblePlatforms[i][j], tileSize / 4, _box);
            }
        }
        return held;
    }

    private static boolean holds(Part _part, int _depth, Rect _box)
    {
        return _part != null && overlapsX(_part.bounds, _box) && _part.bounds.y + _depth == _box.y + _box.height;
    }

    //===============================================================
    // Intersections

    public static boolean intersects(Rect _a, Rect _b)
    {
        return _a.width > 0 && _a.height > 0 && _b.width > 0 && _b.height > 0 && _a.x < _b.x + _b.width && _b.x < _a.x + _a.width && _a.y < _b.y + _b.height && _b.y < _a.y + _a.height;
    }

    public static boolean overlapsX(Rect _a, Rect _b)
    {
        return _a.x < _b.x + _b.width && _b.x < _a.x + _a.width;
    }

    // Whether _inner lies wholly inside _outer
    public static boolean contains(Rect _inner, Rect _outer)
    {
        return _inner.x >= _outer.x && _inner.y >= _outer.y && _inner.x + _inner.width <= _outer.x + _outer.width && _inner.y + _inner.height <= _outer.y + _outer.height;
    }

    //===============================================================
    // Drawing

    public final void drawBackground(Graphics g)
    {
        g.setColor(1054768);
        g.fillRect(0, 0, camera.width, camera.height);
    }

    // Walls and ground
    public final void drawMidground(Graphics g)
    {
        drawTiles(g, (byte) 1, GROUND);
    }

    public final void drawForeground(Graphics g)
    {
        drawTiles(g, FOREGROUND, FOREGROUND);
    }

    public final void drawTopLayer(Graphics g)
    {
        drawTiles(g, TOP, TOP);
    }

    private void drawTiles(Graphics g, byte _from, byte _to)
    {
        int c0 = Math.max(0, camera.x / tileSize);
        int c1 = Math.min(widthInTiles() - 1, (camera.x + camera.width) / tileSize);
        int r0 = Math.max(0, camera.y / tileSize);
        int r1 = Math.min(heightInTiles() - 1, (camera.y + camera.height) / tileSize);
        for (int r = r0; r <= r1; r++)
        {
            for (int c = c0; c <= c1; c++)
            {
                byte tile = tiles[r][c];
                if (tile >= _from && tile <= _to)
                {
                    tileset.draw(g, c * tileSize + offsetX, r * tileSize + offsetY, tile, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws an entity at its place on the camera; with onCamera set, only if
     * it is on the camera.
     */
    public final void drawSprite(Graphics g, Actor _actor, boolean _onCamera)
    {
        if (!_onCamera || intersects(_actor.getHitbox(), camera))
        {
            _actor.paint(g, offsetX, offsetY);
        }
    }
}
