/*
 * Runs the startup, pause and resume flow and the menu and level transitions of a MIDP game, and
 * decides which sprite, sound and language banks are loaded at each point. onAppEvent(1) runs the
 * startup loader. It blocks on loadLock until performAction, running on the other thread, moves
 * loadStage forward: first the language choice, then the sound question, then the splash steps.
 * The static phase and loadStage fields are read and written under that lock so that each side
 * knows how far the other has got. After startup, performAction handles menu actions, populateMenu
 * adjusts each menu by its kind, and paintMenu draws it. enterLevel must run before
 * showGameScreen, because it creates the shared gameBoard and loads the level assets.
 */
import javax.microedition.lcdui.Graphics;

public final class AppMain {
	/**
	 * Set by the constructor to the most recently created instance.
	 */
	public static AppMain instance;

    // game board screen
    public static GameScreen gameBoard = null;

    // race initialized flag
    public static boolean initDone = false;

    // level name text ids, one per level
    public static final short levelIds[] = {
        0x0d, 0x0e, 0x0f, 0x10, 0x11, 0x12,
        0x13, 0x14, 0x15, 0x16, 0x17, 0x18
    };

    /**
     * Track id that was last started, or -1 for none. Pausing and returning to the menus reset it,
     * so showGameScreen starts music again instead of assuming the track is still playing.
     */
    public static short lastMusicId = -1;
    /**
     * Menu index the focus animation belongs to. paintMenu compares it with the menu's selection
     * and restarts animElapsed when they differ.
     */
    public static int lastSelected = 0;
    /**
     * Milliseconds the focus animation has run, capped at 500. lastFrameTime stores the clock of
     * the previous paint so each paint adds only the time since then.
     */
    public static int animElapsed = 0;
    public static long lastFrameTime = 0L;
    /**
     * Computed by populateMenu and never below 40. paintMenu also uses it as the vertical offset
     * of the background sprite and of the item area.
     */
    public static int titleHeight;
    /**
     * URI read from the MoreGames_WAP_URI descriptor property. Action 25 passes it to
     * platformRequest.
     */
    public static String moreGamesUri = null;
    /**
     * Normalized by populateMenu to "off", "static" or "wap". Action 25 switches it to "static"
     * when the platform request fails.
     */
    public static String moreGamesMode = null;
    /**
     * 1 when the chosen locale is "es", otherwise 0. It is used as a sprite id for the menu width
     * and the main-menu header, and as the id of the last splash step.
     */
    private static int languageFlag = 0;
    /**
     * Language image bank: 51 for "es", otherwise 50. preloadMenuAssets loads it each time the
     * menus are rebuilt.
     */
    private static int langImageId = 50;
    private String localeCode;
    /**
     * Option index passed to removeItem when more-games is off. It is 4 when option 0 was also
     * passed to removeItem for the same main menu, otherwise 5.
     */
    private static int moreGamesIndex = 5;

    /**
     * Guard so preloadSounds loads the music banks only once per run.
     */
    private boolean assetsLoaded = false;
    /**
     * Set when a pause arrives during a transition (screenState 1). While it is set, resume events
     * are ignored, and showGameScreen returns to the menus instead of showing the board.
     */
    private boolean pendingReturn = false;
    /**
     * Cleared on pause and set again by showScreen. While it is false, showScreen and
     * showGameScreen skip starting music. As a result, a screen restored by resume stays silent.
     */
    private boolean soundPending = true;

    /**
     * Screen captured on pause so resume can show it again. It is null when the game board was
     * active, because resume then rebuilds the menus through action 8.
     */
    private Screen savedScreen = null;
    /**
     * 1 during loading and transitions, 2 once a menu is shown by showScreen, 3 once the game
     * board is shown.
     */
    public int screenState = 1;
    /**
     * Checked by populateMenu and action 24 to offer or require a saved game. Actions 17 and 22
     * keep its value across saveSettings, so saving settings alone does not change it.
     */
    public static boolean saveFlag = false;
    private static int selectedLanguage = -1; // -1 = unset (default to index 0)
    private static String[][] languageTable = null; // rows: name, locale code, prompt, title

    // load coordinator: sync between background loader thread and UI thread
    private static int phase = 1;

    /**
     * Progress of the UI side during startup. 3 means a language was applied, 4 that the sound
     * menu is shown, 5 that sound was answered, 6 that splash steps are running, and 7 that they
     * are done. The loader's phase moves through 1, 4 and 5, and both fields are only compared and
     * changed together under loadLock.
     */
    private static int loadStage = 1;
    /**
     * Monitor for the startup handshake. notify() is enough because only the loader thread ever
     * waits on it.
     */
    private static Object loadLock = new Object();
    /**
     * Splash step index, from -1 to 2. If the sound answer arrives while the loader is still
     * before phase 4, it starts at -1, so the first step shown is the white placeholder 0. The
     * loader then sends action 6 when it reaches phase 4. If the loader is already at phase 4, it
     * starts at 0 and the placeholder is skipped.
     */
    private static int loadSubStep = -1;

    // background bank per level
    private static final int[] levelBackgrounds = {6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    // track chunk ids, picked by GameScreen.trackChunkIndex
    private static final int[] trackChunkIds = {18, 19, 20, 21, 22, 23, 24, 25, 26};

    /**
     * Level whose background bank and track chunk are currently loaded. -1 forces selectLevel to
     * load them again.
     */
    private static int lastLevel = -1;

    // image ids released before a level is loaded
    public static final int[] preloadIds = {
        55, 54, 69, 32, 60, 31, 43, 44, 45, 67, 61, 62, 63, 64, 65, 28, 29, 30,
        36, 66, 35, 27, 57, 58, 33, 68, 56, 59, langImageId
    };

    // sprite ids picked by GameScreen.backgroundFrame
    private static final short backgroundSpriteIds[] = {
        0x2b, 0x2c, 0x2d, 0x2e, 0x2f, 0x30
    };

    // sprite ids loaded for gameplay
    private static final short raceSpriteIds[] = {
        0x37, 0x45, 0x41, 0x24, 0x42, 0x3a, 0x23, 0x1b, 0x3c, 0x43, 0x36, 0x1f
    };

    // sprite ids picked by GameScreen.selectedCar
    private static final short carSpriteIds[] = {
        0x3d, 0x3e, 0x3f, 0x40
    };

    /**
     * Registers itself as the shared instance that other code reaches through AppMain.instance.
     */
    public AppMain() {
        instance = this;
    }

    /**
     * Reads the language table once, then takes the locale code from column 1 of the selected row,
     * falling back to row 0 when nothing is selected yet. It switches langImageId and languageFlag
     * for Spanish and loads the matching language image bank.
     */
    private void loadLanguage() {
        // lazy-load language strings once (shared across loadLanguage + buildLanguageMenu)
        if (languageTable == null) {
            // The table is read back from Sprites.tableCopy after Sprites.load(70), and the
            // field is cleared so that it does not keep the table alive.
            Sprites.tableCopy = new String[5][];
            Sprites.load(70);
            languageTable = Sprites.tableCopy;
            Sprites.tableCopy = null;
        }
        localeCode = languageTable[selectedLanguage == -1 ? 0 : selectedLanguage][1];
        // Spanish uses its own language image
        if (localeCode.toLowerCase().equals("es")) {
            langImageId = 51;
            languageFlag = 1;
        } else {
            langImageId = 50;
            languageFlag = 0;
        }
        preloadIds[preloadIds.length - 1] = langImageId;
        Sprites.load(langImageId);
    }

    /**
     * Builds the language menu. Title and prompt text come from row useSelected, or row 0 when it
     * is -1. The prompt item is filled only on first launch. When a language is already set, the
     * menu gets type 3 and the kind-3 layout, so it stays cyclic.
     */
    private Menu buildLanguageMenu(int useSelected) {
        // lazy-load language strings once (shared across loadLanguage + here)
        if (languageTable == null) {
            Sprites.tableCopy = new String[5][];
            Sprites.load(70);
            languageTable = Sprites.tableCopy;
            Sprites.tableCopy = null;
        }
        Menu languageMenu = new Menu();
        languageMenu.setTitle(languageTable[useSelected == -1 ? 0 : useSelected][3], -1);
        // first launch: show the prompt text
        languageMenu.defineSoftKey(0, selectedLanguage < 0 ? languageTable[useSelected == -1 ? 0 : useSelected][2] : "", -2, -1, true);
        if (useSelected >= 0) {
            // A second item is added only when a language index was passed in, i.e. when the menu
            // is opened again from the game's own menus.
            languageMenu.defineSoftKey(1, "", -3, 85, true);
        }
        // pre-select device locale
        String deviceLocale;
        if ((deviceLocale=System.getProperty("microedition.locale")) != null) {
            // Only the language part is matched. For example, "es-ES" becomes "es" and matches any
            // row whose locale code starts with "es".
            if (deviceLocale.length() > 2) {
                deviceLocale = deviceLocale.substring(0, 2);
            }
            if (useSelected == -1) {
                // Pre-selection from the device locale applies only when no language is selected.
                // The loop does not stop at a match, so the last matching row wins.
                for (int v = 0; v < languageTable.length; v++) {
                    if (languageTable[v][1].startsWith(deviceLocale)) {
                        useSelected = v;
                    }
                }
            }
        }
        for (int v = 0; v < languageTable.length; v++) {
            MenuItem item = new MenuItem(languageTable[v][0], -1, languageMenu);
            item.action = 2;
            languageMenu.add(item);
            if (v == useSelected) {
                languageMenu.select(v);
            }
        }
        if (selectedLanguage >= 0) {
            languageMenu.type = 3;
            AppMain.populateMenu(languageMenu, 3);
        }
        return languageMenu;
    }

    /**
     * Lifecycle entry point. Event 1 runs the blocking startup loader, 2 pauses, 3 resumes and 4
     * prepares for exit. Only event 1 waits on loadLock, so it must run on a thread other than the
     * one delivering performAction.
     */
    public final void onAppEvent(int state) {
        switch (state) {
            case 1:
            {
                // disable SoundManager until the player chose
                SoundManager.setEnabled(false);
                // load saved language
                try {
                    // The first byte of record "L" is the saved language index. Any failure, such
                    // as a missing record, is treated as "not chosen yet".
                    selectedLanguage = GameLoop.readRecord("L")[0];
                } catch (Exception ex) {
                    selectedLanguage = -1;
                }
                if (selectedLanguage == -1) {
                    // Opens the language menu. The loader then sleeps until action 2 or 3 has
                    // applied a choice and raised loadStage to at least 3.
                    GameLoop.enqueue(1, this);
                    synchronized (loadLock) {
                        // wait to select a language
                        while (loadStage < 3) {
                            try {
                                loadLock.wait();
                            } catch (InterruptedException ex) {
                            }
                        }
                    }
                } else {
                    // A saved language is applied through action 3 without waiting. Because phase
                    // is still below 5 at that point, the sound question follows.
                    GameLoop.enqueue(3, this);
                }
                Sprites.load(52);
                synchronized (loadLock) {
                    // Phase 4 is set under the lock together with the check below. If the user
                    // answered the sound question before this point, the placeholder splash shown
                    // by action 5 or 4 is advanced here. Otherwise action 4 or 5 starts the
                    // splashes at step 1.
                    phase = 4;
                    // continue if the sound question was already answered
                    if (loadStage >= 5) {
                        GameLoop.enqueue(6, this);
                    }
                }
                Sprites.load(53);
                Menu.owner = this;
                // restore state from record store
                GameScreen.loadSettings();
                // Settings are loaded before the tables and menu assets, so the menus built later
                // reflect the saved state.
                GameScreen.playMode = 0;
                GameScreen.loadTables();
                // preload menu assets
                AppMain.preloadMenuAssets();
                synchronized (loadLock) {
                    // wait for the sound question to be answered
                    while (loadStage <= 4) {
                        try {
                            loadLock.wait();
                        } catch (InterruptedException ex) {
                        }
                    }
                }
                // Music banks are loaded only when the player enabled sound. Action 0 loads them
                // later if sound is switched on.
                if (SoundManager.isEnabled()) {
                    preloadSounds();
                }
                synchronized (loadLock) {
                    // Phase 5 tells action 6 to notify once the last splash is done. If the
                    // splashes ended earlier, loadStage is already 7 and the loop does not wait at
                    // all.
                    phase = 5;
                    // wait until the splash screens are done
                    while (loadStage < 7) {
                        try {
                            loadLock.wait();
                        } catch (InterruptedException ex) {
                        }
                    }
                    // Startup ends by showing the main menu through showScreen, which also starts
                    // the menu music.
                    showScreen(null);
                    Sprites.unload(52);
                    AppMain.preloadMenuAssets();
                }
                return;
            }
            case 2:
            {
                // Clearing soundPending keeps the next showScreen silent, and lastMusicId -1 makes
                // the next showGameScreen start its track again.
                soundPending = false;
                lastMusicId = -1;
                // still loading: remember to return once loading is done
                if (screenState == 1) {
                    // During a transition nothing is captured. The running load finishes, and
                    // showScreen or showGameScreen reacts to the flag.
                    pendingReturn = true;
                    return;
                }
                pendingReturn = false;
                // preserve current screen for resumption
                if (screenState == 3) {
                    savedScreen = null;
                } else {
                    // Only menu screens are captured. A paused game resumes through action 8,
                    // which rebuilds the menus.
                    savedScreen = GameLoop.getScreen();
                }
                GameLoop.setScreen(null, false);
                SoundManager.pause();
                return;
            }
            case 3:
            {
                // A transition interrupted by a pause is still in progress, so resume leaves it to
                // finish.
                if (pendingReturn) {
                    return;
                }
                if (screenState == 3) {
                    GameLoop.enqueue(8, this);
                    return;
                }
                if (GameLoop.getScreen() == null) {
                    // Shows the captured screen again, or the main menu when none was captured.
                    // Music stays off because the pause cleared soundPending.
                    showScreen(savedScreen);
                    savedScreen = null;
                    return;
                }
                break;
            }
            case 4:
            {
                // stop all sounds
                SoundManager.stop();
                // save game state before exit
                GameScreen.saveSettings();
                break;
            }
            default: break;
        }
    }

    /**
     * Dispatches every menu and screen action. The owning menu is taken from a Menu actioner or
     * from a MenuItem's owner, and is null otherwise. Several cases fall through on purpose: 2
     * into 3, 4 and 5 into 6, and 24 into 20, 21, 9 and 12. Each one is a longer flow built from
     * shorter ones.
     */
    public final void performAction(int action, Object actioner) {
        final Menu currMenu;
        if (actioner instanceof Menu) {
            currMenu = (Menu) actioner;
        } else if (actioner instanceof MenuItem) {
            currMenu = ((MenuItem) actioner).owner;
        } else {
            currMenu = null;
        }
        switch (action) {
            case 0:
            {
                // toggle sound on/off
                SoundManager.setEnabled(!SoundManager.isEnabled());
                if (currMenu != null) {
                    // update menu display
                    MenuItem soundToggle = currMenu.itemAt(3);
                    // Item 3 of the options menu is the sound toggle. Its label switches between
                    // text 48 when on and 49 when off.
                    soundToggle.setText( Sprites.getText(SoundManager.isEnabled() ? 48 : 49), soundToggle.layout.font);
                }
                // if sound is on, start playing
                if (SoundManager.isEnabled()) {
                    // A blank progress screen covers loading the music banks the first time sound
                    // is enabled, before the menu track starts.
                    GameLoop.setScreen(IconProgressPanel.createProgress(-1), true);
                    preloadSounds();
                    SoundManager.play(75, -1);
                    lastMusicId = 75;
                    GameLoop.setScreen(currMenu, true);
                }
                return;
            }
            case 1:
            {
                GameLoop.setScreen(buildLanguageMenu(selectedLanguage), true);
                return;
            }
            case 2:
            {
                // Stores the chosen language and saves it as one byte in record "L". A failed save
                // is ignored, and the choice still applies through the fall-through into action 3.
                selectedLanguage = currMenu.selectedIndex;
                try {
                    GameLoop.writeRecord(new byte[] {(byte) selectedLanguage}, "L");
                } catch (Exception ex) {
                }
            }
            case 3:
            {
                // Applies the language. The string set is switched, the language table and image
                // are reloaded, and banks 71 and 72 are unloaded before loading so that they are
                // re-read for the new language.
                GameLoop.setScreen(IconProgressPanel.createProgress(-1), true);
                Sprites.selectLanguage(selectedLanguage);
                loadLanguage();
                // reload the language dependent images
                Sprites.unload(71);
                Sprites.load(71);
                Sprites.unload(72);
                Sprites.load(72);
                if (gameBoard != null) {
                    // Marks the board for a layout rebuild, so the next showGameScreen picks up
                    // the new language.
                    GameScreen.dirty = true;
                }
                if (phase == 5) {
                    // After startup, changing the language only returns to menu 85.
                    GameLoop.setScreen(Menu.create(85), true);
                    return;
                }
                synchronized (loadLock) {
                    // First launch: the loader is woken, and loadStage moves on to 4 before the
                    // lock is released. The loader sees 4 when it gets the lock, which still ends
                    // its wait for 3, and menu 89 then asks the sound question.
                    loadStage = 3;
                    loadLock.notify();
                    // first-launch flow
                    loadStage = 4;
                    GameLoop.setScreen(Menu.create(89), true);
                }
                return;
            }
            case 4:
            case 5:
            {
                synchronized (loadLock) {
                    // Action 4 means sound on and 5 means off. Raising loadStage to 5 releases the
                    // loader's wait after it loads the menu assets.
                    SoundManager.setEnabled(action == 4);
                    loadStage = 5;
                    loadLock.notify();
                    loadSubStep = phase == 4 ? 0 : -1;
                }
            }
            case 6:
            {
                // Each pass shows the next splash step. Step 0 is a plain white blank, step 1 is
                // screen 117 with step 3000, and step 2 is a plain screen for languageFlag with
                // step 4000. For example, with loadSubStep 0 the increment gives 1, so screen 117
                // is shown.
                if (loadSubStep < 2) {
                    loadStage = 6;
                    loadSubStep++;
                    IconProgressPanel progressDlg;
                    final int subStepIds[] = {-1, 117, languageFlag};
                    final int subStepColors[] = {0xffffff, 0, 0};
                    final int subStepDurations[] = {0, 3000, 4000};
                    if (loadSubStep == 1) {
                        progressDlg = IconProgressPanel.createWithIcon(subStepIds[loadSubStep], subStepColors[loadSubStep]);
                    } else {
                        progressDlg = IconProgressPanel.createProgressWithIcon( subStepIds[loadSubStep], subStepColors[loadSubStep]);
                    }
                    if (loadSubStep > 0) {
                        progressDlg.targetId = 6;
                        progressDlg.setMaxProgress(subStepDurations[loadSubStep]);
                    }
                    GameLoop.setScreen(progressDlg, true);
                    return;
                }
                if (GameLoop.getScreen() instanceof IconProgressPanel) {
                    ((IconProgressPanel) GameLoop.getScreen()).targetId = -1;
                }
                synchronized (loadLock) {
                    // After step 2, the next action 6 sets the current progress screen to state -1
                    // and marks the splashes as done. The loader is notified only if it is already
                    // waiting at phase 5.
                    loadStage = 7;
                    if (phase == 5) {
                        loadLock.notify();
                    }
                }
                return;
            }
            case 7:
            {
                GameLoop.requestExit();
                return;
            }
            case 8:
            {
                // return to the menus
                screenState = 1;
                // Back to the menus: sound stops, gameplay banks are released and menu banks
                // reloaded behind a blank screen, then the main menu is shown.
                GameLoop.setScreen(IconProgressPanel.createProgress(-1), true);
                lastMusicId = -1;
                SoundManager.stop();
                unloadCommonAssets();
                AppMain.preloadMenuAssets();
                showScreen(null);
                return;
            }
            case 11:
            {
                GameLoop.setScreen(IconProgressPanel.createProgress(-1), true);
                // Clears the board and progress data, resets record "G" through probeRecordStore,
                // and returns to menu 85 with no saved game.
                GameScreen.resetProgress();
                GameScreen.clearCells();
                GameScreen.probeRecordStore("G", true);
                saveFlag = false;
                GameScreen.state = 0;
                GameScreen.pendingState = GameScreen.previousState = 0;
                GameLoop.setScreen(Menu.create(85), true);
                return;
            }
            case 13:
            case 26:
            {
                GameLoop.setScreen(IconProgressPanel.createProgress(-1), true);
                // Action 13 opens menu 90 and action 26 opens menu 91.
                GameLoop.setScreen(Menu.create(action == 13 ? 90 : 91), true);
                return;
            }
            case 14:
            {
                return;
            }
            case 15:
            {
                screenState = 1;
                // reload assets and music only in these states
                boolean fullReload = (GameScreen.pendingState == 1)
                        || (GameScreen.previousState == 1)
                        || (GameScreen.previousState == 7)
                        || (GameScreen.pendingState == 7)
                        || (GameScreen.previousState == 2)
                        || (GameScreen.pendingState == 2)
                        || (GameScreen.previousState == 3)
                        || (GameScreen.pendingState == 3)
                        || (GameScreen.previousState == 8)
                        || (GameScreen.pendingState == 8);
                // A full reload with new music happens only when pendingState or previousState holds one
                // of 1, 2, 3, 7 or 8. For example, pendingState 5 and previousState 0 keep the loaded
                // assets, set state 5 and show the existing board, which must already exist from
                // an earlier enterLevel.
                GameLoop.setScreen(IconProgressPanel.createProgress(-1), true);
                if (fullReload) {
                    lastMusicId = -1;
                    SoundManager.stop();
                }
                if (fullReload) {
                    unloadCommonAssets();
                }
                GameScreen.state = GameScreen.pendingState;
                if (fullReload) {
                    enterLevel(GameScreen.currentTrack);
                }
                showGameScreen(GameScreen.currentTrack);
                return;
            }
            case 17:
            {
                // Toggles the speed units, relabels item 2 with text 51 when on and 50 when off,
                // and saves it without changing saveFlag.
                GameScreen.metricUnits = !GameScreen.metricUnits;
                if (currMenu != null) {
                    MenuItem unitsToggle = currMenu.itemAt(2);
                    unitsToggle.setText(Sprites.getText(GameScreen.metricUnits ? 51 : 50), unitsToggle.layout.font);
                }
                boolean keptSaveFlag = saveFlag;
                GameScreen.saveSettings();
                saveFlag = keptSaveFlag;
                return;
            }
            case 18:
            {
                // Both chosen slots go back to -1 and the race is reinitialized before menu 93
                // opens with playMode 2.
                GameScreen.trialTimes[0] = -1;
                GameScreen.trialTimes[1] = -1;
                initDone = false;
                GameScreen.dirty = true;
                GameScreen.state = 0;
                GameScreen.flushQueue();
                GameScreen.playMode = 2;
                GameLoop.setScreen(
                        Menu.create(93), true);
                return;
            }
            case 19:
            {
                // Unlike action 18, the slots come from the saved settings and playMode is 1.
                GameScreen.loadSettings();
                GameScreen.playMode = 1;
                initDone = false;
                GameScreen.dirty = true;
                GameScreen.state = 0;
                GameScreen.flushQueue();
                GameLoop.setScreen(Menu.create(93), true);
                return;
            }
            case 22:
            {
                GameLoop.setScreen(IconProgressPanel.createProgress(-1), true);
                boolean keptSaveFlag = saveFlag;
                // Releases the game counters and saves, with saveFlag kept as it was, then returns
                // to menu 85.
                GameScreen.resetBestTimes();
                GameScreen.saveSettings();
                saveFlag = keptSaveFlag;
                GameLoop.setScreen(Menu.create(85), true);
                return;
            }
            case 23:
            {
                GameScreen.flushQueue();
                GameLoop.setScreen(Menu.create(83), true);
                return;
            }
            case 25:
            {
                // open the more-games link
                try {
                    // Opens the more-games URI through the platform. If the request throws, the
                    // mode falls back to "static" and menu 92 is shown instead.
                    GameLoop.setMode(true);
                    GameLoop.midlet.platformRequest(moreGamesUri);
                    GameLoop.requestExit();
                    return;
                } catch (Exception connUnsupported) {
                    System.out.println("AppMain."
                            + "performAction() MORE_GAMES: connection not found");
                    moreGamesMode = "static";
                    GameLoop.setScreen(Menu.create(92), true);
                    return;
                }
            }
            case 27:
            {
                GameScreen.saveSettings();
                return;
            }
            case 24:
                // A running saved game with levels left asks for confirmation in menu 86 first.
                // Otherwise it falls through into a new game.
                if (saveFlag && GameScreen.tracksCleared < levelIds.length) {
                    GameLoop.setScreen(Menu.create(86), true);
                    return;
                }
            case 20:
            {
                // New game: the progress rows and record "G" are reset, and lastLevel -1 forces
                // selectLevel to reload the level bank. The flow then falls through into
                // loadSettings and the level start.
                GameScreen.playMode = 0;
                GameScreen.flushQueue();
                lastLevel = -1;
                GameScreen.resetProgress();
                GameScreen.probeRecordStore("G", true);
                GameScreen.saveSettings();
                saveFlag = false;
            }
            case 21:
            {
                GameScreen.loadSettings();
            }
            case 9:
            case 12:
            {
                // Picks the level and board state. For 20 and 24 it is tracksCleared with state 3.
                // For 9 it is the menu selection with state 2, or 3 when playMode is 2. For 12
                // and 21 it is currentTrack or tracksCleared.
                screenState = 1;
                int levelIdx;
                if (action != 20 && action != 24) {
                    if (action != 12 && action != 21) {
                        levelIdx = currMenu.selectedIndex;
                        if (GameScreen.playMode != 2) {
                            GameScreen.state = 2;
                        } else {
                            GameScreen.state = 3;
                        }
                    } else {
                        levelIdx = GameScreen.currentTrack;
                        if (action == 21) {
                            levelIdx = GameScreen.tracksCleared;
                        }
                        // && binds tighter than ||. The reset runs for action 21 when playMode
                        // is not 0, or for 12 and 21 whenever state is 0. It picks state 7 once
                        // all levels are passed (tracksCleared of 12 or more), state 6 when the
                        // level has bullet tile sets, and state 2 otherwise.
                        if (action == 21 && GameScreen.playMode != 0 || GameScreen.state == 0) {
                            GameScreen.playMode = 0;
                            initDone = false;
                            GameScreen.dirty = true;
                            if (GameScreen.tracksCleared >= levelIds.length) {
                                GameScreen.state = 7;
                            } else if (GameScreen.trackMessageIds[GameScreen.tracksCleared].length > 0) {
                                GameScreen.state = 6;
                            } else {
                                GameScreen.state = 2;
                            }
                        }
                    }
                } else {
                    initDone = false;
                    GameScreen.dirty = true;
                    GameScreen.state = 3;
                    levelIdx = GameScreen.tracksCleared;
                }
                // Assets are loaded first, because showGameScreen relies on the board that
                // enterLevel creates.
                enterLevel(levelIdx);
                showGameScreen(levelIdx);
                return;
            }
            default:
            {
                return;
            }
        }
    }

    /**
     * Adjusts a freshly created menu by its kind: main menu 0, board menu 2, options 4, about 10,
     * more-games 11, level select 12 and records 13. All kinds get the same placement first. Kinds
     * 8 and 3 stay cyclic, and all but kind 8 lose their soft key labels.
     */
    public static void populateMenu(Menu targetMenu, int menuKind) {
        if (menuKind != 8
                && menuKind != 3) {
            targetMenu.setCyclic(false);
        }
        if (menuKind == 0) {
            targetMenu.setTitle(" ", -1);
        }
        // titleHeight is the languageFlag sprite's height less its anchor y, plus 4, raised to the
        // menu's own title height and to at least 40. Placement 7 centres the title in it. For
        // example, titleHeight 60 and a title height of 40 give (60 - 40 + 1) >> 1 = 10.
        titleHeight = Sprites.spriteInfo(languageFlag, 1) - Sprites.spriteInfo(languageFlag, 3) + 4;
        if (targetMenu.titleHeight() > titleHeight) {
            titleHeight = targetMenu.titleHeight();
        }
        if (titleHeight < 40) {
            titleHeight = 40;
        }
        targetMenu.setPlacement(7, titleHeight - targetMenu.titleHeight() + 1 >> 1);
        targetMenu.setPlacement(11, 9);
        
        int height = targetMenu.titleHeight() + targetMenu.getPlacement(11);
        
        // Placement 13 is the footer y minus the sum of titleHeight() and getPlacement(11).
        targetMenu.setPlacement(13, GameScreen.getFooterY() - height);
        targetMenu.setPlacement(14, 4);
        switch (menuKind) {
            case 0:
            {
                // drop the first item when there is no game in progress
                if (GameScreen.tracksCleared < levelIds.length && (GameScreen.state != 0 || GameScreen.pendingState != 0 || GameScreen.previousState != 0)) {
                    // Any non-zero state, pendingState or previousState counts as a game in progress,
                    // provided levels remain.
                    moreGamesIndex = 5;
                } else {
                    targetMenu.removeItem(0);
                    moreGamesIndex = 4;
                }
                // read MoreGames config from the application descriptor
                moreGamesMode = GameLoop.midlet.getAppProperty("MoreGames_Impl");
                // Without the MoreGames_Impl property the feature is off. The value is lowercased,
                // and anything other than static, wap or wapstatic also turns it off.
                if (moreGamesMode == null) {
                    moreGamesMode = "off";
                } else {
                    moreGamesMode = moreGamesMode.toLowerCase();
                    if (!moreGamesMode.equals("static") && !moreGamesMode.equals("wap") && !moreGamesMode.equals("wapstatic")) {
                        // invalid mode
                        moreGamesMode = "off";
                    } else {
                        moreGamesUri = GameLoop.midlet.getAppProperty("MoreGames_WAP_URI");
                        // wap mode without URI = disabled
                        if (moreGamesMode.equals("wap") && (moreGamesUri == null || moreGamesUri.trim().equals(""))) {
                            moreGamesMode = "off";
                        }
                        // wapstatic: fallback to static if no URI
                        if (moreGamesMode.equals("wapstatic")) {
                            if (moreGamesUri == null || moreGamesUri.trim().equals("")) {
                                moreGamesMode = "static";
                            } else {
                                moreGamesMode = "wap";
                            }
                        }
                    }
                }
                if (moreGamesMode.equals("off")) {
                    // drop the more-games item when disabled
                    targetMenu.removeItem(moreGamesIndex);
                }
                targetMenu.select(0);
                break;
            }
            case 2:
            {
                switch (GameScreen.playMode) {
                    case 0:
                    {
                        // playMode 0 passes option 1 twice, 1 passes it once and 2 passes
                        // option 2. Without a save, option 0 is passed too.
                        targetMenu.removeItem(1);
                        targetMenu.removeItem(1);
                        break;
                    }
                    case 1: targetMenu.removeItem(1); break;
                    case 2: targetMenu.removeItem(2); break;
                    default: break;
                }
                if (!saveFlag) {
                    targetMenu.removeItem(0);
                }
                targetMenu.select(0);
                break;
            }
            case 4:
            {
                if (!GameScreen.metricUnits) {
                    // Item 2 shows text 50 when metricUnits is off. Item 3 shows the sound state, an
                    // extra item of action 1 with text 28 is appended, and item 0 is disabled without a
                    // save.
                    MenuItem unitsToggle = targetMenu.itemAt(2);
                    unitsToggle.setText( Sprites.getText(50), unitsToggle.layout.font);
                }
                // update sound option label based on current state
                MenuItem soundEngineToggle = targetMenu.itemAt(3);
                soundEngineToggle.setText( Sprites.getText(SoundManager.isEnabled() ? 48 : 49), soundEngineToggle.layout.font);
                MenuItem item = new MenuItem( Sprites.getText(28), -1, targetMenu);
                item.action = 1;
                targetMenu.add(item);
                if (!saveFlag) {
                    targetMenu.itemAt(0).enabled = false;
                }
                break;
            }
            case 10:
            {
                // The about menu gets text 59 filled with the MIDlet-Version descriptor property,
                // inserted at the top.
                MenuItem versionItem = new MenuItem(Sprites.formatText(59, new String[] {
                    GameLoop.midlet.getAppProperty("MIDlet-Version")
                        }), -1, targetMenu);
                targetMenu.removeItem(0);
                targetMenu.insert(versionItem, 0);
                break;
            }
            case 11:
            {
                // Outside static mode, item 0 becomes an action-25 entry that opens the URI.
                if (!moreGamesMode.equals("static")) {
                    targetMenu.defineSoftKey(0, Sprites.getText(8), 25, -1, true);
                    targetMenu.removeItem(0);
                    break;
                }
                targetMenu.removeItem(1);
                break;
            }
            case 12:
            {
                switch (GameScreen.playMode) {
                    case 1:
                    {
                        targetMenu.setTitle( Sprites.getText(32), -1);
                        // disable locked levels
                        if (!GameScreen.careerCompleted) {
                            for (int k = GameScreen.tracksCleared; k < levelIds.length; k++) {
                                targetMenu.itemAt(k).enabled = false;
                            }
                        }
                        break;
                    }
                    case 2:
                    {
                        targetMenu.setTitle( Sprites.getText(31), -1);
                        // disable locked levels
                        if (!GameScreen.careerCompleted) {
                            // This mode disables from index 1 at least, so item 0 stays enabled
                            // even when tracksCleared is 0.
                            int levelIdx = GameScreen.tracksCleared > 0 ? GameScreen.tracksCleared : 1;
                            while (levelIdx < levelIds.length) {
                                targetMenu.itemAt(levelIdx).enabled = false;
                                levelIdx++;
                            }
                        }
                        break;
                    }
                    default: break;
                }
                break;
            }
            case 13:
            {
                // Records show a dash where nothing is stored, and each best time as two-digit
                // parts from splitTime. For example, parts 1, 5 and 30 give "01:05:30".
                targetMenu.add(new MenuItem( Sprites.getText(38)
                        + ": " + (GameScreen.bestBonus > 0 ? ("" + GameScreen.bestBonus) : "-"), -1, targetMenu) );
                targetMenu.add(new MenuItem( Sprites.getText(39)
                        + ": " + (GameScreen.bestScore > 0 ? ("" + GameScreen.bestScore) : "-"), -1, targetMenu) );
                for (int i = 0; i < GameScreen.bestTimes.length; i++) {
                    String value;
                    if (GameScreen.bestTimes[i] > 0) {
                        GameScreen.splitTime(GameScreen.bestTimes[i]);
                        value = (GameScreen.timeParts[0] < 10 ? "0" : "") + GameScreen.timeParts[0]
                                + ":" + (GameScreen.timeParts[1] < 10 ? "0" : "") + GameScreen.timeParts[1]
                                + ":" + (GameScreen.timeParts[2] < 10 ? "0" : "") + GameScreen.timeParts[2];
                    } else {
                        value = "-";
                    }
                    targetMenu.add(new MenuItem( "" + (i + 1) + ". "
                            + Sprites.getText(levelIds[i]) + "\n" + value, -1, targetMenu));
                }
                break;
            }
            default:
            {
                break;
            }
        }
        if (menuKind != 8) {
            targetMenu.setSoftKey(null, 0);
            targetMenu.setSoftKey(null, 1);
        }
    }

    /**
     * Draws the menu chrome under a full-screen clip of 352x416, and only once startup has reached
     * loadStage 7 and phase 5. List menus get a tiled background. Menu types 0, 12, 4, 2 and 3 get
     * a centred framed box per item with an animated focus frame. Both end with the soft key
     * labels picked for the type.
     */
    public static void paintMenu(Graphics g, Menu menu, int totalHeight) {
        g.setClip(0, 0, 352, 416);
        int left = -1;
        int right = -1;
        if (loadStage >= 7 && phase >= 5) {
            int contentTotal = menu.totalHeight();
            int visibleHeight = menu.visibleHeight();
            int scrollY = menu.scrollPos;
            // Spare space is the extra height beyond the visible items, clamped at 0. Half of it
            // centres the item area. With no spare space the area grows 7 pixels upward instead.
            int heightDiff = totalHeight - visibleHeight;
            if (heightDiff < 0) {
                heightDiff = 0;
            }
            
            // draw background image
            Sprites.drawSprite(0, titleHeight - 40, 672, g);
            
            int headerHeight = menu.titleHeight() + menu.getPlacement(11);
            // item area, widened when there is no spare space
            int contentY = headerHeight + (heightDiff >> 1) - (heightDiff > 0 ? 0 : 7);
            int contentHeight = visibleHeight + (heightDiff > 0 ? 0 : 7);
            // list items
            if (menu.type != 0 && menu.type != 12
                    && menu.type != 4 && menu.type != 2
                    && menu.type != 3) {
                if (menu.type == 6
                		|| menu.type == 7
                        || menu.type == 5
                        || menu.type == 1
                        || (menu.type == 11 && moreGamesMode.equals("wap"))) {
                    // Types 6, 7, 5 and 1, and the more-games menu in wap mode, use labels 8 and
                    // 9. Other list menus use label 6 on the right only.
                    left = 8;
                    right = 9;
                } else {
                    left = -1;
                    right = 6;
                }
                // The tiled fill starts one pixel below the titleHeight offset and reaches the
                // footer.
                GameScreen.fillTiledRect(0, titleHeight + 1, 352,
                		GameScreen.getFooterY() - (titleHeight + 1), g);
            } else {
                // restart the focus animation when the selection changes
                if (lastSelected != menu.selectedIndex) {
                    // Elapsed time is clamped to 500 when it passes 500 or goes negative, for
                    // example after the clock jumps back.
                    animElapsed = 0;
                    lastSelected = menu.selectedIndex;
                } else if (animElapsed < 500) {
                    animElapsed += (int) 
                            (System.currentTimeMillis() - lastFrameTime);
                    if (animElapsed > 500
                            || animElapsed < 0) {
                        animElapsed = 500;
                    }
                }
                lastFrameTime = System.currentTimeMillis();
                if (menu.type == 0) {
                    // The main menu draws the languageFlag sprite as a header and uses labels 4
                    // and 5. Other boxed menus show the left label only when the selected item is
                    // enabled.
                    Sprites.drawSprite(176, 0, languageFlag, g);
                    left = 4;
                    right = 5;
                } else {
                    if (menu.itemAt(lastSelected).enabled) {
                        left = 4;
                    } else {
                        left = -1;
                    }
                    right = 6;
                }
                Sprites.drawSprite(176, titleHeight, 669, g);
                // this menu groups items into a single box
                int descMaxWidth = 0;
                MenuItem descMenuItem = null;
                for (int i = 0; i < menu.size(); i++) {
                    if ((descMenuItem = menu.itemAt(i)).layout.textWidth > descMaxWidth) {
                        descMaxWidth = descMenuItem.layout.textWidth;
                    }
                }
                // The box width is the widest item text plus 10, capped at the screen width, and
                // centred. For example, a widest text of 200 gives 210 and an x of (352 - 210) >>
                // 1 = 71.
                descMaxWidth += 10;
                if (descMaxWidth > 352) {
                    descMaxWidth = 352;
                }
                // extend the clip at the ends of the scroll range
                if (heightDiff > 0) {
                    if (scrollY == 0) {
                        contentY -= 7;
                        contentHeight += 7;
                    }
                    if (scrollY == 
                            contentTotal - visibleHeight) {
                        contentHeight += 7;
                    }
                }
                // group
                g.setClip(0, contentY, 352, contentHeight);
                int descX = 352 - descMaxWidth >> 1;
                // Items are stacked from the header, offset by the scroll position and half the
                // spare space, each taking its height plus 4.
                int descY = headerHeight - scrollY + (heightDiff >> 1) - 2;
                for (int i = 0; i < menu.size(); i++) {
                	
                    descMenuItem = menu.itemAt(i);
                    if (i == lastSelected && descMenuItem == menu.focused()) {
                        // animated border (expanding)
                        GameScreen.drawFrame(descX, descY, descMaxWidth, descMenuItem
                                .height() + 4, (byte) 3, true, 100,
                                		1976898, false, GameScreen.borderSprites, g);
                        // The second frame's percentage falls from 100 to 0 over 500 ms. At 250 ms
                        // it is (500 - 250) * 100 / 500 = 50.
                        GameScreen.drawFrame(descX, descY, descMaxWidth, descMenuItem
                                .height() + 4, (byte) 3, false,
                                (500 - animElapsed) * 100 / 500, 
                                        1976898, false, GameScreen.borderSprites, g);
                        GameScreen.drawFrame(descX, descY, descMaxWidth, descMenuItem
                                .height() + 4, (byte) 28, false, 100,
                                1976898, false, GameScreen.borderSprites, g);
                    } else {
                        GameScreen.drawFrame(descX, descY, descMaxWidth, descMenuItem
                                .height() + 4, (byte) 31, false, 
                                100, 1976898, false, GameScreen.borderSprites, g);
                    }
                    descY += descMenuItem.height() + 4;
                }
            }
            // The full clip is restored so the soft key labels can draw outside the item area.
            g.setClip(0, 0, 352, 416);
            // draw softkeys
            if (left != -1 || right != -1) {
                GameScreen.drawPairLabels(g, false, left, right);
            }
        }
    }

    // loads the music resources once
    private void preloadSounds() {
        // Loads the music banks once. The flag is set before loading, so a failed load is not
        // retried.
        if (assetsLoaded) {
            return;
        }
        assetsLoaded = true;
        Sprites.load(75);
        Sprites.load(80);
        Sprites.load(78);
        Sprites.load(79);
        Sprites.load(77);
        Sprites.load(76);
    }

    /**
     * Shows the given screen, or main menu 81 when it is null, starting the menu track unless a
     * pause has cleared soundPending. It then re-arms music and marks the menus as active.
     */
    private void showScreen(Screen screen) {
        if (soundPending) {
            SoundManager.play(75, -1);
            lastMusicId = 75;
        }
        if (screen == null) {
            GameLoop.setScreen(Menu.create(81), true);
        } else {
            GameLoop.setScreen(screen, true);
        }
        soundPending = true;
        screenState = 2;
        pendingReturn = false;
    }

    private void showGameScreen(int levelNum) {
        // build board if dirty
        if (GameScreen.state != 1) {
            // Outside a race the board layout is rebuilt only when marked dirty. A race is
            // initialized once until initDone is cleared.
            if (GameScreen.dirty) {
                gameBoard.init();
            }
        } else if (!initDone) {
            GameScreen.initRace(levelNum);
            initDone = true;
        }
        if (soundPending) {
            int soundId;
            if (GameScreen.state == 1) {
                // every 4th level has its own track
                if ((levelNum + 1) % 4 == 0) {
                    // Levels whose number is a multiple of 4 (indices 3, 7 and 11) play track 77,
                    // others 76. State 5 plays 79 with no active cars and 80 otherwise, and every
                    // other state plays 78.
                    soundId = 77;
                } else {
                    soundId = 76;
                }
            } else if (GameScreen.state == 5) {
                if (GameScreen.playerPlace == 0) {
                    soundId = 79;
                } else {
                    soundId = 80;
                }
            } else {
                soundId = 78;
            }
            // keep the running track outside of gameplay
            if (GameScreen.state == 1 
                    || lastMusicId != soundId) {
                // Races always restart their track, while other states keep an identical track
                // already running.
                SoundManager.play(soundId, -1);
                lastMusicId = (short) soundId;
            }
        }
        if (pendingReturn) {
            // A pause arrived while loading, so instead of showing the board the flow returns to
            // the menus.
            GameLoop.enqueue(8, this);
            return;
        }
        GameLoop.setScreen(gameBoard, true);
        GameScreen.heldKeys = 0;
        screenState = 3;
    }

    /**
     * Loads the banks the menus need, including the current language image.
     */
    private static void preloadMenuAssets() {
        Sprites.load(71);
        Sprites.load(72);
        Sprites.load(59);
        Sprites.load(58);
        Sprites.load(langImageId);
    }

    /**
     * Unloads the gameplay banks and the language dependent banks 71 and 72 before a level loads.
     */
    private void releaseAssets() {
        unloadCommonAssets();
        Sprites.unload(71);
        Sprites.unload(72);
    }

    /**
     * Records the level. Its background bank and track chunk are reloaded only during a race, and
     * only when the level changed or playMode is 2. lastLevel is updated only in that case.
     */
    private static void selectLevel(int levelIdx) {
        GameScreen.currentTrack = levelIdx;
        if (lastLevel != levelIdx || GameScreen.playMode == 2) {
            if (GameScreen.state == 1) {
                GameScreen.loadBank(levelBackgrounds[levelIdx]);
                GameScreen.loadTrackChunk(trackChunkIds[GameScreen.trackChunkIndex]);
                lastLevel = levelIdx;
            }
        }
    }

    /**
     * Loads the sprites for the current board state. Races load the cursor, column and row sprites
     * plus a level-group sprite: 28 below level 4, 29 below level 8, 30 otherwise, and 32 for
     * levels 3, 7 and 11. States 2 and 3 add 57 and then share the default set.
     */
    private static void preloadLevelSprites(int levelIdx) {
        switch (GameScreen.state) {
        case 1:
        {
            Sprites.load(33);
            Sprites.load(carSpriteIds[GameScreen.selectedCar]);
            for (int i = 0; i < raceSpriteIds.length; i++) {
                // Negative ids are skipped.
                if (raceSpriteIds[i] < 0) {
                    continue;
                }
                Sprites.load(raceSpriteIds[i]);
            }
            Sprites.load(backgroundSpriteIds[GameScreen.backgroundFrame]);
            if (levelIdx != 3 && levelIdx != 7 && levelIdx != 11) {
                if (levelIdx < 4) {
                    Sprites.load(28);
                    return;
                }
                if (levelIdx < 8) {
                    Sprites.load(29);
                    return;
                }
                Sprites.load(30);
                return;
            }
            Sprites.load(32);
            return;
        }
        case 2:
        case 3:
        {
            Sprites.load(57);
            break;
        }
        case 7:
        {
            Sprites.load(68);
            Sprites.load(58);
            Sprites.load(33);
            return;
        }
        case 8:
        {
            Sprites.load(58);
            Sprites.load(56);
            return;
        }
        default:
            break;
        }
        Sprites.load(58);
        Sprites.load(33);
        Sprites.load(69);
    }

    /**
     * Despite loading nothing, this unloads banks 74 and 73, every preloadIds entry and every
     * carSheetResIds entry, so a level or the menus can be loaded afresh.
     */
    private static void unloadCommonAssets() {
        Sprites.unload(74);
        Sprites.unload(73);
        for (int i = 0; i < preloadIds.length; i++) {
            Sprites.unload(preloadIds[i]);
        }
        for (int j = 0; j < GameScreen.carSheetResIds.length; j++) {
            Sprites.unload(GameScreen.carSheetResIds[j]);
        }
    }

    /**
     * Prepares a level behind a blank screen. Sound stops, banks are unloaded first, the board is
     * created on first use, and then the level sprites are loaded with bank 74 for races or banks
     * 71 and 73 otherwise, before GameScreen.loadLevel.
     */
    private void enterLevel(int levelIdx) {
        GameLoop.setScreen(IconProgressPanel.createProgress(-1), true);
        SoundManager.stop();
        releaseAssets();
        GameScreen.clearSpriteMap();
        if (AppMain.gameBoard == null) {
            AppMain.gameBoard = new GameScreen();
        }
        selectLevel(levelIdx);
        preloadLevelSprites(levelIdx);
        if (GameScreen.state != 1) {
            Sprites.load(71);
            Sprites.load(73);
        } else {
            Sprites.load(74);
        }
        GameScreen.loadLevel();
    }

}
