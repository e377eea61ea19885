/*
 * The rules the menus rest on: what populateMenu removes and disables in the menus built from their
 * resources, and how a menu's keys reach performAction or another menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuRulesTest {

    @BeforeClass
    public static void startToMainMenu() {
        MidletHarness.startToMainMenu();
    }

    /**
     * Items that open another menu carry action -1 and a target instead, e.g. options with target
     * 85, so actions alone show only what each row runs.
     */
    private static int[] actions(Menu menu) {
        int[] actions = new int[menu.size()];
        for (int i = 0; i < actions.length; i++) {
            actions[i] = menu.itemAt(i).action;
        }
        return actions;
    }

    private static String text(Menu menu, int index) {
        return menu.itemAt(index).layout.segments[0];
    }

    @Test
    public void mainMenuOffersResumeOnlyWithAGameInProgress() {
        // Menu 81 reads GameScreen.state while it is built: with 0 it has six rows, and with 3
        // Resume (action 12) is put first, moving More games (target 92) to row 5.
        Menu fresh = Menu.create(81);
        assertEquals("[23, -1, 13, 26, -1, 7]", Arrays.toString(actions(fresh)));
        GameScreen.state = 3;
        Menu running = Menu.create(81);
        // state is put back at once because the other tests and the screens shown expect no game
        // in progress.
        GameScreen.state = 0;
        assertEquals("[12, 23, -1, 13, 26, -1, 7]", Arrays.toString(actions(running)));
        assertEquals(92, running.itemAt(5).target);
    }

    @Test
    public void careerMenuKeepsContinueOnlyWithASave() {
        // Continue (action 21) stays only while saveFlag is set; 20 is there in both cases.
        AppMain.saveFlag = true;
        assertEquals("[21, 20]", Arrays.toString(actions(Menu.create(86))));
        AppMain.saveFlag = false;
        assertEquals("[20]", Arrays.toString(actions(Menu.create(86))));
    }

    @Test
    public void optionsFollowTheSaveAndTheSettings() {
        // Without a save row 0 is disabled; row 2 shows text 50 for non-metric units and 51 for
        // metric, row 3 text 49 while sound is off, and row 4 runs action 1.
        AppMain.saveFlag = false;
        GameScreen.metricUnits = false;
        Menu options = Menu.create(85);
        assertFalse(options.itemAt(0).enabled);
        assertEquals(Sprites.getText(50), text(options, 2));
        assertEquals(Sprites.getText(49), text(options, 3));
        assertEquals(1, options.itemAt(4).action);
        AppMain.saveFlag = true;
        GameScreen.metricUnits = true;
        options = Menu.create(85);
        // saveFlag is cleared right after building, since the menu keeps what it read.
        AppMain.saveFlag = false;
        assertTrue(options.itemAt(0).enabled);
        assertEquals(Sprites.getText(51), text(options, 2));
    }

    @Test
    public void levelSelectLocksTheTracksNotReached() {
        // Example: in quick race (mode 1) with 2 tracks cleared row 1 is open and row 2 locked; in
        // time trial (mode 2) with none cleared row 0 is open and row 1 locked.
        GameScreen.tracksCleared = 2;
        GameScreen.playMode = 1;
        Menu quickRace = Menu.create(93);
        assertTrue(quickRace.itemAt(1).enabled);
        assertFalse(quickRace.itemAt(2).enabled);
        GameScreen.tracksCleared = 0;
        GameScreen.playMode = 2;
        Menu timeTrial = Menu.create(93);
        GameScreen.playMode = 0;
        assertTrue(timeTrial.itemAt(0).enabled);
        assertFalse(timeTrial.itemAt(1).enabled);
    }

    @Test
    public void keysRunActionsOpenMenusAndSkipDisabledItems() {
        Menu main = MidletHarness.waitForMenu(0);
        // Up on the main menu's first row keeps the selection at 0.
        MidletHarness.press(1);
        assertEquals(0, main.selectedIndex);
        MidletHarness.press(2);
        // Down and fire open options; firing its disabled first row leaves the same options menu
        // on screen.
        MidletHarness.press(7);
        Menu options = MidletHarness.waitForMenu(4);
        MidletHarness.press(7);
        MidletHarness.pause(300);
        assertSame(options, GameLoop.getScreen());
        // Four downs reach the row that opens the language menu (type 3), where up from the first
        // row lands on row 4.
        for (int i = 0; i < 4; i++) {
            MidletHarness.press(2);
        }
        MidletHarness.press(7);
        Menu languages = MidletHarness.waitForMenu(3);
        MidletHarness.press(1);
        assertEquals(4, languages.selectedIndex);
        // Each right soft key goes back one level: languages to options, options to the main menu.
        MidletHarness.press(6);
        MidletHarness.waitForMenu(4);
        MidletHarness.press(6);
        MidletHarness.waitForMenu(0);
        // The main menu comes back on its first row, so two downs reach row 2, which opens menu
        // type 9.
        MidletHarness.press(2);
        MidletHarness.press(2);
        MidletHarness.press(7);
        MidletHarness.waitForMenu(9);
        MidletHarness.press(6);
        MidletHarness.waitForMenu(0);
    }
}
