import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * DESCRIPTION: Reads the numbered resources listed in the index file and
 * holds what the whole game shares: the screen size, sprites, fonts, texts,
 * level data, timers, random numbers and the sound state.
 *
 * The index is a text file with one resource a line:
 *   sprite ID WIDTH HEIGHT FRAMES COLOR   a blank placeholder box, COLOR in hex
 *   font ID SIZE COLOR                    the device font, SIZE SMALL, MEDIUM or LARGE
 *   text ID PATH                          a text file
 *   strings ID ITEM|ITEM|...              a list of strings
 *   sound ID MILLISECONDS                 a blank placeholder sound of that length
 *   data ID PATH                          a data file, such as a level layout
 * Lines starting with # are comments.
 */
public final class ResourceManager
{
    private static MainCanvas canvas = null;

    private static int screenWidth = 240;
    private static int screenHeight = 320;

    private static Hashtable entries = new Hashtable();
    private static Hashtable loaded = new Hashtable();

    private static final Random random = new Random();

    private static final int TIMERS = 4;
    private static long[] timerStart = new long[TIMERS];
    private static long[] timerPausedAt = new long[TIMERS];
    private static boolean[] timerPaused = new boolean[TIMERS];
    private static boolean[] timerRunning = new boolean[TIMERS];

    // Sound mode: 0 off, 1 music, 2 sound effects
    private static int soundMode = 1;
    public static int currentTrack = -1; // The music track requested last, -1 for none
    private static boolean musicPlaying = false;
    private static boolean musicOnce = false;
    private static long musicStart = 0L;
    private static boolean suspended = false; // No sound starts while the game is hidden

    public ResourceManager(MainCanvas _canvas, String _indexPath) throws IOException
    {
        canvas = _canvas;
        entries = new Hashtable();
        loaded = new Hashtable();
        String[] lines = split(readText(_indexPath), '\n');
        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i].trim();
            if (line.length() == 0 || line.charAt(0) == '#')
            {
                continue;
            }
            String[] words = split(line, ' ');
            entries.put(new Integer(Integer.parseInt(words[1])), words);
        }
        for (int i = 0; i < TIMERS; i++)
        {
            timerRunning[i] = false;
            timerPaused[i] = false;
        }
        suspended = false;
        updateScreenSize();
    }

    //===============================================================
    // Files and lists

    private static String readText(String _path) throws IOException
    {
        InputStream in = ResourceManager.class.getResourceAsStream(_path);
        if (in == null)
        {
            throw new IOException("missing resource " + _path);
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0)
        {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), "UTF-8");
    }

    /**
     * Splits a string at every separator. Empty pieces are kept, except a
     * trailing one.
     */
    public static String[] split(String _text, char _separator)
    {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = _text.indexOf(_separator, start)) != -1)
        {
            parts.addElement(_text.substring(start, end));
            start = end + 1;
        }
        if (start < _text.length())
        {
            parts.addElement(_text.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    private static String[] entry(int _id, String _kind)
    {
        String[] words = (String[]) entries.get(new Integer(_id));
        if (words == null || !words[0].equals(_kind))
        {
            throw new IllegalArgumentException("no " + _kind + " " + _id + " in the resource index");
        }
        return words;
    }

    private static String fileOf(int _id, String _kind)
    {
        Integer key = new Integer(_id);
        String text = (String) loaded.get(key);
        if (text == null)
        {
            try
            {
                text = readText(entry(_id, _kind)[2]);
            }
            catch (IOException e)
            {
                throw new IllegalArgumentException("cannot read " + _kind + " " + _id + ": " + e);
            }
            // Windows line ends are dropped so that every reader sees plain \n.
            StringBuffer plain = new StringBuffer();
            for (int i = 0; i < text.length(); i++)
            {
                if (text.charAt(i) != '\r')
                {
                    plain.append(text.charAt(i));
                }
            }
            text = plain.toString();
            loaded.put(key, text);
        }
        return text;
    }

    public static Sprite getSprite(int _id)
    {
        Integer key = new Integer(_id);
        Sprite sprite = (Sprite) loaded.get(key);
        if (sprite == null)
        {
            String[] w = entry(_id, "sprite");
            sprite = new Sprite(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5], 16));
            loaded.put(key, sprite);
        }
        return sprite;
    }

    public static Font getFont(int _id)
    {
        Integer key = new Integer(_id);
        Font font = (Font) loaded.get(key);
        if (font == null)
        {
            String[] w = entry(_id, "font");
            int size = javax.microedition.lcdui.Font.SIZE_MEDIUM;
            if (w[2].equals("SMALL"))
            {
                size = javax.microedition.lcdui.Font.SIZE_SMALL;
            }
            else if (w[2].equals("LARGE"))
            {
                size = javax.microedition.lcdui.Font.SIZE_LARGE;
            }
            font = new Font(size, Integer.parseInt(w[3], 16));
            loaded.put(key, font);
        }
        return font;
    }

    public static String text(int _id)
    {
        return fileOf(_id, "text");
    }

    public static String[] strings(int _id)
    {
        String[] w = entry(_id, "strings");
        // The list is the rest of the line after the id, so items may hold spaces.
        String line = w[2];
        for (int i = 3; i < w.length; i++)
        {
            line = line + " " + w[i];
        }
        return split(line, '|');
    }

    public static String data(int _id)
    {
        return fileOf(_id, "data");
    }

    //===============================================================
    // Screen

    public static void updateScreenSize()
    {
        if (canvas != null)
        {
            screenWidth = canvas.getWidth();
            screenHeight = canvas.getPlayHeight();
        }
    }

    public static int getScreenWidth()
    {
        return screenWidth;
    }

    public static int getScreenHeight()
    {
        return screenHeight;
    }

    public static Rect getScreenRect()
    {
        return new Rect(0, 0, screenWidth, screenHeight);
    }

    public static void setLeftText(String _text)
    {
        MainCanvas.instance.setLeftText(_text);
    }

    public static void setRightText(String _text)
    {
        MainCanvas.instance.setRightText(_text);
    }

    //===============================================================
    // Time and chance

    // The wall clock, for screen timings
    public static long time()
    {
        return System.currentTimeMillis();
    }

    public static void initTimers()
    {
        for (int i = 0; i < TIMERS; i++)
        {
            timerStart[i] = time();
            timerPaused[i] = false;
            timerRunning[i] = true;
        }
    }

    /**
     * Milliseconds the timer has run, not counting while it was paused; -1
     * before initTimers.
     */
    public static long getTimer(int _index)
    {
        if (!timerRunning[_index])
        {
            return -1L;
        }
        if (timerPaused[_index])
        {
            return timerPausedAt[_index];
        }
        return time() - timerStart[_index];
    }

    public static void pauseTimer(int _index)
    {
        if (timerRunning[_index] && !timerPaused[_index])
        {
            timerPausedAt[_index] = getTimer(_index);
            timerPaused[_index] = true;
        }
    }

    public static void resumeTimer(int _index)
    {
        if (timerPaused[_index])
        {
            timerStart[_index] = time() - timerPausedAt[_index];
            timerPaused[_index] = false;
        }
    }

    public static void resetTimer(int _index)
    {
        timerStart[_index] = time();
        timerPausedAt[_index] = 0L;
    }

    // A whole number from _min to _max, both included
    public static int randomInt(int _min, int _max)
    {
        return _min + Math.abs(random.nextInt() % (_max - _min + 1));
    }

    //===============================================================
    // Memory

    public static void freeMemory()
    {
        System.gc();
    }

    /**
     * Stops the sound and drops the loaded resources; level 1 and above
     * also forget the sound track.
     */
    public static void cleanup(int _level)
    {
        stopMusic(_level > 0);
        loaded = new Hashtable();
        freeMemory();
    }

    //===============================================================
    // Sound. The sounds are blank placeholders: the state below is kept as
    // if they played, and nothing is heard.

    public static int getSoundMode()
    {
        return soundMode;
    }

    public static void setSoundMode(int _mode)
    {
        soundMode = _mode;
    }

    /**
     * Plays a sound. Effects play only in mode 2, anything else is music and
     * plays only in mode 1. A loop count of -1 repeats the music until it is
     * stopped.
     */
    public static void playSound(int _id, int _loops, boolean _effect)
    {
        entry(_id, "sound");
        if (_effect || soundMode != 1 || suspended)
        {
            return;
        }
        currentTrack = _id;
        musicOnce = _loops != -1;
        musicStart = time();
        musicPlaying = true;
    }

    /**
     * Starts a music track from a position in milliseconds, -1 for its
     * start; resume plays it as it played before it was stopped, once or
     * repeating, where a new track repeats.
     */
    public static void playMusic(int _track, int _position, boolean _resume)
    {
        if (_track == -1)
        {
            return;
        }
        playSound(_track, _resume && musicOnce ? 1 : -1, false);
        if (musicPlaying && _position > 0)
        {
            musicStart = time() - _position;
        }
    }

    // Stops the music, or starts the current track again
    public static void setMusic(boolean _on)
    {
        if (!_on)
        {
            musicPlaying = false;
        }
        else if (!isMusicPlaying() && currentTrack != -1)
        {
            playSound(currentTrack, -1, false);
        }
    }

    // Stops the music; forget also drops the track
    public static void stopMusic(boolean _forget)
    {
        musicPlaying = false;
        if (_forget)
        {
            currentTrack = -1;
        }
    }

    /**
     * The game is hidden: no sound starts until resumeSound. The music goes
     * on, so that the game's onHide can save its track and position.
     */
    public static void pauseSound()
    {
        suspended = true;
    }

    public static void resumeSound()
    {
        suspended = false;
    }

    public static boolean isMusicPlaying()
    {
        // A track played once ends after its length.
        if (musicPlaying && musicOnce && time() - musicStart >= length(currentTrack))
        {
            musicPlaying = false;
        }
        return musicPlaying;
    }

    public static int getMusicTrack()
    {
        return currentTrack;
    }

    // The position in the playing track in milliseconds, -1 while none plays
    public static int getMusicPosition()
    {
        if (!isMusicPlaying())
        {
            return -1;
        }
        return (int) ((time() - musicStart) % length(currentTrack));
    }

    private static long length(int _id)
    {
        return Math.max(1, Integer.parseInt(entry(_id, "sound")[2]));
    }
}
