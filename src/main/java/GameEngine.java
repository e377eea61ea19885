/*
 * Runs the application's lifecycle: a startup sequence, the menus, starting levels, and pause and
 * resume. handleCommand(1) loads resources on its own thread. It waits on a shared lock while
 * performAction steps the user through choosing a language, the sound prompt and the splash
 * screens. The two threads coordinate through loadStage and introStage under that lock.
 * performAction turns menu action codes into screen changes and GameData updates. startLevel,
 * setupSprites and updateScreen load a level's resources, choose the music and show the game
 * screen. setupMenu and paint adjust and draw the ItemList menus.
 */
import javax.microedition.lcdui.Graphics;

public final class GameEngine {
 /**
  * Set to 1 when the language code is "es", otherwise 0. It is used as a frame index in setupMenu
  * and paint, and as the image of the last splash screen.
  */
 private static int langVariant = 0;
 /**
  * Resource loaded by applyLanguage and loadMenuResources: 25 for "es", 24 for any other language.
  */
 private static int langResource = 24;
 private String languageCode;
 /**
  * Position of the more-games item in the main menu. It drops from 5 to 4 when setupMenu removes
  * item 0 first.
  */
 private static int moreGamesIndex = 5;
 /**
  * Stays -1 until a language is read from record "L" or picked in the language menu. Otherwise it
  * is a row index into languages.
  */
 private static int languageIndex = -1;
 private static String[][] languages = (String[][])null;
 /**
  * Progress of the loading thread: 1 at start, 4 once resource 26 is loaded, 5 once loading is
  * complete. It is read and written under lock.
  */
 private static int loadStage = 1;
 /**
  * Progress of the intro as performAction moves through it: 3 when a language is chosen, 4 when
  * the sound prompt is shown, 5 when sound is answered, 6 while a splash shows, 7 when the
  * splashes are done.
  */
 private static int introStage = 1;
 /**
  * Monitor for loadStage and introStage. Every waiter rechecks its condition in a loop, because
  * wait can return before that condition holds.
  */
 private static Object lock = new Object();
 /**
  * Index into the splash arrays in performAction case 6. It is incremented before use, so -1
  * starts at splash 0 and 0 starts at splash 1.
  */
 private static int splashIndex = -1;
 /**
  * Set when a pause arrives while state is 1. Resume then does nothing, and updateScreen returns
  * to the menu instead of showing the game.
  */
 private boolean pausedDuringLoad = false;
 /**
  * Cleared by the pause command. While it is false, showScreen and updateScreen start no music;
  * showScreen sets it back to true.
  */
 private boolean playMusic = true;
 /**
  * Screen that was current when the menu was paused; resume shows it again.
  */
 private Screen savedScreen = null;
 /**
  * 1 while loading or switching screens, 2 after showScreen, 3 once updateScreen shows the game.
  * Pause and resume branch on this value.
  */
 public int state = 1;
 public static boolean levelStarted = false;
 public static boolean canContinue = false;
 public static GameData game = null;
 public static GameEngine instance;
 /**
  * Milliseconds the current menu selection has been held, capped at 500 by paint.
  */
 public static int selectTimer = 0;
 public static int lastSelected = 0;
 public static long lastTime = 0L;
 public static short currentMusic = -1;

 public GameEngine() {
     instance = this;
 }

 /**
  * Loads the language table once, then applies the chosen row's code (row 0 while nothing is
  * chosen) and loads the matching language resource.
  */
 private void applyLanguage() {
     if (languages == null) {
         // ResourceLoader.getObject(35) fills the array placed in stringTable. The table is taken
         // from there and the field is cleared again.
         ResourceLoader.stringTable = new String[5][];
         ResourceLoader.getObject(35);
         languages = ResourceLoader.stringTable;
         ResourceLoader.stringTable = (String[][])null;
     }

     // Column 1 of a language row holds the code compared here and matched against the device
     // locale.
     this.languageCode = languages[languageIndex == -1?0:languageIndex][1];
     if(this.languageCode.toLowerCase().equals("es")) {
         langResource = 25;
         langVariant = 1;
     } else {
         langResource = 24;
         langVariant = 0;
     }

     ResourceLoader.getObject(langResource);
 }

 /**
  * Builds the language menu. A selected value of -1 means no language is stored yet: the title and
  * soft key then come from row 0, and the device locale picks the highlighted row.
  */
 private ItemList createLanguageMenu(int selected) {
     if(languages == null) {
         ResourceLoader.stringTable = new String[5][];
         ResourceLoader.getObject(35);
         languages = ResourceLoader.stringTable;
         ResourceLoader.stringTable = (String[][])null;
     }

     ItemList list;
     (list = new ItemList()).setTitle(languages[selected == -1?0:selected][3], -1);
     // Soft key 0 gets the row's column-2 label only while no language has been chosen; otherwise
     // it is left blank.
     list.setSoftKey(0, languageIndex < 0?languages[selected == -1?0:selected][2]:"", -2, -1, true);
     if(selected >= 0) {
         list.setSoftKey(1, "", -3, 50, true);
     }

     String locale;
     if((locale = System.getProperty("microedition.locale")) != null) {
         if(locale.length() > 2) {
             // Only the first two characters are compared, so a locale such as "de-DE" becomes
             // "de".
             locale = locale.substring(0, 2);
         }

         // Preselect the language matching the device locale
         if(selected == -1) {
             // Every matching row overwrites selected, so the last row whose code starts with the
             // prefix wins.
             for(int index = 0; index < languages.length; ++index) {
                 if(languages[index][1].startsWith(locale)) {
                     selected = index;
                 }
             }
         }
     }

     for(int index = 0; index < languages.length; ++index) {
         TextItem item;
         (item = new TextItem(languages[index][0], -1, list)).itemId = 2;
         list.addItem(item);
         if(index == selected) {
             list.setSelectedIndex(index);
         }
     }

     // A language is already set, so this is the options-menu version and gets menu styling for
     // slot 3.
     if(languageIndex >= 0) {
         list.slot = 3;
         setupMenu(list, 3);
     }

     return list;
 }

 /**
  * Lifecycle commands: 1 runs the startup load, 2 pauses, 3 resumes, 4 releases the player and
  * saves.
  */
 public final void handleCommand(int command) {
     switch(command) {
         case 1:
             // Sound stays off until the sound prompt is answered in performAction case 4 or 5.
             MidiPlayer.setEnabled(false);

             try {
                 // The first byte of record "L" is the stored language index. A missing or
                 // unreadable record leaves -1.
                 languageIndex = GameLoop.readRecord("L")[0];
             } catch (Exception e) {
                 languageIndex = -1;
             }

             if (languageIndex == -1) {
                 // Queues action code 1, the code performAction uses to open the language menu.
                 // This thread then blocks until case 3 there raises introStage to 3 or more.
                 GameLoop.enqueue(1, this);
                 // Wait until a language has been chosen
                 synchronized (lock) {
                     while (introStage < 3) {
                         try {
                             lock.wait();
                         } catch (InterruptedException e) {
                         }
                     }
                 }
             } else {
                 // A language is stored, so action code 3 is queued, the code performAction uses
                 // to apply a language without showing the menu.
                 GameLoop.enqueue(3, this);
             }

             ResourceLoader.getObject(26);
             synchronized (lock) {
                 // If the user has already answered the sound prompt (introStage 5 or more), the
                 // splash sequence is started from here. Otherwise cases 4 and 5 start it once
                 // they see loadStage 4.
                 loadStage = 4;
                 if (introStage >= 5) {
                     GameLoop.enqueue(6, this);
                 }
             }

             ResourceLoader.getObject(27);
             ItemList.overlay = this;
             GameData.loadGame();
             GameData.controlType = 0;
             GameData.loadLevelTable();
             loadMenuResources();
             synchronized (lock) {
                 // The sound choice must be known before loadSounds checks MidiPlayer.isEnabled.
                 while (introStage <= 4) {
                     try {
                         lock.wait();
                     } catch (InterruptedException e) {
                     }
                 }
             }

             if (MidiPlayer.isEnabled()) {
                 loadSounds();
             }

             synchronized (lock) {
                 // Setting loadStage 5 under the lock lets case 6 notify this thread once the last
                 // splash ends.
                 loadStage = 5;

                 // Wait until the splash screens are done
                 while (introStage < 7) {
                     try {
                         lock.wait();
                     } catch (InterruptedException e) {
                     }
                 }

                 // Passing null shows the default menu, resource 46, and starts its music.
                 showScreen(null);
                 ResourceLoader.release(26);
                 loadMenuResources();
             }
             return;
         case 2:
             // Cleared first, so the next showScreen or updateScreen stays silent.
             this.playMusic = false;
             currentMusic = -1;
             if(this.state == 1) {
                 // During startup there is no screen to save; resume ignores the command while
                 // this flag is set.
                 this.pausedDuringLoad = true;
                 return;
             }

             this.pausedDuringLoad = false;
             if(this.state == 3) {
                 // The game screen is not saved; resume returns to the menu instead, through
                 // action 8.
                 this.savedScreen = null;
             } else {
                 this.savedScreen = GameLoop.getScreen();
             }

             GameLoop.setScreen((Screen)null, false);
             MidiPlayer.stop();
             return;
         case 3:
             if(this.pausedDuringLoad) {
                 return;
             }

             if(this.state == 3) {
                 // Leaving a paused game goes back to the menu by queuing action code 8, the code
                 // performAction uses for that.
                 GameLoop.enqueue(8, this);
                 return;
             }

             // Restores the saved screen only when none is shown. A null savedScreen makes
             // showScreen fall back to the default menu.
             if(GameLoop.getScreen() == null) {
                 this.showScreen(this.savedScreen);
                 this.savedScreen = null;
                 return;
             }
             break;
         case 4:
             // Falls through to the empty default case after saving.
             MidiPlayer.releasePlayer();
             GameData.saveGame();
         default:
             return;
     }

 }

 /**
  * Dispatches menu action codes. source can be a list or a text item; for an item its owner list
  * is used. Several cases fall through to share steps.
  */
 public final void performAction(int action, Object source) {
     ItemList list = null;
     if(source instanceof ItemList) {
         list = (ItemList)source;
     } else if(source instanceof TextItem) {
         list = ((TextItem)source).owner;
     }

     switch(action) {
         case 0:
             // Toggles sound and relabels item 3 with text 48 or 49. Turning sound on loads the
             // sounds behind a progress screen and restarts track 40.
             MidiPlayer.setEnabled(!MidiPlayer.isEnabled());
             if(list != null) {
                 TextItem item;
                 TextBlock layout = (item = list.getItem(3)).layout;
                 item.setText(ResourceLoader.getText(MidiPlayer.isEnabled()?48:49), layout.iconId);
             }

             if(MidiPlayer.isEnabled()) {
                 GameLoop.setScreen(ProgressScreen.createProgress(-1), true);
                 loadSounds();
                 MidiPlayer.play(40, -1);
                 currentMusic = 40;
                 GameLoop.setScreen(list, true);
                 return;
             }
             return;
         case 1:
             GameLoop.setScreen(this.createLanguageMenu(languageIndex), true);
             return;
         case 2:
             // Stores the highlighted row as the language, then falls into case 3 to apply it.
             languageIndex = list.selectedIndex;

             try {
                 // A failed write is ignored; the choice still holds for this run.
                 GameLoop.writeRecord(new byte[]{(byte)languageIndex}, "L");
             } catch (Exception e) {
             }
         case 3:
             // Reloads resources 36 and 37 in the new language by releasing each one first.
             GameLoop.setScreen(ProgressScreen.createProgress(-1), true);
             ResourceLoader.setLanguage(languageIndex);
             applyLanguage();
             ResourceLoader.release(36);
             ResourceLoader.getObject(36);
             ResourceLoader.release(37);
             ResourceLoader.getObject(37);
             if(game != null) {
                 // An existing game must rebuild its layout with the new texts.
                 GameData.needsRebuild = true;
             }

             // Once loading is finished, this is a language change from the options menu and
             // returns to menu 50.
             if(loadStage == 5) {
                 GameLoop.setScreen(ItemList.loadFromResource(50), true);
                 return;
             }

             synchronized (lock) {
                 // introStage 3 releases the waiting loader, and 4 records that the sound prompt
                 // (resource 54) is shown. The loader thread sees 4 only after this block leaves
                 // the lock.
                 introStage = 3;
                 lock.notify();
                 introStage = 4;
                 GameLoop.setScreen(ItemList.loadFromResource(54), true);
             }
             return;
         case 4:
         case 5:
             synchronized (lock) {
                 // Action 4 turns sound on and 5 turns it off. Either way introStage 5 wakes the
                 // loader waiting for the sound choice.
                 MidiPlayer.setEnabled(action == 4);
                 introStage = 5;
                 lock.notify();
                 // If resource 26 is already loaded, splash 0 is skipped; otherwise the sequence
                 // starts at splash 0 while loading continues.
                 splashIndex = loadStage == 4?0:-1;
             }
         case 6:
            // Shows splash 0, 1 and 2 in turn. For example, splash 2 uses image langVariant,
            // colour 0, and threshold 4000 with callback 6.
            if (splashIndex < 2) {
                introStage = 6;
                splashIndex++;
                int[] images = new int[]{-1, 89, langVariant};
                int[] colors = new int[]{16777215, 0, 0};
                int[] durations = new int[]{0, 3000, 4000};
                ProgressScreen splash;
                // Only splash 1 uses ProgressScreen.create; the others use createProgressColored.
                if(splashIndex == 1) {
                    splash = ProgressScreen.create(images[splashIndex], colors[splashIndex]);
                } else {
                    splash = ProgressScreen.createProgressColored(images[splashIndex], colors[splashIndex]);
                }

                // Splash 0 gets no callback or threshold, so the sequence only moves on from it
                // through a later action 6, for example the one queued by the loader.
                if(splashIndex > 0) {
                    splash.callbackId = 6;
                    splash.setThreshold(durations[splashIndex]);
                }

                GameLoop.setScreen(splash, true);
                return;
            }
            // After the last splash, the current screen's callback is cleared so it does not fire
            // again.
            if(GameLoop.getScreen() instanceof ProgressScreen) {
                ((ProgressScreen)GameLoop.getScreen()).callbackId = -1;
            }

            synchronized (lock) {
                introStage = 7;
                // Wakes the loader only if it already reached its final wait; otherwise it sees
                // introStage 7 when it gets there.
                if (loadStage == 5) {
                    lock.notify();
                }
            }
             return;
         case 7:
             GameLoop.requestExit();
             return;
         case 8:
             // Returns from a game to the main menu: releases level resources, reloads the menu
             // set and shows menu 46.
             this.state = 1;
             GameLoop.setScreen(ProgressScreen.createProgress(-1), true);
             currentMusic = -1;
             MidiPlayer.releasePlayer();
             releaseGameResources();
             loadMenuResources();
             this.showScreen((Screen)null);
             return;
         case 11:
             GameLoop.setScreen(ProgressScreen.createProgress(-1), true);
             // Wipes saved progress and stats and stores record "G" before the modes are cleared.
             GameData.resetProgress();
             GameData.resetStats();
             GameData.saveRecord("G", true);
             canContinue = false;
             GameData.mode = 0;
             GameData.colorMode = 0;
             GameData.savedMode = 0;
             GameLoop.setScreen(ItemList.loadFromResource(50), true);
             return;
         case 13:
         case 26:
             GameLoop.setScreen(ProgressScreen.createProgress(-1), true);
             // Action 13 opens menu 55, and 26 opens 56.
             int resourceId = action == 13?55:56;
             GameLoop.setScreen(ItemList.loadFromResource(resourceId), true);
             return;
         case 14:
             return;
         case 15:
             // reload is true when savedMode or colorMode is 1, 2, 3, 7 or 8. For example,
             // colorMode 7 forces a full resource release and reload of the current stage.
             boolean reload = !(GameData.savedMode != 1 && GameData.colorMode != 1 && GameData.colorMode != 7 && GameData.savedMode != 7 && GameData.colorMode != 2 && GameData.savedMode != 2 && GameData.colorMode != 3 && GameData.savedMode != 3 && GameData.colorMode != 8 && GameData.savedMode != 8);
             this.state = 1;
             GameLoop.setScreen(ProgressScreen.createProgress(-1), true);
             if(reload) {
                 currentMusic = -1;
                 MidiPlayer.releasePlayer();
             }

             if(reload) {
                 releaseGameResources();
             }

             // The mode saved earlier is always restored; the level is reloaded only when reload
             // is true.
             GameData.mode = GameData.savedMode;
             if(reload) {
                 startLevel(GameData.currentStage);
             }

             this.updateScreen(GameData.currentStage);
             return;
         case 17:
             GameData.musicOn = !GameData.musicOn;
             if(list != null) {
                 TextItem item;
                 TextBlock layout = (item = list.getItem(2)).layout;
                 item.setText(ResourceLoader.getText(GameData.musicOn?51:50), layout.iconId);
             }

             // canContinue is kept across saveGame, so toggling music never changes whether a game
             // can be continued.
             boolean keepContinue = canContinue;
             GameData.saveGame();
             canContinue = keepContinue;
             return;
         case 18:
             // Resets the cursor and forces a rebuild before menu 58 opens with controlType 2;
             // case 19 does the same with controlType 1 after reloading saved data.
             GameData.cursor[0] = -1;
             GameData.cursor[1] = -1;
             levelStarted = false;
             GameData.needsRebuild = true;
             GameData.mode = 0;
             GameData.flushQueue();
             GameData.controlType = 2;
             GameLoop.setScreen(ItemList.loadFromResource(58), true);
             return;
         case 19:
             GameData.loadGame();
             GameData.controlType = 1;
             levelStarted = false;
             GameData.needsRebuild = true;
             GameData.mode = 0;
             GameData.flushQueue();
             GameLoop.setScreen(ItemList.loadFromResource(58), true);
             return;
         case 24:
             // Continue menu 51 is offered only while a game can continue and the level is below
             // pageIds.length (12). Otherwise this falls into a new game.
             if(canContinue && GameData.level < pageIds.length) {
                 GameLoop.setScreen(ItemList.loadFromResource(51), true);
                 return;
             }
         // New game: clears progress and saves it. Setting loadedStage to -1 forces selectLevel to
         // reload the map. It then falls into 21 and 9.
         case 20:
            GameData.controlType = 0;
            GameData.flushQueue();
            loadedStage = -1;
            GameData.resetProgress();
            GameData.saveRecord("G", true);
            GameData.saveGame();
            canContinue = false;
         case 21:
            // Reloads saved data, then starts the stage in the shared branch below.
            GameData.loadGame();
         case 9:
         case 12:
             this.state = 1;
             int stage;
             // Actions 20 and 24 start the saved level in mode 3. Action 9 takes the stage from
             // the list and uses mode 2, or mode 3 under controlType 2. Actions 12 and 21 resume
             // currentStage, or level for 21.
             if(action != 20 && action != 24) {
                 if(action != 12 && action != 21) {
                     stage = list.selectedIndex;
                     if(GameData.controlType != 2) {
                         GameData.mode = 2;
                     } else {
                         GameData.mode = 3;
                     }
                 } else {
                     stage = GameData.currentStage;
                     if(action == 21) {
                         stage = GameData.level;
                     }

                     // The && binds first: the mode is recomputed for 21 outside controlType 0, or
                     // whenever the mode is 0. It becomes 7 past the last page, 6 if the level has
                     // scripts, otherwise 2.
                     if(action == 21 && GameData.controlType != 0 || GameData.mode == 0) {
                         GameData.controlType = 0;
                         levelStarted = false;
                         GameData.needsRebuild = true;
                         if(GameData.level >= pageIds.length) {
                             GameData.mode = 7;
                         } else if(GameData.stageScripts[GameData.level].length > 0) {
                             GameData.mode = 6;
                         } else {
                             GameData.mode = 2;
                         }
                     }
                 }
             } else {
                 // For 20 and 24, levelStarted is cleared and mode 3 starts GameData.level.
                 levelStarted = false;
                 GameData.mode = 3;
                 stage = GameData.level;
             }

             startLevel(stage);
             updateScreen(stage);
             return;
         case 22:
             GameLoop.setScreen(ProgressScreen.createProgress(-1), true);
             boolean continueFlag = canContinue;
             GameData.resetGame();
             GameData.saveGame();
             canContinue = continueFlag;
             GameLoop.setScreen(ItemList.loadFromResource(50), true);
             return;
         case 23:
             GameData.controlType = 0;
             GameData.flushQueue();
             GameLoop.setScreen(ItemList.loadFromResource(48), true);
             return;
         case 25:
             try {
                 // If the platform request succeeds, the application exits. On failure the mode
                 // switches to "static" and menu 57 is shown instead.
                 GameLoop.setMode(true);
                 GameLoop.midlet.platformRequest(moreGamesUri);
                 GameLoop.requestExit();
                 return;
             } catch (Exception e) {
                 System.out.println("AppMain.performAction() MORE_GAMES: connection not found");
                 moreGamesMode = "static";
             }

             GameLoop.setScreen(ItemList.loadFromResource(57), true);
             return;
         case 27:
             GameData.saveGame();
             return;
         default:
             return;
     }
 }

 /**
  * Records the stage and, only in mode 1, loads its map and tileset. The load is skipped when the
  * same stage is already loaded, unless controlType is 2.
  */
 private void selectLevel(int stage) {
     GameData.currentStage = stage;
     if(loadedStage == stage && GameData.controlType != 2 || GameData.mode != 1) {
         return;
     }

     // stage must be below menuIds.length (12), and tileset below sortIds.length (9).
     GameData.loadMap(menuIds[stage]);
     GameData.load(sortIds[GameData.tileset]);
     loadedStage = stage;
 }

 /**
  * Adjusts a list built from a resource, according to its menu id: title spacing, items removed or
  * added, and labels set from the current state.
  */
 public static void setupMenu(ItemList list, int menuId) {
     if(menuId != 8 && menuId != 3) {
         list.setSoftKeysEnabled(false);
     }

     if(menuId == 0) {
         list.setTitle(" ", -1);
     }

     // The title area is at least the list's own title height and never negative.
     titleHeight = ResourceLoader.getFrameValue(langVariant, 1) - ResourceLoader.getFrameValue(langVariant, 3) + 4;
     if(list.getTitleHeight() > titleHeight) {
         titleHeight = list.getTitleHeight();
     }

     if(titleHeight < 0) {
         titleHeight = 0;
     }

     // Attribute 7 is half the spare height, rounded up. For example, titleHeight 20 with a list
     // title of 14 gives (20 - 14 + 1) >> 1 = 3.
     list.setAttribute(7, titleHeight - list.getTitleHeight() + 1 >> 1);
     list.setAttribute(11, 4);
     int top = 0 + list.getTitleHeight() + list.getAttribute(11);
     list.setAttribute(13, GameData.getAvailableWidth() - top);
     list.setAttribute(14, 4);
     int index;
     TextItem item;
     switch(menuId) {
     case 0:
         // Item 0 stays only while a level below 12 has some mode set. Removing it moves the
         // more-games item from index 5 to 4.
         if(GameData.level < pageIds.length && (GameData.mode != 0 || GameData.savedMode != 0 || GameData.colorMode != 0)) {
             moreGamesIndex = 5;
         } else {
             list.removeItem(0);
             moreGamesIndex = 4;
         }

         // The MoreGames_Impl property ends as "off", "wap" or "static". "wap" needs a non-blank
         // MoreGames_WAP_URI, and "wapstatic" becomes "wap" with a URI or "static" without one.
         moreGamesMode = GameLoop.midlet.getAppProperty("MoreGames_Impl");
         if(moreGamesMode == null) {
             moreGamesMode = "off";
         } else {
             moreGamesMode = moreGamesMode.toLowerCase();
             if(!moreGamesMode.equals("static") && !moreGamesMode.equals("wap") && !moreGamesMode.equals("wapstatic")) {
                 moreGamesMode = "off";
             } else {
                 moreGamesUri = GameLoop.midlet.getAppProperty("MoreGames_WAP_URI");
                 if(moreGamesMode.equals("wap") && (moreGamesUri == null || moreGamesUri.trim().equals(""))) {
                     moreGamesMode = "off";
                 }

                 if(moreGamesMode.equals("wapstatic")) {
                     if(moreGamesUri != null && !moreGamesUri.trim().equals("")) {
                         moreGamesMode = "wap";
                     } else {
                         moreGamesMode = "static";
                     }
                 }
             }
         }

         if(moreGamesMode.equals("off")) {
             list.removeItem(moreGamesIndex);
         }

         list.setSelectedIndex(0);
         break;
     case 2:
         switch(GameData.controlType) {
         case 0:
             // Removing index 1 twice drops the original items 1 and 2, because the second item
             // moves up.
             list.removeItem(1);
             list.removeItem(1);
             break;
         case 1:
             list.removeItem(1);
             break;
         case 2:
             list.removeItem(2);
             break;
         default:
             break;
         }

         // Item 0 is the continue entry; it is dropped when nothing can continue.
         if(!canContinue) {
             list.removeItem(0);
         }

         list.setSelectedIndex(0);
         break;
     case 4:
         if(!GameData.musicOn) {
             item = list.getItem(2);
             TextBlock musicLayout = item.layout;
             item.setText(ResourceLoader.getText(50), musicLayout.iconId);
         }

         item = list.getItem(3);
         TextBlock soundLayout = item.layout;
         item.setText(ResourceLoader.getText(MidiPlayer.isEnabled()?48:49), soundLayout.iconId);
         // The appended item gets id 1, the code for opening the language menu. Item 0 stays but
         // is hidden when nothing can continue.
         item = new TextItem(ResourceLoader.getText(28), -1, list);
         item.itemId = 1;
         list.addItem(item);
         if(!canContinue) {
             list.getItem(0).visible = false;
         }
         break;
     case 10:
         // Replaces item 0 with text 59 formatted with the MIDlet-Version attribute.
         item = new TextItem(ResourceLoader.formatText(59, new String[]{GameLoop.midlet.getAppProperty("MIDlet-Version")}), -1, list);
         list.removeItem(0);
         list.insertItem(item, 0);
         break;
     case 11:
         // Outside "static" mode, soft key 0 triggers action 25 and item 0 is removed; in "static"
         // mode item 1 is removed instead.
         if(!moreGamesMode.equals("static")) {
             list.setSoftKey(0, ResourceLoader.getText(8), 25, -1, true);
             list.removeItem(0);
         } else {
             list.removeItem(1);
         }
         break;
     case 12:
         switch(GameData.controlType) {
         case 1:
             list.setTitle(ResourceLoader.getText(32), -1);
             if(!GameData.allCleared) {
                 // Stages from the current level up are hidden unless all are cleared. Under
                 // controlType 2 the loop starts at 1 or more, so item 0 always stays visible.
                 for(index = GameData.level; index < pageIds.length; ++index) {
                     list.getItem(index).visible = false;
                 }
             }
             break;
         case 2:
             list.setTitle(ResourceLoader.getText(31), -1);
             if(!GameData.allCleared) {
                 for(index = GameData.level > 0?GameData.level:1; index < pageIds.length; ++index) {
                     list.getItem(index).visible = false;
                 }
             }
             break;
         default:
             break;
         }
         break;
     case 13:
         list.addItem(new TextItem(ResourceLoader.getText(38) + ": " + (GameData.checksumA > 0?"" + GameData.checksumA:"-"), -1, list));
         list.addItem(new TextItem(ResourceLoader.getText(39) + ": " + (GameData.bestScore > 0?"" + GameData.bestScore:"-"), -1, list));

         for(index = 0; index < GameData.bestTimes.length; ++index) {
             String time;
             if(GameData.bestTimes[index] > 0) {
                 GameData.splitTime(GameData.bestTimes[index]);
                 // splitTime fills clockTime with three fields, each padded to two digits. For
                 // example {1, 5, 9} gives "01:05:09".
                 time = (GameData.clockTime[0] < 10?"0":"") + GameData.clockTime[0] + ":" + (GameData.clockTime[1] < 10?"0":"") + GameData.clockTime[1] + ":" + (GameData.clockTime[2] < 10?"0":"") + GameData.clockTime[2];
             } else {
                 time = "-";
             }

             list.addItem(new TextItem("" + (index + 1) + ". " + ResourceLoader.getText(pageIds[index]) + "\n" + time, -1, list));
         }
         break;
     default:
         break;
     }

     // Every menu except 8 has both soft-key labels cleared; paint draws soft keys itself.
     if(menuId != 8) {
         list.setSoftKeyLabel((String)null, 0);
         list.setSoftKeyLabel((String)null, 1);
     }

 }

 /**
  * Draws a menu once both the intro and loading are finished, then picks soft-key icons from the
  * list's slot. The clip is fixed at 128 by 160.
  */
 public static void paint(Graphics graphics, ItemList list, int frame) {
     graphics.setClip(0, 0, 128, 160);
     int[] softKeys = new int[]{-1, -1};
     if(introStage < 7 || loadStage < 5) {
         return;
     }

     list.drawBackground();
     list.drawItems();
     graphics.setColor(10272511);
     graphics.drawLine(0, 0 + list.getTitleHeight(), 128, 0 + list.getTitleHeight());
     list.getTitleHeight();
     if(list.slot == 0 || list.slot == 12 || list.slot == 4 || list.slot == 2 || list.slot == 3) {
         // The timer restarts when the selection changes, otherwise it adds the elapsed time. A
         // negative result, for example after a clock change, is treated like overflow and set to
         // 500.
         if(lastSelected != list.selectedIndex) {
             selectTimer = 0;
             lastSelected = list.selectedIndex;
         } else if(selectTimer < 500) {
             selectTimer += (int)(System.currentTimeMillis() - lastTime);
             if(selectTimer > 500 || selectTimer < 0) {
                 selectTimer = 500;
             }
         }

         lastTime = System.currentTimeMillis();
         if(list.slot == 0) {
             ResourceLoader.drawFrame(64, 0, langVariant, graphics);
             softKeys[0] = 4;
             softKeys[1] = 5;
         } else {
             // The left soft key shows only when the highlighted item is visible, for example not
             // on a hidden locked stage.
             if(list.getItem(lastSelected).visible) {
                 softKeys[0] = 4;
             } else {
                 softKeys[0] = -1;
             }

             softKeys[1] = 6;
         }

     } else {
         // The && binds first: slot 11 gets the 8/9 icon pair only in "wap" mode.
         if(list.slot == 6 || list.slot == 7 || list.slot == 5 || list.slot == 1 || list.slot == 11 && moreGamesMode.equals("wap")) {
             softKeys[0] = 8;
             softKeys[1] = 9;
         } else {
             softKeys[0] = -1;
             softKeys[1] = 6;
         }
     }

     graphics.setClip(0, 0, 128, 160);
     if(softKeys[0] != -1 || softKeys[1] != -1) {
         GameData.drawSoftKeys(graphics, false, softKeys[0], softKeys[1]);
     }

 }

 /**
  * Loads the sound resources at most once per engine, guarded by initialized.
  */
 private void loadSounds() {
     if(!this.initialized) {
         this.initialized = true;
         ResourceLoader.getObject(40);
         ResourceLoader.getObject(45);
         ResourceLoader.getObject(43);
         ResourceLoader.getObject(44);
         ResourceLoader.getObject(42);
         ResourceLoader.getObject(41);
     }

 }

 /**
  * Shows the given screen, or menu 46 when it is null. The menu track starts unless a pause just
  * cleared playMusic. It also marks the menu as shown (state 2).
  */
 private void showScreen(Screen screen) {
     if(this.playMusic) {
         MidiPlayer.play(40, -1);
         currentMusic = 40;
     }

     if(screen == null) {
         GameLoop.setScreen(ItemList.loadFromResource(46), true);
     } else {
         GameLoop.setScreen(screen, true);
     }

     this.playMusic = true;
     this.state = 2;
     this.pausedDuringLoad = false;
 }

 /**
  * Finishes starting a stage: starts the monsters once in mode 1, otherwise rebuilds the layout if
  * flagged, then picks the music and shows the game screen.
  */
 private void updateScreen(int stage) {
     if(GameData.mode == 1) {
         if(!levelStarted) {
             GameData.handleMonsters(stage);
             levelStarted = true;
         }
     } else if(GameData.needsRebuild) {
         game.buildLayout();
     }

     if(this.playMusic) {
         int track;
         if(GameData.mode == 1) {
             // In mode 1, every fourth stage uses track 42 and others use 41. For example, stage 3
             // gives (3 + 1) % 4 == 0, so 42. Mode 5 uses 44 or 45, and all other modes use 43.
             if((stage + 1) % 4 == 0) {
                 track = 42;
             } else {
                 track = 41;
             }
         } else if(GameData.mode == 5) {
             if(GameData.currentLevel == 0) {
                 track = 44;
             } else {
                 track = 45;
             }
         } else {
             track = 43;
         }

         // Mode 1 always restarts its track; other modes restart only when the track changes.
         if(GameData.mode == 1 || currentMusic != track) {
             MidiPlayer.play(track, -1);
             currentMusic = (short)track;
         }
     }

     if(this.pausedDuringLoad) {
         // A pause during loading leads back to the menu instead of the game.
         GameLoop.enqueue(8, this);
     } else {
         GameData.dirtyFlag = 4;
         GameLoop.setScreen(game, true);
         GameData.frameCount = 0;
         this.state = 3;
     }
 }

 /**
  * Resources the menus need, including the current language resource.
  */
 private static void loadMenuResources() {
     ResourceLoader.getObject(36);
     ResourceLoader.getObject(37);
     ResourceLoader.getObject(-30);
     ResourceLoader.getObject(30);
     ResourceLoader.getObject(langResource);
 }

 private void releaseAll() {
     releaseGameResources();
     ResourceLoader.release(36);
     ResourceLoader.release(37);
 }

 /**
  * Releases resource 38, every entry in soundIds and every level resource.
  */
 private static void releaseGameResources() {
     ResourceLoader.release(38);

     for(int index = 0; index < soundIds.length; ++index) {
         ResourceLoader.release(soundIds[index]);
     }

     for(int index = 0; index < GameData.levelIds.length; ++index) {
         ResourceLoader.release(GameData.levelIds[index]);
     }

 }

 /**
  * Shows a progress screen, releases everything, and creates the shared game object on first use.
  * It then loads the stage's map and sprites before assigning channels.
  */
 private void startLevel(int stage) {
     GameLoop.setScreen(ProgressScreen.createProgress(-1), true);
     MidiPlayer.releasePlayer();
     this.releaseAll();
     GameData.prepareLevel();
     if(game == null) {
         game = new GameData();
     }

     this.selectLevel(stage);
     setupSprites(stage);
     if(GameData.mode != 1) {
         ResourceLoader.getObject(36);
         ResourceLoader.getObject(38);
     }

     GameData.assignChannels();
 }

 /**
  * Loads the sprite resources for the current mode. Mode 1 loads the cursor for cursorType, the
  * non-negative tile ids and the status image for lives, which must be 0 to 5.
  */
 private static void setupSprites(int stage) {
     switch(GameData.mode) {
     case 1:
         ResourceLoader.getObject(cursorIds[GameData.cursorType]);

         for(int index = 0; index < tileIds.length; ++index) {
             if(tileIds[index] >= 0) {
                 ResourceLoader.getObject(tileIds[index]);
             }
         }

         ResourceLoader.getObject(statusIds[GameData.lives]);
         if(stage != 3 && stage != 7) {
             if(stage == 11) {
                 return;
             }

             if(stage < 4) {
                 return;
             }

             if(stage < 8) {
                 return;
             }
         }
         break;
     case 2:
     case 3:
         // Modes 2 and 3 add resource 29, then fall into the default set.
         ResourceLoader.getObject(29);
     default:
         ResourceLoader.getObject(30);
         ResourceLoader.getObject(-13);
         ResourceLoader.getObject(-36);
         ResourceLoader.getObject(28);
         break;
     case 7:
         ResourceLoader.getObject(-35);
         ResourceLoader.getObject(30);
         ResourceLoader.getObject(-13);
         return;
     case 8:
         ResourceLoader.getObject(30);
         ResourceLoader.getObject(-29);
         return;
     }

 }

 /**
  * Twelve entries; their count is the number of levels used in the progress checks above.
  */
 public static final short[] pageIds = new short[]{13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
 public static int titleHeight;
 private static final int[] menuIds = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
 private static final int[] sortIds = new int[]{13, 14, 15, 16, 17, 18, 19, 20, 21};
 /**
  * Stage whose map is loaded; -1 forces the next selectLevel to load.
  */
 private static int loadedStage = -1;
 /**
  * The final entry takes langResource's value when the class is initialized.
  */
 public static final int[] soundIds = new int[]{-28, 28, -36, -12, -31, -11, -21, -22, -23, -34, 31, 32, 33, 34, -32, -8, -9, -10, -14, -33, 23, -7, 29, 30, -13, -35, -29, -30, langResource};
 private static final short[] statusIds = new short[]{-21, -22, -23, -24, -25, -26};
 private static final short[] tileIds = new short[]{-28, -36, -32, -14, -33, 30, 23, -7, -31, -34, 28, -11};
 private static final short[] cursorIds = new short[]{31, 32, 33, 34};
 public static String moreGamesMode = null;
 public static String moreGamesUri = null;

 /**
  * Set by loadSounds so the sound resources are requested only once.
  */
 private  boolean initialized = false;

}
