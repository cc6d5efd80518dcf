/*
 * Drives the game's front-end screens: the title menu, text pages, sound options, the death retry
 * prompt, the overwrite-save prompt, stage select, a timed splash, scrolling text, the logo intro,
 * high scores, initials entry, character select and the quit prompt. The constructor stores
 * screenId and calls setHost, which resets shared fields, lays out the box for that screen and
 * sets the soft-key labels. After that, render draws the screen, update advances the timed and
 * scrolling screens, and keyPressed reacts to input. Both update and keyPressed move on by passing
 * a state name to manager.changeState. The fields cursor, choice, stage and textY are reused with
 * a different meaning on each screen. Scores and settings are written through SaveStorage, with
 * the save game in slot 0 and the preferences in slot 1.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One instance serves one screen. All per-screen behaviour is picked by switching on screenId in
 * setHost, render, update and keyPressed, so a new screen needs a case in each switch that should
 * handle it.
 */
final class MenuScreen implements GameState, InputHandler
{

    /**
     * Cases exist for 0 to 10 and 12 to 16. Any other value reaches the default branches: render
     * then only clears to black, and the back key still leads to gs_Menu.
     */
    public int screenId;

    /**
     * Framed box behind most screens. setHost sets it to null and rebuilds it only for screens
     * that draw it; screens 7, 8, 9 and 10 never create or read it.
     */
    private MenuBox menuBox;

    /**
     * This field means something different on each screen. On screen 6 it is the highest stage
     * index that can be picked, taken from saveGame.maxDoor. On screen 14 it is the chosen
     * character, 0 or 1. On screen 16, 0 means the exit-game prompt and any other value means
     * quit-to-menu.
     */
    private int stage;

    /**
     * Logo sprite 3. Screen 0 always draws it, screens 6 and 12 to 14 draw it only when tallLayout
     * is true, and screen 10 animates it.
     */
    private Sprite logo;

    /**
     * Font 1 when the screen is narrower than 177 pixels, otherwise font 0. Most box sizes are
     * multiples of its char width and line height.
     */
    private Font font;

    /**
     * Two-way answer on screens 4, 5 and 16, set to 1 by setHost. On screens 4 and 5, a value of 1
     * shows YES or CONTINUE. On screen 16 the value indexes yesNo, so 1 shows YES.
     */
    private byte choice;

    /**
     * Value of ResourceManager.time() when the screen was set up. Screens 4, 7 and 10 measure
     * elapsed time from it, and on screen 0 update refreshes it.
     */
    private long startTime;

    /**
     * Text page used by screens 1, 2 and 15, which pass every key to it.
     */
    private Menu menu;

    /**
     * Indexed by ResourceManager.getSoundMode(), so the sound mode must stay between 0 and 2. The
     * array length is the wrap modulus on the options screen.
     */
    private String[] soundOptions = { "OFF", "MUSIC", "SFX" };

    /**
     * Indexed by choice on screen 16. Its length of 2 is the wrap modulus for that prompt.
     */
    private String[] yesNo = { "NO", "YES" };

    // Key sequence that grants extra lives on the title menu
    private int[] cheatCode = { 0, 0, 1, 1, 2, 3, 2, 3, 12, 14, 10 };

    /**
     * Number of cheatCode entries matched in a row by keyReleased. Screen 0 resets it to 0 in
     * setHost. Once it reaches the array length of 11, keyReleased stops comparing keys.
     */
    private int cheatIndex;

    /**
     * Number of title-menu rows that fit on screen, never less than 1. With a single row the title
     * shows one item between arrows, and keys 0, 1, 9 and 15 no longer move the cursor.
     */
    private int visibleRows;

    /**
     * Index of the first title item drawn. keyPressed keeps cursor inside scrollOffset to
     * scrollOffset + visibleRows - 1.
     */
    private int scrollOffset;

    /**
     * On screen 0 this is the title item, 0 to 6. On screen 3 it is 0 for the sound row and 1 for
     * the second row.
     */
    private int cursor;

    /**
     * True when the screen has room for the logo above the tallest box. Screens 6, 13 and 14 then
     * centre their box at two thirds of the height instead of one half.
     */
    private boolean tallLayout;

    /**
     * Taken from saveGame.status == 1 on screen 5. It picks the heading and which half of
     * prefs.characters, 0 to 4 or 5 to 9, the score goes into.
     */
    private boolean hardMode;

    /**
     * Text block for screens 8, 9, 12 and 16. On the scrolling screens its height decides when the
     * text has left the screen.
     */
    private Menu titleMenu;

    /**
     * Second block on screen 9. It starts 50 pixels below the title and scrolls once the title has
     * stopped.
     */
    private Menu subtitleMenu;

    /**
     * On screens 8 and 9 this is the title's top edge: it starts at the screen height and drops by
     * one on each update. On screen 6 it is the chosen stage, from 0 to stage, and indexes
     * stageNames, stageSprites and levels.
     */
    private int textY;

    /**
     * Top edge of subtitleMenu on screen 9.
     */
    private int subtitleY;

    /**
     * Reset by setHost. On screen 10 it makes sound 141 start only once. On screen 9 it is set
     * when the title reaches mid-screen.
     */
    private boolean oneShotDone;

    /**
     * Initials entry field on screen 13. Its text becomes saveGame.playerName.
     */
    private NameInput nameInput;

    /**
     * Portraits A and B are drawn for character 0, and C and D for character 1. All four are
     * placed using the size of portraitA's frame 0.
     */
    Portrait portraitA;

    Portrait portraitB;

    Portrait portraitC;

    Portrait portraitD;

    /**
     * Host that switches states by name and returns shared objects from getObject. Some screens
     * cast it to GameSwitcher and others to CharacterSelect, so each screen must run under the
     * matching host type.
     */
    protected GameHost manager;

    /**
     * Builds the five-line high score text for the normal half (hard false, slots 0 to 4) or the
     * hard half (slots 5 to 9) of prefs.characters. It works on a local array of rows and may add
     * the current run's score to it. Each line is then formatted and joined, and the result is set
     * on target.
     */
    private void buildHighscoreText(boolean hard, Menu target)
    {
        SaveGame save = (SaveGame) this.manager.getObject("SaveGame");
        SaveData prefs = (SaveData) this.manager.getObject("SavePrefs");
        CharacterSlot[] slots = new CharacterSlot[5];
        int offset = 0;
        if (hard)
        {
            offset = 5;
        }

        for (int index = offset; index < offset + 5; index++)
        {
            slots[index - offset] = new CharacterSlot(prefs.characters[index]);
        }

        // Insert the current run's score into the copied table
        if (save.status == 1 && hard || save.status == 0 && !hard)
        {
            // A score of zero is never shown in the table.
            if (save.player.score > 0L)
            {
                String name = save.playerName;
                long score = save.player.score;

                for (int rank = 0; rank < 5; rank++)
                {
                    // Because the test is >=, a tie places the new score above the old one.
                    // Example: with 500, 400, 300, 200, 100 and a run of 300, rank 2 matches. That
                    // row moves to rank 3, the old rank 3 moves to 4, and 100 drops out.
                    if (score >= slots[rank].score)
                    {
                        CharacterSlot previous = new CharacterSlot(slots[rank]);
                        slots[rank].name = name;
                        slots[rank].score = score;

                        // The loop stops above rank + 1 because that slot receives the displaced
                        // row saved in previous.
                        for (int shift = 4; shift > rank + 1; shift--)
                        {
                            slots[shift] = new CharacterSlot(slots[shift - 1]);
                        }

                        // When the new score lands in the last row, there is no room for the
                        // displaced row and it is dropped.
                        if (rank + 1 < 5)
                        {
                            slots[rank + 1] = new CharacterSlot(previous);
                        }
                        break;
                    }
                }
            }
        }

        String text = "";

        for (int rank = 0; rank < 5; rank++)
        {
            // Each line is the rank, ". " and the name. Names shorter than 3 characters are padded
            // with spaces; longer names get no padding.
            String line = text + (rank + 1) + ". " + slots[rank].name;

            for (int pad = 0; pad < 3 - slots[rank].name.length(); pad++)
            {
                line = line + " ";
            }

            String scoreText = String.valueOf(slots[rank].score);
            // Scores above 9999 are shown in whole thousands: 12345 becomes "12K", which the loop
            // below pads to "   12K". Only the score in this local row array is divided.
            if (slots[rank].score > 9999L)
            {
                slots[rank].score /= 1000L;
                scoreText = slots[rank].score + "K";
            }

            // Right-aligns the score in 6 characters. Longer strings are left unchanged.
            while (scoreText.length() < 6)
            {
                scoreText = " " + scoreText;
            }

            text = line + scoreText + "\n";
            // Screens taller than 146 pixels get a blank line after each row.
            if (ResourceManager.getScreenHeight() > 146)
            {
                text = text + "\n";
            }
        }

        target.setText(text);
    }

    /**
     * Inserts the current score into the first five rows of prefs.characters, that is the normal
     * table, then clears the run and writes the save to slot 0. The prefs object is changed in
     * memory only and is not written here.
     */
    private void saveScore()
    {
        SaveGame save = ((GameSwitcher) this.manager).saveGame;
        SaveData prefs = (SaveData) this.manager.getObject("SavePrefs");
        int rank = 0;

        while (rank < 5)
        {
            // The test needs a strictly higher score, so a tie goes below the stored row. Example:
            // with 500, 400, 300, 200, 100 and a run of 300, rows 0 to 2 are skipped. The score
            // goes into row 3, 200 moves to row 4, and 100 is lost.
            if (save.player.score <= prefs.characters[rank].score)
            {
                ++rank;
                continue;
            }

            for (int shift = 4; shift > rank; shift--)
            {
                prefs.characters[shift].score = prefs.characters[shift - 1].score;
                prefs.characters[shift].name = prefs.characters[shift - 1].name;
            }

            prefs.characters[rank].score = save.player.score;
            prefs.characters[rank].name = save.playerName;
            break;
        }

        // Runs whether or not the score placed. When nothing placed, the loop ends with rank at 5.
        save.player.score = 0L;
        save.playerName = "KDE";

        try
        {
            // A write failure only prints a stack trace, and the in-memory reset is kept.
            SaveStorage.write(0, save.toBytes());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * screenId and stage are stored before setHost because its switch reads both. Screen 16 reads
     * stage, and screen 6 overwrites it.
     */
    public MenuScreen(GameHost host, int screenId, int stage)
    {
        if (this.manager == null)
        {
            this.manager = host;
        }

        this.screenId = screenId;
        this.stage = stage;
        this.setHost(host);
    }

    /**
     * Rebuilds all layout for the current screenId: chooses the font, clears menuBox, menu,
     * startTime, oneShotDone and the portraits, and computes visibleRows and tallLayout. It then
     * creates the objects for the screen and sets the soft-key labels. render and keyPressed rely
     * on the objects made here.
     */
    public final void setHost(GameHost host)
    {
        if (ResourceManager.getScreenWidth() < 177)
        {
            this.font = ResourceManager.getFont(1);
        } else
        {
            this.font = ResourceManager.getFont(0);
        }

        SoundManager.setActive(1, false);
        SoundManager.setActive(0, false);
        this.logo = ResourceManager.getSprite(3);
        this.menuBox = null;
        this.menu = null;
        this.startTime = 0L;
        this.oneShotDone = false;
        // Fits title rows into two thirds of the height, after room for the two arrow sprites.
        // Example: height 320, sprite 172 height 8, sprite 90 height 4, line height 10. Then (213
        // - 20) / (10 + 6 + 8 + 2) = 193 / 26 = 7 rows. The divisor equals the row step used in
        // render.
        this.visibleRows = (ResourceManager.getScreenHeight() * 2 / 3 - (ResourceManager.getSprite(172).height() + 2) * 2) / (this.font.lineHeight() + 6 + ResourceManager.getSprite(90).height() * 2 + 2);
        // Very short screens give 0, which would draw no item at all.
        if (this.visibleRows == 0)
        {
            this.visibleRows = 1;
        }

        // Requires room for two frame edges, the top third for the logo, and the taller of the
        // character box (14 lines) or the stage box (11 lines plus the stage picture).
        this.tallLayout = ResourceManager.getScreenHeight() >= ResourceManager.getSprite(90).height() * 2 + ResourceManager.getScreenHeight() / 3 + Math.max(this.font.lineHeight() * 14, this.font.lineHeight() * 11 + ResourceManager.getSprite(251).height());
        this.portraitA = null;
        this.portraitB = null;
        this.portraitC = null;
        this.portraitD = null;
        Rect bounds;
        switch (this.screenId)
        {
            case 0:
            {
                // Each visit to the title restarts the cheat match, resets lives to 6 and sets
                // musicTrack to -1.
                this.cheatIndex = 0;
                SaveGame save = ((GameSwitcher) this.manager).saveGame;
                save.player.lives = 6;
                bounds = new Rect();
                bounds.width = this.font.charWidth() * 15;
                bounds.height = this.font.lineHeight() + 6;
                // The box sits at three quarters of the height. If that would overlap the logo, it
                // is pushed to 25 pixels below the logo height.
                bounds.y = ResourceManager.getScreenHeight() * 3 / 4 - bounds.height / 2;
                if (bounds.y < this.logo.height() + 25)
                {
                    bounds.y = this.logo.height() + 25;
                }

                bounds.x = ResourceManager.getScreenWidth() / 2 - bounds.width / 2;
                // One row-sized box. In the multi-row layout render moves it to each row in turn.
                this.menuBox = new MenuBox(bounds, 90, 91, 92, false, 0);
                this.cursor = 0;
                this.scrollOffset = 0;
                ((GameSwitcher) this.manager).musicTrack = -1;
                break;
            }
            case 1:
            case 2:
            case 15:
            {
                // Insets the screen rectangle by the frame sprite's size. Subtracting twice the
                // new x and y gives equal margins on both sides when the screen rectangle starts
                // at 0,0.
                bounds = new Rect(ResourceManager.getScreenRect());
                bounds.x += ResourceManager.getSprite(90).width();
                bounds.y += ResourceManager.getSprite(90).height();
                bounds.width -= bounds.x * 2;
                bounds.height -= bounds.y * 2;
                this.menuBox = new MenuBox(bounds, 90, 91, 92, false, 0);
                // White text, since 16777215 is 0xFFFFFF. The font is always font 1, whatever the
                // screen width.
                this.menu = new Menu(bounds, 16777215, 0, ResourceManager.getFont(1));
                if (this.screenId == 1)
                {
                    this.menu.setText(ResourceManager.text(177));
                } else if (this.screenId == 15)
                {
                    this.menu.setText(ResourceManager.text(175));
                } else
                {
                    // The about page puts the application name and version above text 176.
                    String about = MainCanvas.appName + "\nVERSION " + MainCanvas.version + "\n\n" + ResourceManager.text(176);
                    this.menu.setText(about);
                }
                break;
            }
            case 3:
            {
                // Box 11 characters wide and three lines tall, holding the SOUND label, the mode
                // row and the second row.
                bounds = new Rect();
                bounds.width = this.font.charWidth() * 11;
                bounds.height = this.font.lineHeight() * 3 + 9;
                bounds.x = ResourceManager.getScreenWidth() / 2 - bounds.width / 2;
                bounds.y = ResourceManager.getScreenHeight() / 2 - bounds.height / 2;
                this.menuBox = new MenuBox(bounds, 90, 91, 92, false, 0);
                break;
            }
            case 4:
            {
                bounds = new Rect();
                bounds.width = this.font.charWidth() * 11;
                bounds.height = this.font.lineHeight() * 7;
                bounds.y = ResourceManager.getScreenHeight() / 2 - bounds.height / 2;
                bounds.x = ResourceManager.getScreenWidth() / 2 - bounds.width / 2;
                this.menuBox = new MenuBox(bounds, 90, 91, 92, false, 0);
                // Screen 4 records its start time, sets musicTrack to -1 and plays sound 143.
                this.startTime = ResourceManager.time();
                this.choice = 1;
                ((GameSwitcher) this.manager).musicTrack = -1;
                ResourceManager.playSound(143, 1, false);
                break;
            }
            case 5:
            {
                this.hardMode = ((GameSwitcher) this.manager).saveGame.status == 1;
                bounds = new Rect();
                bounds.width = this.font.charWidth() * 11;
                bounds.height = this.font.lineHeight() * 7;
                bounds.y = ResourceManager.getScreenHeight() / 2 - bounds.height / 2;
                bounds.x = ResourceManager.getScreenWidth() / 2 - bounds.width / 2;
                this.menuBox = new MenuBox(bounds, 90, 91, 92, false, 0);
                this.choice = 1;
                break;
            }
            case 6:
            {
                // The highest stage that can be picked comes from saveGame.maxDoor. It must be at
                // most 6, because stageNames and levels have 7 entries.
                this.stage = ((GameSwitcher) this.manager).saveGame.maxDoor;
                // Stage select always starts on the first stage.
                this.textY = 0;
                bounds = new Rect();
                bounds.width = ResourceManager.getSprite(251).width() + 12;
                // The box holds the two heading lines, the stage picture and the name row at the
                // bottom.
                bounds.height = this.font.lineHeight() * 11 + ResourceManager.getSprite(251).height();
                if (this.tallLayout)
                {
                    bounds.y = ResourceManager.getScreenHeight() * 2 / 3 - bounds.height / 2;
                } else
                {
                    bounds.y = ResourceManager.getScreenHeight() / 2 - bounds.height / 2;
                }

                bounds.x = ResourceManager.getScreenWidth() / 2 - bounds.width / 2;
                this.menuBox = new MenuBox(bounds, 90, 91, 92, false, 0);
                break;
            }
            case 7:
            {
                this.startTime = ResourceManager.time();
                break;
            }
            case 8:
            {
                // Scroll text 183 is as wide as the screen and starts just below the bottom edge.
                this.titleMenu = new Menu(ResourceManager.text(183), ResourceManager.getScreenWidth(), ResourceManager.getFont(0));
                this.textY = ResourceManager.getScreenHeight();
                ResourceManager.playSound(145, -1, false);
                break;
            }
            case 9:
            {
                this.titleMenu = new Menu(ResourceManager.text(182), ResourceManager.getScreenWidth(), ResourceManager.getFont(0));
                this.subtitleMenu = new Menu(ResourceManager.text(175), ResourceManager.getScreenWidth(), ResourceManager.getFont(0));
                this.textY = ResourceManager.getScreenHeight();
                // The subtitle starts 50 pixels below the title, so it enters the screen later.
                this.subtitleY = this.textY + 50;
                ResourceManager.playSound(142, -1, false);
                break;
            }
            case 10:
                // The intro turns music off and sets currentTrack to -1 before the logo animation.
                this.startTime = ResourceManager.time();
                ResourceManager.setMusic(false);
                ResourceManager.currentTrack = -1;
                break;
            case 12:
            {
                SaveGame stored = new SaveGame();

                try
                {
                    // A load failure is only logged. The table below is built from the SaveGame
                    // object returned by the manager, not from this loaded copy.
                    stored.fromBytes(SaveStorage.load(0));
                } catch (Exception e)
                {
                    System.out.println("Could not load savegame in init highscores: " + e);
                }

                bounds = new Rect(ResourceManager.getScreenRect());
                bounds.x += ResourceManager.getSprite(90).width();
                bounds.y += ResourceManager.getSprite(90).height();
                bounds.width -= bounds.x * 2;
                bounds.height -= bounds.y * 2;
                this.menuBox = new MenuBox(bounds, 90, 91, 92, false, 0);
                // 16 characters is enough for a formatted row: 3 for the rank, 3 for the name and
                // 6 for the score make 12.
                this.titleMenu = new Menu(null, 16 * ResourceManager.getFont(0).charWidth(), ResourceManager.getFont(0));
                // Only the normal half of the table (slots 0 to 4) is shown here.
                this.buildHighscoreText(false, this.titleMenu);
                break;
            }
            case 13:
            {
                bounds = new Rect();
                bounds.width = this.font.charWidth() * 15;
                bounds.height = this.font.lineHeight() * 11;
                if (this.tallLayout)
                {
                    bounds.y = ResourceManager.getScreenHeight() * 2 / 3 - bounds.height / 2;
                } else
                {
                    bounds.y = ResourceManager.getScreenHeight() / 2 - bounds.height / 2;
                }

                bounds.x = ResourceManager.getScreenWidth() / 2 - bounds.width / 2;
                // The entry field is 4 characters wide and 12 pixels high. It sits six lines below
                // the box top, centred across the box.
                Rect inputBounds = new Rect(bounds);
                inputBounds.height = 12;
                inputBounds.y += this.font.lineHeight() * 6;
                inputBounds.width = this.font.charWidth() * 4;
                inputBounds.x = bounds.x + bounds.width / 2 - inputBounds.width / 2;
                this.menuBox = new MenuBox(bounds, 90, 91, 92, false, 0);
                this.nameInput = new NameInput(inputBounds, 3, 0, 172);
                this.cursor = 0;
                break;
            }
            case 14:
            {
                // Four portraits are built every time screen 14 is set up. render picks a pair by
                // the chosen character.
                this.portraitA = new Portrait();
                this.portraitA.setId(10);
                this.portraitB = new Portrait();
                this.portraitB.setId(11);
                this.portraitC = new Portrait();
                this.portraitC.setId(72);
                this.portraitD = new Portrait();
                this.portraitD.setId(73);
                bounds = new Rect();
                bounds.width = this.font.charWidth() * 15;
                bounds.height = this.font.lineHeight() * 14;
                if (this.tallLayout)
                {
                    bounds.y = ResourceManager.getScreenHeight() * 2 / 3 - bounds.height / 2;
                } else
                {
                    bounds.y = ResourceManager.getScreenHeight() / 2 - bounds.height / 2;
                }

                bounds.x = ResourceManager.getScreenWidth() / 2 - bounds.width / 2;
                this.menuBox = new MenuBox(bounds, 90, 91, 92, false, 0);
                break;
            }
            case 16:
            {
                bounds = new Rect();
                bounds.width = this.font.charWidth() * 15;
                bounds.height = this.font.lineHeight() * 7;
                bounds.y = ResourceManager.getScreenHeight() / 2 - bounds.height / 2;
                bounds.x = ResourceManager.getScreenWidth() / 2 - bounds.width / 2;
                this.menuBox = new MenuBox(bounds, 90, 91, 92, false, 0);
                this.choice = 1;
                // Screen 16 asks EXIT GAME? when stage is 0, otherwise QUIT TO MENU?.
                this.titleMenu = new Menu(this.stage == 0 ? "EXIT GAME?" : "QUIT TO MENU?", ResourceManager.getScreenWidth(), this.font);
                break;
            }
            default:
                break;
        }

        // Screens 0, 7, 8 and 10 show EXIT on the left and disable remapping. Screen 9 shows only
        // CONTINUE on the right and enables remapping. Every other screen shows BACK on the left.
        if (this.screenId != 0 && this.screenId != 7 && this.screenId != 10 && this.screenId != 8)
        {
            if (this.screenId == 9)
            {
                ResourceManager.setLeftText(null);
                ResourceManager.setRightText("CONTINUE");
                MainCanvas.remapEnabled = true;
            } else
            {
                ResourceManager.setLeftText("BACK");
                ResourceManager.setRightText(null);
            }
        } else
        {
            ResourceManager.setLeftText("EXIT");
            ResourceManager.setRightText(null);
            MainCanvas.remapEnabled = false;
        }
    }

    public final void render(Graphics graphics)
    {
        // Every screen first clears to black, so each case draws only its own content.
        graphics.setColor(0);
        graphics.fillRect(0, 0, ResourceManager.getScreenWidth(), ResourceManager.getScreenHeight());

        switch (this.screenId)
        {
            case 0:
            {
                String[] items = ResourceManager.strings(174);
                // With more than one row, the list scrolls between two arrows. Otherwise a single
                // box shows the current item with arrows at its sides.
                if (this.visibleRows > 1)
                {
                    this.logo.draw(graphics, ResourceManager.getScreenWidth() / 2, ResourceManager.getScreenHeight() / 3 - this.logo.height(), 0, 17);
                    // The first row starts one frame edge plus an arrow height below the third of
                    // the screen. The up arrow (frame 0) is drawn just above it.
                    int rowY = ResourceManager.getScreenHeight() / 3 + ResourceManager.getSprite(90).height() + 2 + ResourceManager.getSprite(172).height();
                    int rowX = this.menuBox.bounds().x;
                    ResourceManager.getSprite(172).draw(graphics, ResourceManager.getScreenWidth() / 2, rowY - (ResourceManager.getSprite(172).height() + ResourceManager.getSprite(90).height()), 0, 3);

                    // Draws visibleRows items from scrollOffset on. Once scrolled to the end the
                    // last index is 6, so text 174 must supply at least 7 items.
                    for (int row = this.scrollOffset; row < this.scrollOffset + this.visibleRows; row++)
                    {
                        // The same MenuBox is moved to each row in turn. After the loop it stays
                        // at the last row.
                        this.menuBox.moveTo(rowX, rowY);
                        this.menuBox.render(graphics, row == this.cursor);
                        this.font.drawText(graphics, items[row], this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height / 2, 3);
                        rowY += this.menuBox.bounds().height + ResourceManager.getSprite(90).height() * 2 + 2;
                    }

                    // The down arrow (frame 1) goes below the last row, at the row step just
                    // added.
                    ResourceManager.getSprite(172).draw(graphics, ResourceManager.getScreenWidth() / 2, rowY - 2, 1, 3);
                    break;
                }

                this.logo.draw(graphics, ResourceManager.getScreenWidth() / 2, ResourceManager.getScreenHeight() / 3 - this.logo.height() / 2, 0, 17);
                this.menuBox.render(graphics, false);
                // In the single-row layout, arrow frames 2 and 3 mark the left and right edges of
                // the box.
                ResourceManager.getSprite(172).draw(graphics, this.menuBox.bounds().x, this.menuBox.bounds().y + this.menuBox.bounds().height / 2, 2, 3);
                ResourceManager.getSprite(172).draw(graphics, this.menuBox.bounds().x + this.menuBox.bounds().width, this.menuBox.bounds().y + this.menuBox.bounds().height / 2, 3, 3);
                this.font.drawText(graphics, items[this.cursor], this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height / 2, 3);
                return;
            }
            case 1:
                this.menuBox.render(graphics, false);
                this.menu.render(graphics);
                return;
            case 2:
                this.menuBox.render(graphics, false);
                this.menu.render(graphics);
                return;
            case 3:
            {
                this.menuBox.render(graphics, false);
                int lineHeight = this.font.lineHeight();
                this.font.drawText(graphics, "SOUND", this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + 5, 17);
                // The arrows mark the sound row when cursor is 0. The check below moves them to
                // the second row.
                if (this.cursor == 0)
                {
                    ResourceManager.getSprite(172).draw(graphics, this.menuBox.bounds().x, this.menuBox.bounds().y + 5 + lineHeight, 2, 3);
                    ResourceManager.getSprite(172).draw(graphics, this.menuBox.bounds().x + this.menuBox.bounds().width, this.menuBox.bounds().y + 5 + lineHeight, 3, 3);
                }

                this.font.drawText(graphics, this.soundOptions[ResourceManager.getSoundMode()], this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + 5 + 5 + lineHeight, 17);
                SaveData prefs = (SaveData) this.manager.getObject("SavePrefs");
                // The second row gets arrows only when prefs.totalDeaths is above 1, the same
                // condition under which keyPressed lets the cursor reach it.
                if (prefs.totalDeaths > 1 && this.cursor != 0)
                {
                    ResourceManager.getSprite(172).draw(graphics, this.menuBox.bounds().x, this.menuBox.bounds().y + 6 + lineHeight * 3 + lineHeight / 2, 2, 3);
                    ResourceManager.getSprite(172).draw(graphics, this.menuBox.bounds().x + this.menuBox.bounds().width, this.menuBox.bounds().y + 6 + lineHeight * 3 + lineHeight / 2, 3, 3);
                }

                return;
            }
            case 4:
                this.menuBox.render(graphics, false);
                // The three lines are placed around the box centre, and the answer sits near the
                // bottom between the arrows.
                this.font.drawText(graphics, "YOU DIED", this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 - (this.font.lineHeight() * 3 - 2), 3);
                this.font.drawText(graphics, "TRY", this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 - 5, 3);
                this.font.drawText(graphics, "AGAIN?", this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 - 5 + this.font.lineHeight() + 2, 3);
                ResourceManager.getSprite(172).draw(graphics, this.menuBox.bounds().x, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 + (this.font.lineHeight() * 3 - 2), 2, 3);
                ResourceManager.getSprite(172).draw(graphics, this.menuBox.bounds().x + this.menuBox.bounds().width, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 + (this.font.lineHeight() * 3 - 2), 3, 3);
                this.font.drawText(graphics, this.choice == 1 ? "YES" : "NO", this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 + (this.font.lineHeight() * 3 - 2), 3);
                return;
            case 5:
                this.menuBox.render(graphics, false);
                // The heading shows which save is about to be overwritten: NEW GAME for normal
                // mode, HARD MODE when hardMode is true.
                if (!this.hardMode)
                {
                    this.font.drawText(graphics, "NEW GAME", this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 - (this.font.lineHeight() * 3 - 2), 3);
                } else
                {
                    this.font.drawText(graphics, "HARD MODE", this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 - (this.font.lineHeight() * 3 - 2), 3);
                }

                this.font.drawText(graphics, "OVERWRITE", this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 - 5, 3);
                this.font.drawText(graphics, "SAVE?", this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 - 5 + this.font.lineHeight() + 2, 3);
                ResourceManager.getSprite(172).draw(graphics, this.menuBox.bounds().x, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 + (this.font.lineHeight() * 3 - 2), 2, 3);
                ResourceManager.getSprite(172).draw(graphics, this.menuBox.bounds().x + this.menuBox.bounds().width, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 + (this.font.lineHeight() * 3 - 2), 3, 3);
                this.font.drawText(graphics, this.choice == 1 ? "CONTINUE" : "CANCEL", this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 + (this.font.lineHeight() * 3 - 2), 3);
                return;
            case 6:
            {
                if (this.tallLayout)
                {
                    this.logo.draw(graphics, ResourceManager.getScreenWidth() / 2, ResourceManager.getScreenHeight() / 3 - this.logo.height(), 0, 17);
                }

                this.menuBox.render(graphics, false);
                // Both tables have 7 entries and are indexed by textY, which keyPressed keeps
                // between 0 and stage.
                String[] stageNames = new String[]{"JUNGLE", "LAB", "WATERFALL", "HARBOR", "MISSILE", "CITY", "BLACK VIPER"};
                int[] stageSprites = new int[]{251, 252, 253, 254, 255, 256, 257};
                this.font.drawText(graphics, "STAGE", this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + this.font.lineHeight(), 3);
                this.font.drawText(graphics, "SELECT", this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + this.font.lineHeight() * 2 + 2, 3);
                ResourceManager.getSprite(stageSprites[this.textY]).draw(graphics, this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height / 2, 0, 3);
                ResourceManager.getSprite(172).draw(graphics, this.menuBox.bounds().x, this.menuBox.bounds().y + this.menuBox.bounds().height - this.font.lineHeight(), 2, 3);
                ResourceManager.getSprite(172).draw(graphics, this.menuBox.bounds().x + this.menuBox.bounds().width, this.menuBox.bounds().y + this.menuBox.bounds().height - this.font.lineHeight(), 3, 3);
                this.font.drawText(graphics, stageNames[this.textY], this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height - this.font.lineHeight(), 3);
                return;
            }
            case 7:
            {
                // Timeline: white only up to 200; sprites 168, 169 and 170 for 200 each after
                // that; sprite 171 from 800 to 2000. From 2000 the screen stays black until update
                // leaves the screen.
                long elapsed = ResourceManager.time() - this.startTime;
                if (elapsed < 2000L)
                {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, ResourceManager.getScreenWidth(), ResourceManager.getScreenHeight());
                }

                if (elapsed < 200L)
                {
                    break;
                }

                if (elapsed < 400L)
                {
                    ResourceManager.getSprite(168).draw(graphics, ResourceManager.getScreenWidth() / 2, ResourceManager.getScreenHeight() / 2, 0, 3);
                    break;
                }

                if (elapsed < 600L)
                {
                    ResourceManager.getSprite(169).draw(graphics, ResourceManager.getScreenWidth() / 2, ResourceManager.getScreenHeight() / 2, 0, 3);
                    break;
                }

                if (elapsed < 800L)
                {
                    ResourceManager.getSprite(170).draw(graphics, ResourceManager.getScreenWidth() / 2, ResourceManager.getScreenHeight() / 2, 0, 3);
                    break;
                }

                if (elapsed < 2000L)
                {
                    ResourceManager.getSprite(171).draw(graphics, ResourceManager.getScreenWidth() / 2, ResourceManager.getScreenHeight() / 2, 0, 3);
                }

                return;
            }
            case 8:
                // The text is drawn centred across the screen, with its top edge at textY.
                this.titleMenu.draw(graphics, ResourceManager.getScreenWidth() / 2, this.textY, 17);
                return;
            case 9:
            {
                // Both blocks scroll independently; update decides which of them moves.
                this.titleMenu.draw(graphics, ResourceManager.getScreenWidth() / 2, this.textY, 17);
                this.subtitleMenu.draw(graphics, ResourceManager.getScreenWidth() / 2, this.subtitleY, 17);
                break;
            }
            case 10:
                try
                {
                    int logoTop;
                    // Uses the same logo top as screen 0 for the matching row count, so the
                    // animation ends exactly where the title draws the logo.
                    if (this.visibleRows > 1)
                    {
                        logoTop = ResourceManager.getScreenHeight() / 3 - this.logo.height();
                    } else
                    {
                        logoTop = ResourceManager.getScreenHeight() / 3 - this.logo.height() / 2;
                    }

                    long elapsed = ResourceManager.time() - this.startTime;
                    int distance;
                    // Distance from the title position down to a vertically centred logo. It is
                    // capped so the logo never starts below the screen.
                    if ((distance = ResourceManager.getScreenHeight() / 2 - this.logo.height() / 2 - logoTop) > ResourceManager.getScreenHeight() - this.logo.height())
                    {
                        distance = ResourceManager.getScreenHeight() - this.logo.height();
                    }

                    // For the first 3000 the logo is held at the centred position.
                    if (elapsed < 3000)
                    {
                        this.logo.draw(graphics, ResourceManager.getScreenWidth() / 2, logoTop + distance, 0, 17);
                        break;
                    }

                    // Slide the logo up from the centre to its menu position
                    int offset = (int) ((3000 - (elapsed - 3000)) * distance / 3000);
                    this.logo.draw(graphics, ResourceManager.getScreenWidth() / 2, logoTop + offset, 0, 17);
                    return;
                } catch (Exception e)
                {
                    System.out.println("splash error " + e);
                    return;
                }
            case 12:
            {
                if (this.tallLayout)
                {
                    this.logo.draw(graphics, ResourceManager.getScreenWidth() / 2, ResourceManager.getScreenHeight() / 3 - this.logo.height(), 0, 17);
                }

                int lineHeight = ResourceManager.getFont(1).lineHeight();
                // Recomputes the same inset area as setHost so the heading and table line up with
                // the box.
                Rect area = new Rect(ResourceManager.getScreenRect());
                area.x += ResourceManager.getSprite(90).width();
                area.y += ResourceManager.getSprite(90).height();
                area.width -= area.x * 2;
                area.height -= area.y * 2;
                this.menuBox.render(graphics, false);
                Rect header = new Rect();
                header.y = area.y;
                header.height = lineHeight + 4;
                header.width = ResourceManager.getFont(1).charWidth() * 6;
                header.x = ResourceManager.getScreenWidth() / 2 - header.width;
                graphics.setColor(13158400);
                ResourceManager.getFont(0).drawText(graphics, "HIGH SCORES", ResourceManager.getScreenWidth() / 2, header.y + 2, 17);
                // The table starts two line heights of font 1 below the top of the area.
                this.titleMenu.draw(graphics, ResourceManager.getScreenWidth() / 2, area.y + lineHeight * 2, 17);
                return;
            }
            case 13:
                if (this.tallLayout)
                {
                    this.logo.draw(graphics, ResourceManager.getScreenWidth() / 2, ResourceManager.getScreenHeight() / 3 - this.logo.height(), 0, 17);
                }

                this.menuBox.render(graphics, false);
                this.nameInput.render(graphics);
                // The three heading lines sit above the box centre, clear of the entry field
                // placed six lines below the box top.
                this.font.drawText(graphics, "INPUT", this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 - (this.font.lineHeight() * 5 - 2), 3);
                this.font.drawText(graphics, "YOUR", this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 - (this.font.lineHeight() * 4 - 4), 3);
                this.font.drawText(graphics, "INITIALS", this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 - (this.font.lineHeight() * 3 - 6), 3);
                return;
            case 14:
            {
                if (this.tallLayout)
                {
                    this.logo.draw(graphics, ResourceManager.getScreenWidth() / 2, ResourceManager.getScreenHeight() / 3 - this.logo.height(), 0, 17);
                }

                this.menuBox.render(graphics, false);
                this.font.drawText(graphics, "SELECT", this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 - (this.font.lineHeight() * 5 - 2), 3);
                this.font.drawText(graphics, "YOUR", this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 - (this.font.lineHeight() * 4 - 4), 3);
                this.font.drawText(graphics, "CHARACTER", this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 - (this.font.lineHeight() * 3 - 6), 3);
                // Character 0 draws A then B, character 1 draws C then D. Each pair is drawn at
                // one position derived from portraitA's frame 0, so the two images overlap.
                if (this.stage == 0)
                {
                    this.portraitA.draw(graphics, 0, this.menuBox.bounds().x + this.menuBox.bounds().width / 2 - this.portraitA.frame(0).width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 - (this.font.lineHeight() * 2 - 4), true);
                    this.portraitB.draw(graphics, 0, this.menuBox.bounds().x + this.menuBox.bounds().width / 2 - this.portraitA.frame(0).width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 - (this.font.lineHeight() * 2 - 4), true);
                } else
                {
                    this.portraitC.draw(graphics, 0, this.menuBox.bounds().x + this.menuBox.bounds().width / 2 - this.portraitA.frame(0).width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 - (this.font.lineHeight() * 2 - 4), true);
                    this.portraitD.draw(graphics, 0, this.menuBox.bounds().x + this.menuBox.bounds().width / 2 - this.portraitA.frame(0).width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 - (this.font.lineHeight() * 2 - 4), true);
                }

                // Arrows are drawn level with the middle of the portrait, at the left and right
                // box edges.
                ResourceManager.getSprite(172).draw(graphics, this.menuBox.bounds().x, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 - (this.font.lineHeight() * 2 - 4) + this.portraitA.frame(0).height / 2, 2, 6);
                ResourceManager.getSprite(172).draw(graphics, this.menuBox.bounds().x + this.menuBox.bounds().width, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 - (this.font.lineHeight() * 2 - 4) + this.portraitA.frame(0).height / 2, 3, 10);
                String characterName;
                if (this.stage == 0)
                {
                    characterName = "BILL RIZER";
                } else
                {
                    characterName = "SOLOMON CAESAR";
                }

                this.font.drawText(graphics, characterName, this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height - this.font.lineHeight() - 2, 3);
                return;
            }
            case 15:
                this.menuBox.render(graphics, false);
                this.menu.render(graphics);
                return;
            case 16:
                this.menuBox.render(graphics, false);
                this.titleMenu.draw(graphics, ResourceManager.getScreenWidth() / 2, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 - 5, 17);
                ResourceManager.getSprite(172).draw(graphics, this.menuBox.bounds().x, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 + (this.font.lineHeight() * 3 - 2), 2, 3);
                ResourceManager.getSprite(172).draw(graphics, this.menuBox.bounds().x + this.menuBox.bounds().width, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 + (this.font.lineHeight() * 3 - 2), 3, 3);
                // choice indexes yesNo directly, so it must stay 0 or 1.
                this.font.drawText(graphics, this.yesNo[this.choice], this.menuBox.bounds().x + this.menuBox.bounds().width / 2, this.menuBox.bounds().y + this.menuBox.bounds().height / 2 + (this.font.lineHeight() * 3 - 2), 3);
                return;
            default:
                break;
        }
    }

    /**
     * Called once per frame. Screens 8 and 9 scroll by one pixel per call, and screens 7 and 10
     * leave after fixed times.
     */
    public final void update()
    {
        switch (this.screenId)
        {
            case 0:
                // On the title screen update only refreshes startTime once more than 500 has
                // passed since the last refresh.
                if (ResourceManager.time() - this.startTime > 500L)
                {
                    this.startTime = ResourceManager.time();
                    return;
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 13:
            case 14:
            case 15:
                return;
            case 7:
            {
                long elapsed = ResourceManager.time() - this.startTime;
                // Every call after 2000 requests gs_Prologue until the host replaces this screen.
                if (elapsed > 2000L)
                {
                    this.manager.changeState("gs_Prologue");
                }
                return;
            }
            case 8:
                // Leaves when the title's bottom edge has passed above the top of the screen.
                --this.textY;
                if (this.textY + this.titleMenu.height < 0)
                {
                    this.manager.changeState("gs_Splash");
                    return;
                }
                break;
            case 9:
            {
                int titleHeight = this.titleMenu.height;
                // In the first phase only the title rises, until its bottom reaches mid-screen.
                // After that the subtitle rises, while the title keeps rising until it is fully
                // off the top and then stops.
                if (this.textY + titleHeight > ResourceManager.getScreenHeight() / 2)
                {
                    --this.textY;
                } else
                {
                    if (!this.oneShotDone)
                    {
                        this.oneShotDone = true;
                    }

                    if (this.textY + titleHeight > 0)
                    {
                        --this.textY;
                    }

                    --this.subtitleY;
                }

                // The screen ends once the subtitle has fully left the top.
                if (this.subtitleY + this.subtitleMenu.height < 0)
                {
                    this.manager.changeState("gs_Splash");
                }
                break;
            }
            case 10:
            {
                long elapsed = ResourceManager.time() - this.startTime;
                // Sound 141 starts once, the first time more than 500 has passed.
                if (elapsed > 500L && !this.oneShotDone)
                {
                    ResourceManager.playSound(141, 1, false);
                    this.oneShotDone = true;
                }

                // Matches the end of the logo slide in render, so the title shows the logo in the
                // same place.
                if (elapsed > 6000L)
                {
                    this.manager.changeState("gs_Menu");
                }
                return;
            }
            default:
                break;
        }
    }

    public final void onHide()
    {
    }

    public final void onShow()
    {
        if (this.screenId == 9)
        {
            // Returning to screen 9 restarts sound 142, as setHost does when the screen is first
            // set up.
            ResourceManager.playSound(142, -1, false);
        }
    }

    /**
     * The manager is a GameSwitcher, or a CharacterSelect for the screens a level opens (help,
     * options, quit). The options sound paths are reached only from a level.
     */
    public final boolean keyPressed(int key)
    {
        SaveData prefs = (SaveData) this.manager.getObject("SavePrefs");
        // Key 7 acts as back on every screen except 13, which uses it to clear initials. Screens
        // 7, 8 and 10 abort the host. Screen 0 asks to quit, screens 9 and 4 go to the splash, and
        // the quit-to-menu prompt returns to the pause menu. All other screens go to gs_Menu.
        // Backing out of screen 4 skips saveScore.
        if (key == 7 && this.screenId != 13)
        {
            if (this.screenId == 7 || this.screenId == 8 || this.screenId == 10)
            {
                this.manager.abort();
                return true;
            }

            if (this.screenId == 0)
            {
                this.manager.changeState("gs_QuitConfirm");
            } else if (this.screenId == 9)
            {
                this.manager.changeState("gs_Splash");
            } else if (this.screenId == 16 && this.stage != 0)
            {
                this.manager.changeState("ss_PauseMenu");
            } else if (this.screenId == 4)
            {
                this.manager.changeState("gs_Splash");
            } else
            {
                this.manager.changeState("gs_Menu");
            }

            return true;
        }

        switch (this.screenId)
        {
            case 0:
                // Key 4 opens the highlighted title item. Item 0 stores the last score, loads the
                // stored save and calls restore on that loaded copy, then moves to initials entry.
                if (key == 4)
                {
                    switch (this.cursor)
                    {
                        case 0:
                        {
                            this.saveScore();
                            SaveGame stored = new SaveGame();

                            try
                            {
                                stored.fromBytes(SaveStorage.load(0));
                                stored.restore();
                            } catch (Exception e)
                            {
                                System.out.println("error clearing save data");
                            }

                            this.manager.changeState("gs_InputName");
                            return true;
                        }
                        case 1:
                            this.manager.changeState("gs_Options");
                            return true;
                        case 2:
                            this.manager.changeState("gs_Help");
                            return true;
                        case 3:
                            this.manager.changeState("gs_About");
                            return true;
                        case 4:
                            this.manager.changeState("gs_Credits");
                            return true;
                        case 5:
                            this.manager.changeState("gs_Highscores");
                            return true;
                        case 6:
                            this.manager.changeState("gs_QuitConfirm");
                            return true;
                        default:
                            break;
                    }
                } else if ((key == 0 || key == 9) && this.visibleRows > 1 || key == 2 || key == 11)
                {
                    --this.cursor;
                    if (this.cursor < this.scrollOffset)
                    {
                        --this.scrollOffset;
                    }

                    if (this.cursor < 0)
                    {
                        this.cursor = 6;
                        this.scrollOffset = this.cursor - (this.visibleRows - 1);
                    }

                    ResourceManager.playSound(160, 1, true);
                } else if ((key == 1 || key == 15) && this.visibleRows > 1 || key == 3 || key == 13)
                {
                    ++this.cursor;
                    // Example with 3 rows: cursor 2 at offset 0 becomes 3, which is at least 0 +
                    // 3, so offset becomes 1. Stepping past item 6 resets both to 0.
                    if (this.cursor >= this.scrollOffset + this.visibleRows)
                    {
                        ++this.scrollOffset;
                    }

                    if (this.cursor == 7)
                    {
                        this.cursor = 0;
                        this.scrollOffset = 0;
                    }

                    ResourceManager.playSound(160, 1, true);
                }

                // Moving the cursor reports false; only opening an item reports true.
                return false;
            case 1:
                this.menu.keyPressed(key);
                return false;
            case 2:
                this.menu.keyPressed(key);
                return false;
            case 3:
                if (this.cursor == 0)
                {
                    if (key == 2 || key == 11)
                    {
                        // Left from mode 0 wraps to 2, and right uses modulo 3, so the mode stays
                        // a valid soundOptions index.
                        ResourceManager.setSoundMode(ResourceManager.getSoundMode() == 0 ? this.soundOptions.length - 1 : ResourceManager.getSoundMode() - 1);
                    } else if (key == 3 || key == 13)
                    {
                        ResourceManager.setSoundMode((ResourceManager.getSoundMode() + 1) % this.soundOptions.length);
                    }

                    if (key == 2 || key == 3 || key == 11 || key == 13)
                    {
                        // Unboxing needs getObject to return a Boolean. A null value would throw
                        // NullPointerException here.
                        boolean menuActive = (Boolean) this.manager.getObject("dushEngineSuxx0rz");
                        // The sound mode is saved in prefs.version and written to slot 1 at once.
                        prefs.version = ResourceManager.getSoundMode();

                        try
                        {
                            SaveStorage.write(1, prefs.toBytes());
                        } catch (Exception e)
                        {
                            System.out.println("Error saving preferences");
                        }

                        // When the "dushEngineSuxx0rz" object is true, mode 1 only plays sound
                        // 141. When it is false, mode 1 restarts the track for getLevelIndex(). Any
                        // other mode turns music off.
                        if (menuActive)
                        {
                            if (ResourceManager.getSoundMode() != 1)
                            {
                                ResourceManager.setMusic(false);
                            }

                            if (ResourceManager.getSoundMode() == 1)
                            {
                                ResourceManager.playSound(141, 1, false);
                            }
                        } else if (ResourceManager.getSoundMode() != 1)
                        {
                            ResourceManager.setMusic(false);
                        } else if (ResourceManager.getSoundMode() == 1)
                        {
                            int index = ((CharacterSelect) this.manager).getLevelIndex();
                            // getLevelIndex() must be 0..15 to index this 16-entry table. The track
                            // chosen is also written into saveGame.musicTrack.
                            int[] tracks = new int[]{147, 147, 148, 149, 149, 144, 150, 151, 144, 152, 152, 144, 153, 153, 153, 146};
                            if (tracks[index] != -1)
                            {
                                ResourceManager.playSound(tracks[index], -1, false);
                            }

                            ((CharacterSelect) this.manager).save.musicTrack = tracks[index];
                        }

                        return true;
                    }
                } else if (key == 2 || key == 3 || key == 11 || key == 13)
                {
                    // With the cursor on the second row, left and right rewrite the prefs. When
                    // the mode is 1 and the Boolean object is false, they restart the track for
                    // the current level index.
                    boolean menuActive = (Boolean) this.manager.getObject("dushEngineSuxx0rz");

                    try
                    {
                        SaveStorage.write(1, prefs.toBytes());
                    } catch (Exception e)
                    {
                        System.out.println("Error saving prefs: " + e);
                    }

                    if (ResourceManager.getSoundMode() == 1 && !menuActive)
                    {
                        int index = ((CharacterSelect) this.manager).getLevelIndex();
                        int[] tracks = new int[]{147, 147, 148, 149, 149, 144, 150, 151, 144, 152, 152, 144, 153, 153, 153, 146};
                        if (tracks[index] != -1)
                        {
                            ResourceManager.playSound(tracks[index], -1, false);
                        }

                        ((CharacterSelect) this.manager).save.musicTrack = tracks[index];
                    }
                }

                // Up and down swap between the two rows only once prefs.totalDeaths is above 1.
                // Before that the cursor stays on the sound row.
                if ((key == 0 || key == 1 || key == 9 || key == 15) && prefs.totalDeaths > 1)
                {
                    if (this.cursor == 0)
                    {
                        this.cursor = 1;
                    } else
                    {
                        this.cursor = 0;
                    }
                }

                return false;
            case 4:
                if (key == 2 || key == 3 || key == 11 || key == 13)
                {
                    // Left or right swaps the answer between 0 and 1.
                    this.choice = this.choice == 1 ? (byte) 0 : (byte) 1;
                    return true;
                }

                if (key == 4 || key == 12)
                {
                    SaveGame save = ((GameSwitcher) this.manager).saveGame;
                    // saveScore resets playerName to "KDE", so the name is kept here and written
                    // back after restore for the retry.
                    String playerName = save.playerName;
                    this.saveScore();
                    if (this.choice == 0)
                    {
                        this.manager.changeState("gs_Splash");
                        return true;
                    }

                    // On YES the current health becomes the maximum before restore, and the level
                    // restarts with the restored save.
                    save.player.maxHealth = save.player.health;
                    save.restore();
                    save.playerName = playerName;
                    this.manager.changeState("level");
                }

                return false;
            case 5:
                // Left and right toggle the answer with a click sound. Fire either returns to the
                // menu or overwrites the save, and every other key is ignored.
                if (key != 2 && key != 3 && key != 11 && key != 13)
                {
                    if (key != 4 && key != 12)
                    {
                        return false;
                    }

                    if (this.choice == 0)
                    {
                        this.manager.changeState("gs_Menu");
                        return true;
                    }

                    SaveGame save = ((GameSwitcher) this.manager).saveGame;
                    int offset;
                    if (this.hardMode)
                    {
                        offset = 5;
                    } else
                    {
                        offset = 0;
                    }

                    // Scans only the five rows of the chosen half. Example for hard mode: rows 5
                    // to 9, where a strictly higher score shifts the rows below it down, stopping
                    // at row 9.
                    int rank = offset;
                    while (rank < 5 + offset)
                    {
                        if (save.player.score <= prefs.characters[rank].score)
                        {
                            ++rank;
                            continue;
                        }

                        for (int shift = 5 + offset - 1; shift > rank; --shift)
                        {
                            prefs.characters[shift].score = prefs.characters[shift - 1].score;
                            prefs.characters[shift].name = prefs.characters[shift - 1].name;
                        }

                        prefs.characters[rank].score = save.player.score;
                        prefs.characters[rank].name = save.playerName;
                        break;
                    }

                    // The table insertion reads the score and name before resetProgress and before
                    // the name is overwritten, so it must stay first. The updated prefs are not
                    // written to storage here.
                    save.resetProgress();
                    save.status = ((GameSwitcher) this.manager).status;
                    save.playerName = "A  ";

                    try
                    {
                        SaveStorage.write(0, save.toBytes());
                    } catch (Exception e)
                    {
                        System.out.println("Error storing save data: " + e);
                    }

                    // After the save is written, players with more than 2 total deaths go to
                    // gs_Unlockitems and the rest go to initials entry.
                    if (prefs.totalDeaths > 2)
                    {
                        this.manager.changeState("gs_Unlockitems");
                    } else
                    {
                        this.manager.changeState("gs_InputName");
                    }

                    return true;
                }

                this.choice = this.choice == 1 ? (byte) 0 : (byte) 1;
                ResourceManager.playSound(160, 1, true);
                return true;
            case 6:
                if (key != 2 && key != 3 && key != 11 && key != 13)
                {
                    if (key == 4)
                    {
                        // Maps each stage index to a level number. For example stage 2 starts
                        // level 4, and stage 6 starts level 13.
                        int[] levels = new int[]{1, 3, 4, 7, 8, 10, 13};
                        SaveGame save = ((GameSwitcher) this.manager).saveGame;
                        save.level = levels[this.textY];
                        // A picked stage starts with the counters cleared and money set to 250,
                        // then music on and the level state.
                        save.player.sinceBirth = 0;
                        save.player.sinceRest = 0;
                        save.player.money = 250;
                        ResourceManager.setMusic(true);
                        this.manager.changeState("level");
                        return true;
                    }

                    return false;
                }

                // Keys 2 and 11 step back and keys 3 and 13 step forward, wrapping between 0 and
                // stage. Example with stage 3: back from 0 gives 3, and forward from 3 gives 0.
                this.textY += key != 2 && key != 11 ? 1 : -1;
                if (this.textY < 0)
                {
                    this.textY = this.stage;
                } else if (this.textY > this.stage)
                {
                    this.textY = 0;
                }

                ResourceManager.playSound(160, 1, true);
                return true;
            case 8:
                // Fire skips the rest of the scrolling text and goes straight to the splash.
                if (key == 12 || key == 4)
                {
                    this.manager.changeState("gs_Splash");
                }
                break;
            case 9:
                // Key 5 also skips, as do keys 4 and 12.
                if (key == 4 || key == 12 || key == 5)
                {
                    this.manager.changeState("gs_Splash");
                }
                break;
            case 10:
                // Fire skips the logo intro and goes straight to the title menu.
                if (key == 4 || key == 12)
                {
                    this.manager.changeState("gs_Menu");
                }
                break;
            case 13:
            {
                if (key != 4 && key != 12)
                {
                    // Key 7 leaves for the menu only while the text is shorter than 2 characters;
                    // otherwise the entry field handles it. The left label then reads BACK for one
                    // character and CLEAR for any other length.
                    if (key == 7 && this.nameInput.getText().length() < 2)
                    {
                        this.manager.changeState("gs_Menu");
                        break;
                    }

                    boolean handled = this.nameInput.handleKey(key);
                    if (this.nameInput.getText().length() == 1)
                    {
                        ResourceManager.setLeftText("BACK");
                    } else
                    {
                        ResourceManager.setLeftText("CLEAR");
                    }

                    return handled;
                }

                SaveGame save = (SaveGame) this.manager.getObject("SaveGame");
                // Confirming stores the entered text as the player name, turns music off and opens
                // character select.
                save.playerName = this.nameInput.getText();
                ResourceManager.setMusic(false);
                this.manager.changeState("gs_SelectCharacter");
                return true;
            }
            case 14:
            {
                if (key != 4 && key != 12)
                {
                    if (key == 7)
                    {
                        this.manager.changeState("gs_Menu");
                        break;
                    }

                    if (key == 2 || key == 3 || key == 11 || key == 13)
                    {
                        // Left or right swaps the character between 0 and 1. Confirming stores it
                        // in saveGame.character.
                        this.stage = this.stage == 0 ? 1 : 0;
                    }
                    break;
                }

                SaveGame save = (SaveGame) this.manager.getObject("SaveGame");
                save.character = this.stage;
                ResourceManager.setMusic(true);
                this.manager.changeState("gs_LevelSelect");
                return true;
            }
            case 15:
                this.menu.keyPressed(key);
                return false;
            case 16:
                // Left and right cycle choice through yesNo. Fire on NO returns to the menu or,
                // for the quit-to-menu prompt, to the pause menu. Fire on YES aborts the host when
                // stage is 0, otherwise it goes to the splash.
                if (key != 2 && key != 11)
                {
                    if (key != 3 && key != 13)
                    {
                        if (key == 4 || key == 12)
                        {
                            if (this.choice == 0)
                            {
                                if (this.stage == 0)
                                {
                                    this.manager.changeState("gs_Menu");
                                } else
                                {
                                    this.manager.changeState("ss_PauseMenu");
                                }

                                return true;
                            }

                            if (this.choice == 1)
                            {
                                if (this.stage == 0)
                                {
                                    this.manager.abort();
                                } else
                                {
                                    this.manager.changeState("gs_Splash");
                                }

                                return true;
                            }
                        }

                        return false;
                    }

                    this.choice = (byte) ((this.choice + 1) % this.yesNo.length);
                    ResourceManager.playSound(160, 1, true);
                    return true;
                }

                // Left from 0 wraps to the last yesNo index, 1.
                --this.choice;
                if (this.choice < 0)
                {
                    this.choice = (byte) (this.yesNo.length - 1);
                }

                ResourceManager.playSound(160, 1, true);
                return true;
            default:
                break;
        }

        // Reached by the default case and by the breaks in cases 8, 9, 10, 13 and 14, which all
        // report the key as handled.
        return true;
    }

    /**
     * Matches released keys against cheatCode on any screen whose host is a GameSwitcher. A wrong
     * key resets to 0 without re-testing it as a first key. For example, after 0, 0 a third 0 does
     * not match entry 2, so the next key must again be 0. A full match sets lives to 30. The
     * method always returns false.
     */
    public final boolean keyReleased(int key)
    {
        if (this.cheatIndex < this.cheatCode.length)
        {
            if (key == this.cheatCode[this.cheatIndex])
            {
                ++this.cheatIndex;
            } else
            {
                this.cheatIndex = 0;
            }

            if (this.cheatIndex >= this.cheatCode.length)
            {
                SaveGame save = ((GameSwitcher) this.manager).saveGame;
                save.player.lives = 30;
            }
        }

        return false;
    }

    public final void dispose()
    {
        // Leaving screen 9 turns music back on.
        if (this.screenId == 9)
        {
            ResourceManager.setMusic(true);
        }
    }

}
