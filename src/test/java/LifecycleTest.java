/*
 * Pause and resume through RMIDlet's pauseApp / startApp and the canvas's hide / show: a menu comes
 * back as it was, a race goes back to the menus, and a pause during loading lets the load finish
 * and then shows the menus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LifecycleTest {

    @BeforeClass
    public static void startToMainMenu() {
        MidletHarness.startToMainMenu();
    }

    private static RMIDlet midlet() {
        return (RMIDlet) GameLoop.midlet;
    }

    /** Moves down the main menu to the item with the given action or target and fires it. */
    private static void choose(int action, int target) {
        Menu main = MidletHarness.waitForMenu(0);
        while (main.focused().action != action || main.focused().target != target) {
            MidletHarness.press(2);
        }
        MidletHarness.press(7);
    }

    /** Main menu, Play, Time trial: the level select. */
    private static void openTimeTrial() {
        choose(23, -1);
        MidletHarness.waitForMenu(3);
        MidletHarness.press(2);
        MidletHarness.press(2);
        MidletHarness.press(7);
        MidletHarness.waitForMenu(12);
    }

    @Test
    public void aMenuComesBackAfterPauseOrHide() throws Exception {
        choose(-1, 85);
        Menu options = MidletHarness.waitForMenu(4);
        midlet().pauseApp();
        MidletHarness.waitFor(() -> GameLoop.getScreen() == null, 5000);
        midlet().startApp();
        MidletHarness.waitFor(() -> GameLoop.getScreen() == options, 5000);
        MidletHarness.pause(300);
        GameLoop.canvas.hideNotify();
        MidletHarness.waitFor(() -> GameLoop.getScreen() == null, 5000);
        GameLoop.canvas.showNotify();
        MidletHarness.waitFor(() -> GameLoop.getScreen() == options, 5000);
        MidletHarness.press(6);
    }

    @Test
    public void aRaceGoesBackToTheMenus() throws Exception {
        openTimeTrial();
        MidletHarness.press(7);
        MidletHarness.waitFor(() -> GameLoop.getScreen() == AppMain.gameBoard && !GameScreen.dirty, 20000);
        MidletHarness.pause(500);
        MidletHarness.press(7);
        MidletHarness.press(5);
        MidletHarness.waitFor(() -> GameScreen.state == 1 && AppMain.instance.screenState == 3, 20000);
        midlet().pauseApp();
        MidletHarness.waitFor(() -> GameLoop.getScreen() == null, 5000);
        midlet().startApp();
        Menu main = MidletHarness.waitForMenu(0);
        assertEquals(12, main.itemAt(0).action);
    }

    @Test
    public void aPauseWhileLoadingLetsTheLoadFinishThenShowsTheMenus() throws Exception {
        openTimeTrial();
        GameLoop.handleKey(7, 1);
        GameLoop.handleKey(7, 2);
        long end = System.currentTimeMillis() + 5000;
        while (AppMain.instance.screenState != 1 && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        midlet().pauseApp();
        assertTrue("paused while loading", (Boolean) MidletHarness.field(AppMain.class, "pendingReturn").get(AppMain.instance));
        MidletHarness.waitFor(() -> !GameScreen.dirty, 10000);
        MidletHarness.pause(300);
        assertFalse(GameLoop.getScreen() instanceof GameScreen);
        midlet().startApp();
        MidletHarness.waitForMenu(0);
    }
}
