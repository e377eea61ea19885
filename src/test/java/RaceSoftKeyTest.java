/*
 * Soft key: the left soft key during a race goes back to the main menu, whose first item (action
 * 12) takes the race up where it was, in its own mode even after the Play menu was opened and left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceSoftKeyTest {

    @Test
    public void softKeyLeavesAndResumeGoesOnInTheSameMode() throws Exception {
        MidletHarness.startToMainMenu();
        RaceSteps.chooseTrack(2, 0);
        RaceSteps.boardsToRace();
        MidletHarness.pause(4000);
        MidletHarness.press(5);
        Menu menu = MidletHarness.waitForMenu(0);
        int lane = MidletHarness.getInt("cameraPos") >> 8;
        int time = MidletHarness.getInt("raceTime");
        int gold = MidletHarness.getInt("gold");
        assertTrue("the race had begun", lane > 0 && time > 0);
        assertEquals(12, menu.itemAt(0).action);
        MidletHarness.press(2);
        MidletHarness.press(7);
        MidletHarness.waitForMenu(3);
        MidletHarness.press(6);
        assertEquals(0, MidletHarness.waitForMenu(0).selectedIndex);
        MidletHarness.press(7);
        MidletHarness.waitFor(() -> GameLoop.getScreen() == AppMain.gameBoard && GameScreen.state == 1, 20000);
        assertTrue("not started again", MidletHarness.getInt("cameraPos") >> 8 >= lane);
        MidletHarness.waitFor(() -> MidletHarness.getInt("raceTime") > time + 500, 5000);
        assertTrue("no second countdown", MidletHarness.getInt("countdown") <= 0);
        assertEquals("still the time trial", 2, GameScreen.playMode);
        CareerSteps.finishRace(0, 61230, new int[0]);
        assertTrue("no prize row", CareerSteps.text(0, 0).indexOf('$') < 0);
        assertEquals(gold, MidletHarness.getInt("gold"));
    }
}
