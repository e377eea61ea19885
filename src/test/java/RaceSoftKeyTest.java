/*
 * Job: the left soft key during a race goes back to the main menu, whose first item (action 12)
 * takes the race up where it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceSoftKeyTest {

    @Test
    public void softKeyLeavesAndResumeGoesOn() throws Exception {
        MidletHarness.startToMainMenu();
        RaceSteps.chooseTrack(2, 0);
        RaceSteps.boardsToRace();
        MidletHarness.pause(4000);
        MidletHarness.press(5);
        Menu menu = MidletHarness.waitForMenu(0);
        int lane = MidletHarness.getInt("cameraPos") >> 8;
        int time = MidletHarness.getInt("raceTime");
        assertTrue("the race had begun", lane > 0 && time > 0);
        assertEquals(12, menu.itemAt(0).kind);
        assertEquals(0, menu.selectedIndex);
        MidletHarness.press(7);
        MidletHarness.waitFor(() -> GameLoop.getScreen() == AppMain.gameBoard && GameScreen.state == 1, 20000);
        assertTrue("not started again", MidletHarness.getInt("cameraPos") >> 8 >= lane);
        MidletHarness.waitFor(() -> MidletHarness.getInt("raceTime") > time + 500, 5000);
        assertTrue("no second countdown", MidletHarness.getInt("countdown") <= 0);
    }
}
