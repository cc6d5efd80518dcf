/*
 * Acts as the one GameState the canvas drives and also as host for the game's own screens. It
 * holds a single current state, forwards update, render and key input to it, and swaps it in
 * changeState, which disposes the old screen before building the new one from a string id. It also
 * keeps the save data and preferences that screens fetch through getObject. On system hide and
 * show it records and restores the music, and it waits out a level build that is still in
 * progress.
 */
import javax.microedition.lcdui.Graphics;

public final class GameSwitcher implements GameState, GameHost
{
    public SaveGame saveGame;

    public SaveData prefs;
	
	public boolean justWarped;

    public Avatar avatar;
    public int musicTrack;//music track currently requested, -1 if none
	
    public boolean pendingSave;
    public byte status;
	
    /**
     * Music playback captured by onHide; onShow replays it only when savedPlaying is true and
     * savedPosition is no longer -1.
     */
    protected int savedTrack = -1;
    protected boolean savedPlaying = false;
    protected int savedPosition = -1;
    /**
     * Set when the system hid the game during a level build, so onShow knows to start that level's
     * track.
     */
    protected boolean waitingForResume = false;

	public GameSwitcher()
	{
      prefs = new SaveData();
      saveGame = new SaveGame();

      // Default preferences are version 1 and no deaths, and each of the ten slots is named "KDE"
      // with score 0; coins keeps the int default of 0.
      prefs.version = 1;
      prefs.totalDeaths = 0;
      for (int i=0; i<SaveData.MAX_CHARACTERS; i++) {
          prefs.characters[i].name = "KDE";
          prefs.characters[i].score = 0L;
      }
	  justWarped = false;
	  musicTrack = -1;//music isn't playing
	  // Starts true and is set true again on entering the options screen; getObject hands it out
	  // wrapped in a Boolean.
	  pendingSave = true;
      status = 0;
	}

	public final void render(Graphics g)
	{
        // With no current state, for example after an unknown id or between dispose and the next
        // build, the whole screen is cleared to black.
        if (state != null)
        {
            state.render(g);
        }
        else
        {
            int w = ResourceManager.getScreenWidth();
            int h = ResourceManager.getScreenHeight();
            
            g.setColor(0);
            g.fillRect(0, 0, w, h);
        }
	}

    public final boolean keyPressed(int k)
    {
        // The state's own return value is ignored, so the switcher always reports the key as
        // handled.
        if (state != null) state.keyPressed(k);
        return true;
    }

    public final boolean keyReleased(int k)
    {
        if (state != null) state.keyReleased(k);
        return true;
    }

    public final void update()
    {
        if (state != null) state.update();
    }

    public final void onHide()
    {
        // Capture track and position before stopping the music, so onShow can resume the same
        // track from the same spot.
        savedPlaying = ResourceManager.isMusicPlaying();
        
        if (savedPlaying) 
        {
            savedTrack = ResourceManager.getMusicTrack();
            savedPosition = ResourceManager.getMusicPosition();
        }
        
        ResourceManager.stopMusic(true);
        
        // A null state with loadingLevel set means changeState is still inside the level
        // constructor; this sleeps in 50 ms steps until that flag clears, then forwards the hide
        // to the newly built level if one exists.
        if (state != null) 
        {
            state.onHide();
        }
        else if (loadingLevel == true)
        {
            // Wait until the level has finished loading
            waitingForResume = true;
            while (loadingLevel == true) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }
            if (state != null) state.onHide();
        }
    }

    public final void onShow()
    {
        // Resume the track onHide recorded, at its saved position.
        if (savedPlaying == true && savedPosition != -1)
        {
            ResourceManager.playMusic(savedTrack, savedPosition, savedPlaying);
        }
        // Restart the level's music if the game was hidden while a level loaded
        if (waitingForResume == true && ResourceManager.getSoundMode() != 0)
        {
            waitingForResume = false;
            // Track table indexed by the level's levelIndex, so levelIndex must lie in 0..15; for
            // example, index 3 gives the fourth entry, 149. The cast requires the state built
            // during the load to be a CharacterSelect.
            int[] musicList = {147, 147, 148, 149, 149, 144, 150, 151,
                               144, 152, 152, 144, 153, 153, 153, 146};

            int levelIndex = ((CharacterSelect)state).levelIndex;
            if (musicList[levelIndex] != -1) {
                ResourceManager.playMusic(musicList[levelIndex], -1, false);
                // Remember the requested track in musicTrack.
                musicTrack = musicList[levelIndex];
            }
        }
        
    	if (state != null) 
        {
            state.onShow();
        }
    }

    GameHost host;

    /**
     * Must run before any other call: it stores the host that abort forwards to and creates the
     * title screen as the first state.
     */
    public final void setHost(GameHost _host)
    {
        host = _host;
        state = new TitleState(this);
    }

    /**
     * Volatile so that onHide, looping on another thread, sees this flag being set and cleared
     * around the level build.
     */
    private volatile boolean loadingLevel = false;

    /**
     * Ids are matched with ==, that is by reference, so callers must pass the same string
     * literals; an unknown id leaves state null, which render shows as a black screen.
     */
    public final void changeState(String nextStateID)
    {
        if (state != null)
        {
            state.dispose();
            state = null;
        }

        try
        {
            if (nextStateID == "level") 
            {
                // Clearing loaded and forcing an immediate repaint makes the canvas show its
                // loading text before the slow build starts.
                MainCanvas.loaded = false;
                MainCanvas.instance.repaint();
                MainCanvas.instance.serviceRepaints();
                ResourceManager.freeMemory();

                int done = 0;
                int attempts = 0;

                // Try up to three times to build the level
                while (done == 0 && attempts < 3) {
                    try 
                    {
                        attempts++;
                        loadingLevel = true;
                        state = new CharacterSelect(this, saveGame.level, saveGame.checkpoint);
                        loadingLevel = false;
                        done = 1;
                    } catch (Throwable t) {
                        t.printStackTrace();
                        // After a failed build, memory is freed three times and the build is
                        // retried; on the third failure the flag is cleared first so a waiting
                        // onHide can return, and then the game aborts.
                        if (attempts == 3)
                        {
                            loadingLevel = false;
                            abort();
                        } else
                        for (int i = 0; i < 3; i++) {
                            ResourceManager.freeMemory();
                        }
                    }
                }
            }
            else if (nextStateID == "gs_Intro")
            {
                // Each menu id selects a MenuScreen mode number; the second argument is 0 for all
                // of them.
                state = new MenuScreen(this, 7, 0);
            }
            else if (nextStateID == "gs_NewGame")
            {
                state = new MenuScreen(this, 5, 0);
            }
            else if (nextStateID == "gs_LevelSelect")
            {
                state = new MenuScreen(this, 6, 0);
            }
            else if (nextStateID == "gs_InputName")
            {
                state = new MenuScreen(this, 13, 0);
            }
            else if (nextStateID == "gs_SelectCharacter")
            {
                state = new MenuScreen(this, 14, 0);
            }
            else if (nextStateID == "gs_Menu")
            {
                state = new MenuScreen(this, 0, 0);
            }
            else if (nextStateID == "gs_Help")
            {
                state = new MenuScreen(this, 1, 0);
            }
            else if (nextStateID == "gs_About")
            {
                state = new MenuScreen(this, 2, 0);
            }
            else if (nextStateID == "gs_Credits")
            {
                state = new MenuScreen(this, 15, 0);
            }
            else if (nextStateID == "gs_Options")
            {
                pendingSave = true;
                state = new MenuScreen(this, 3, 0);
            }
            else if (nextStateID == "gs_Death")
            {
                state = new MenuScreen(this, 4, 0);
            }
            else if (nextStateID == "gs_Prologue")
            {
                state = new MenuScreen(this, 8, 0);
            }
            else if (nextStateID == "gs_Epilogue")
            {
                state = new MenuScreen(this, 9, 0);
            }
            else if (nextStateID == "gs_Splash")
            {
                state = new MenuScreen(this, 10, 0);
            }
            else if (nextStateID == "gs_Highscores")
            {
                state = new MenuScreen(this, 12, 0);
            }
            else if (nextStateID == "gs_QuitConfirm")
            {
                state = new MenuScreen(this, 16, 0);
            }
        }
        catch (Throwable e)
        {
            // Any failure while building a screen shuts the game down through the host.
            e.printStackTrace();
            abort();
        }
    }

    public final void abort()
    {
        // Releases resources and disposes the current screen, then hands off to the host, whose
        // abort on the canvas ends the MIDlet.
        ResourceManager.cleanup(1);

        if (state != null)
        {
            state.dispose();
            state = null;
        }
        
        host.abort();
    }

    /**
     * Screens fetch shared objects by key, again matched by reference; flags come back as new
     * Boolean objects and unknown keys give null.
     */
    public final Object getObject(String objID)
    {
        if (objID == "SaveGame") { return saveGame; }
        else if (objID == "SavePrefs") { return prefs; }
        else if (objID == "JUSTWARPED") {
        	return new Boolean(justWarped);
        }
        else if (objID == "playerStats") {
            return saveGame.player;
        }
        else if (objID == "AVATAR") {
            return avatar;
        }
        else if (objID == "dushEngineSuxx0rz") {
            return new Boolean(pendingSave);
        }

        else return null;
    }

    GameState state = null;

    /**
     * Nothing to release here; the current state is disposed by changeState and abort instead.
     */
    public final void dispose()
    {
    }
	
	public final String toString() {
		return "(switcher, m_gameState " + state +")";
	}
}
