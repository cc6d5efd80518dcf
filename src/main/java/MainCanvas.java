import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*
 * DESCRIPTION: The main canvas. Runs the game loop, passes
 * painting and key input to the current game state and
 * handles state setting.
 */
final public class MainCanvas extends Canvas implements Runnable, GameHost
{

    protected static int[] keyPressCounts = null; // Array to track how many times a key has been pressed
    protected static boolean[] keyHeld = null; // Flags keys released since the last frame

    /**
     * The position in this array is the key index passed to game states. There are 20 entries,
     * matching the fixed size 20 used by initKeyArrays and releaseKeys. Entries 0-7 are defaults
     * that initKeyMap may overwrite.
     */
    protected static int[] keyCodes = { // list of all keycodes to track
            -1, -2, -3, -4, -5, -6, -7, -8,
            Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3,
            Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6,
            Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9,
            Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_POUND};

    /**
     * These defaults equal what initKeyMap computes for the default table: codes span -8 to 57
     * (KEY_NUM9), so the range is 66 and the offset is 8. Both are recomputed once keyLookup is
     * built.
     */
    private static int keyRange=66;
    private static int keyOffset=8;
    private static int[] keyLookup=null;

    // Define HUD text to display
    String leftText = null;
    String rightText = null;

    private boolean started = false; 
    private volatile boolean paused = false;
    protected boolean finished = false;

    protected static MainMidlet midlet = null;
    private Thread gameThread = null;
    protected GameState currentState = null;

    protected static MainCanvas instance = null; // The current instance, used for other classes to access

    public static String version = "";
    public static String appName = "";
    
    protected Font hud = null; // Font for the HUD text

    public static boolean loaded = true;
    
    public static boolean remapEnabled = false;
    
    protected static ResourceManager resources = null;
    
    /* Registers the instance and creates the resource manager.
     */
    protected MainCanvas()
    {
        super();

        // Static fields outlive any one canvas, so they are cleared before this instance registers
        // itself.
        midlet = null;
        resources = null;
        // Set before the ResourceManager is built, since it receives this canvas. If its
        // construction throws IOException, resources stays null.
        instance = this;

        if (resources == null) 
        {
             try 
             {
                 resources = new ResourceManager(this, "/metainfo.bin");
             } 
             catch (IOException e)
             {
                 System.out.println("cannot initiate resource manager.");
             }
        }
    }
    
    
   /* 
    * Description
    * Enters full screen mode, reads the application properties,
    * starts the game thread and picks the HUD font.
    */     
    protected final void start(MainMidlet _midlet)
    {
        // Runs only once. Later calls return at once.
        if (started)
        {
            return;
        }

        // Before anything else, enter full screen mode.
        setFullScreenMode(true);
        
        // Read after entering full screen mode, which can change the canvas size.
        ResourceManager.updateScreenSize();
        
        midlet = _midlet;
        
        try
        {
            // getAppProperty returns null for a missing property, so a missing name throws here.
            // The exception is caught and appName stays as it was.
            version = midlet.getAppProperty("MIDlet-Version");
            appName = midlet.getAppProperty("MIDlet-Name").toUpperCase();
        }
        catch (Exception e)
        {
            System.out.println("Error with getting version number");
        }
        
        started = true;
        gameThread = new Thread(this);
       
        // Key arrays must exist before the thread starts, because every frame calls releaseKeys.
        initKeyArrays();
        
        gameThread.start();
        
        // Narrow screens use the smaller font
        if (ResourceManager.getScreenWidth() < 177)
        {
            hud = ResourceManager.getFont(1);
        }
        else 
        {
            hud = ResourceManager.getFont(0);
        }
        ResourceManager.updateScreenSize();
        // Until this runs, currentState is null and the loop only repaints.
        changeState("Switcher");
    }
    
    protected final void sizeChanged(int _w, int _h)
    {
        ResourceManager.updateScreenSize();
    }
    
    /**
     * DESCRIPTION: Paint callback from the system, passes paint to the
     *              current game state (used to render the game!)
     * PARAMETERS: The graphics canvas (as passed by the callback)
     */
    protected final void paint(Graphics g)
    {
        // A failing render is caught here so it does not escape the system paint callback. The HUD
        // is drawn after the state so it overlays the game.
        try 
        {
            if (currentState != null)
            {
                currentState.render(g);
            }
       
            drawHud(g);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    // Functions to set the text on the HUD
    public final void setRightText(String s) {
        rightText = s;
    }

    public final void setLeftText(String s) {
        leftText = s;
    }

    /**
     * Draws the HUD over a black swatch
     */
    private void drawHud(Graphics g)
    {
        if (hud == null)
        {
            return;
        }
        
        g.setColor(0);
        // The strip is the font height plus 2 pixels. With a 12 pixel font on a 320 pixel screen,
        // it covers y=306 to 319.
        g.fillRect(0, getHeight() - hud.lineHeight() - 2, getWidth(), hud.lineHeight() + 2);
        // While not loaded, both soft key texts are hidden and only LOADING... is shown.
        if (loaded)
        {
            if (leftText != null)
            {
                hud.drawText(g, leftText, 2, getHeight() - 1, Graphics.LEFT | Graphics.BOTTOM);
            }
            if (rightText != null)
            {
                hud.drawText(g, rightText, getWidth() - 2, getHeight() - 1, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
        else 
        {
            hud.drawText(g, "LOADING...", getWidth()/2, getHeight() - 1, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    // Get the size that the game can draw in
    public final int getPlayHeight()
    {
        // Matches the HUD strip: a 12 pixel font on a 320 pixel screen gives 306.
        if (hud == null) {
            return getHeight();
        } else 
           return getHeight() - hud.lineHeight() - 2; 
    }

    /**
     * DESCRIPTION: Our game loop, cycles as thread
     * while the game is running.
     * This calls all updates, repaints and services.
     * Also controls the FPS rate.
     */
    public final void run()
    {
        try
        {
            Thread.sleep(100);
        }
        catch (Exception _e) 
        { 
        }

        // 100000/1250 = 80 ms per frame, about 12.5 frames per second.
        final long simulationStep = 100000L/1250L;
        
        while (!finished)
        {
            // Frames run only while not paused. The outer loop keeps the thread alive until
            // finished is set.
            while (!paused && !finished)
            {
                // Time the work done in this frame
                long frameStart=System.currentTimeMillis();
                
                try
                {// Try to update
                    if (currentState != null)
                    {
                        currentState.update();
                    }
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
                // Done after update, so the state sees presses for keys released during the frame
                // before their counts are cleared.
                releaseKeys();
                repaint();
                // Blocks until the pending paint has completed, so render never overlaps the next
                // update.
                serviceRepaints();
                
                // Calc the latency of our system
                long frameEnd = System.currentTimeMillis();
                // For example, 20 ms of work gives 80 - 20 - 15 = 45 ms of sleep. At 50 ms of work
                // or more there is no sleep, and the next frame starts at once.
                long sleepTime = (simulationStep - (frameEnd - frameStart)) - 15;

                // If we have more than 15 milliseconds left,
                // sleep for that long
                if (sleepTime > 15)
                {
                    try
                    {
                        Thread.sleep(sleepTime);
                    }
                    catch (Exception _e)
                    {
                        System.out.println("DashEngine.run: Error in Thread.sleep: " + _e);
                    }
                }
            }
        }
        shutdown();
    }

    /**
     * DESCRIPTION: System event when the game is hidden. We just pause
     * the game to conserve resources.
     */
    protected final void hideNotify()
    {
        if (!paused)
        {
        	// Clears counts so keys held when the canvas was hidden do not stay pressed. The
        	// paused flag makes repeated notifications harmless.
        	initKeyArrays();
            
            ResourceManager.pauseSound();
            if (currentState != null)
            {
                currentState.onHide();
            }
            paused = true;
        }
    }

    /**
     * DESCRIPTION: System event when the game is shown again.
     * We just resume the game.
     */
    protected final void showNotify()
    {
        if (paused)
        {
        	initKeyArrays();
            
            ResourceManager.resumeSound();
            if (currentState != null)
            {
                currentState.onShow();
            }
            paused = false;
        }
    }
    
    /*
     * Create a map from key codes to key indices.
     */
    private static void initKeyMap() {
        // The map is built once. Later changes to keyCodes or the app properties are ignored.
        if (keyLookup != null) {
            return;
        }
        
        // Needs instance, since getKeyCode is an instance method.
        keyCodes[0] = instance.getKeyCode(Canvas.UP);
        keyCodes[1] = instance.getKeyCode(Canvas.DOWN);
        keyCodes[2] = instance.getKeyCode(Canvas.LEFT);
        keyCodes[3] = instance.getKeyCode(Canvas.RIGHT);
        
        int selectKey = instance.getKeyCode(Canvas.FIRE);
        
        // FIRE is not mapped when it equals KEY_NUM5. Otherwise the code would appear twice, and
        // the later index 12 would take it in the lookup.
        if (selectKey != Canvas.KEY_NUM5){
        
            keyCodes[4] = selectKey;
        } 
        
        try 
        {
            // Values are parsed as decimal ints. A bad value throws, and any properties after it
            // are not read.
            if (midlet.getAppProperty("SOFTKEY_LEFT") != null)
            {
                int softKeyLeftCode = Integer.parseInt(midlet.getAppProperty("SOFTKEY_LEFT"));
                keyCodes[5] = softKeyLeftCode;
            }
            
            if (midlet.getAppProperty("SOFTKEY_RIGHT") != null)
            {
                int softKeyRightCode = Integer.parseInt(midlet.getAppProperty("SOFTKEY_RIGHT"));
                keyCodes[6] = softKeyRightCode;
            }
            
            if (midlet.getAppProperty("KEY_BACK") != null)
            {
                int backKeyCode = Integer.parseInt(midlet.getAppProperty("KEY_BACK"));
                keyCodes[7] = backKeyCode;
            }
        } 
        catch (Exception e) {}
        
        // get the range...
        int min = keyCodes[0];
        int max = keyCodes[0];

        for (int i=1; i<keyCodes.length; i++) {
            min = Math.min(min, keyCodes[i]);
            max = Math.max(max, keyCodes[i]);
        }
        
        // The table size is the spread of all codes. One property value far from the others makes
        // the table large.
        keyRange = max - min + 1;
        keyOffset = -min;
        keyLookup = new int[keyRange];
        
        // Fill in keyLookup. We need a weird value to signify
        // that the key isn't found.
        for (int i=0; i<keyLookup.length; i++) {
            // -69 marks an untracked code. keyIndex returns the same value for codes outside the
            // table, and callers compare against it.
            keyLookup[i] = -69;
        }
        
        // Now fill out the lookup
        for (int i=0; i<keyCodes.length; i++) {
            // If two entries share a code, the higher index wins.
            keyLookup[ keyCodes[i] + keyOffset ] = i;
        }
    }
    
    private static int keyIndex(int code) {
        
        if (keyLookup == null) {
            initKeyMap();
        }
        
        if (code + keyOffset >= keyLookup.length || code + keyOffset < 0) {
            return -69;
        } else {
            return keyLookup[code + keyOffset];
        }
    }
    
    protected final void keyPressed(int code) {
        // Presses are ignored while paused. Releases are not.
        if (paused) {
            return;
        }
        
        int index;

        if ( (index = keyIndex(code)) == -69) {
            return;
        }
        
        // Clearing keyHeld keeps a press that follows a release in the same frame from being reset
        // by releaseKeys.
        keyPressCounts[index]++;
        keyHeld[index] = false;
        
        if (currentState != null)
        {
            if (loaded == true)
            {  
                // Unless remapping is enabled, key 6 is reported as key 7
                if (remapEnabled == false)
                {
                    if (index == 6)
                    {
                        index = 7;
                    }
                }
            }
            
            currentState.keyPressed(index);        
        }
    }

    
    protected final void keyReleased(int code) {
        int index;
        if ( (index = keyIndex(code)) == -69) {
            return;
        }
        
        // The count is cleared at the end of the next frame, not here.
        keyHeld[index] = true;
        if (currentState != null)
            currentState.keyReleased(index);
    }
    
    private static void releaseKeys() {
        // 20 must equal the length of keyCodes and of the key arrays.
        for (int i=0; i<20; i++) {
            if (keyHeld[i]) {
                keyPressCounts[i] = 0;
                keyHeld[i] = false;
            }
        }
    }
    
    private static void initKeyArrays() {
        if (keyPressCounts == null) {
            keyPressCounts = new int[20];
        }
        
        if (keyHeld == null) {
            keyHeld = new boolean[20];
        }
        
        for (int i=0; i<20; i++) {
            keyPressCounts[i] = 0;
            keyHeld[i] = false;
        }
    }
    
    public static int getGameActionAt(int index) {
        try {
            // Returns 0 if the index is outside keyCodes or getGameAction rejects the code.
            return instance.getGameAction(keyCodes[index]);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Full exit: stops the music and destroys the MIDlet.
     */
    protected final void shutdown()
    {
        // Only the first call stops music and destroys the MIDlet.
        if (!finished)
        {
            finished = true;
            ResourceManager.stopMusic(true);

            midlet.notifyDestroyed();
        }
    }

    /**
     * DESCRIPTION: Core method called by the game to set
     * the current state.
     *
     * PARAMETERS: The string id for the desired game
     * state.
     */
    public final void changeState(String _gameState)
    {
        try
        {
            // This compares by reference, so it matches only the same interned literal. Unknown
            // ids leave currentState unchanged.
            if (_gameState == "Switcher")
            {
                currentState = new GameSwitcher();
                currentState.setHost(this);
            }
        }
        catch (Exception e) 
        { 
            e.printStackTrace();
            abort();
        }
    }

    /**
     * DESCRIPTION: Called from the lower level when there's
     * an error of some type. Shuts the game down.
     */
    public final void abort()
    {
        // Just exit
        shutdown();
    }

    // The canvas provides no objects
    public final Object getObject(String _request)
    {
        return null;
    }
}
