/*
 * Cup story, track map and ending: continuing before the last track shows its story, the map of
 * that track, and after the last race is won the ending unlocks the fourth car and marks the
 * career complete.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerStoryEndingTest {

    @Test
    public void lastTrackEndsTheCareer() throws Exception {
        CareerSteps.newCareer();
        // Raising tracksCleared to 11 and queuing action 27, which writes record "G", saves a
        // career that stands just before its last track, so Continue below starts there
        // (currentTrack is then 11).
        GameScreen.tracksCleared = 11;
        GameLoop.enqueue(27, null);
        MidletHarness.press(6);
        MidletHarness.waitForMenu(0);
        // continueFromMainMenu counts its key presses for a main menu without Resume, and
        // Menu.create(81) leaves Resume out while state is 0.
        GameScreen.state = 0;
        CareerSteps.continueFromMainMenu();
        CareerSteps.waitForState(6);
        // In state 6 the cup story shows four messages in a row, texts 148 to 151, before the
        // garage (state 2) is reached.
        CareerSteps.closeMessage(148);
        CareerSteps.closeMessage(149);
        CareerSteps.closeMessage(150);
        CareerSteps.closeMessage(151);
        CareerSteps.waitForState(2);
        // The left soft key opens the track map (state 8) and the right one goes back to the
        // garage; the second visit goes on with fire through state 4 into the race (state 1).
        MidletHarness.press(5);
        CareerSteps.waitForState(8);
        assertEquals(11, GameScreen.currentTrack);
        MidletHarness.press(6);
        CareerSteps.waitForState(2);
        MidletHarness.press(5);
        CareerSteps.waitForState(8);
        MidletHarness.press(7);
        CareerSteps.waitForState(4);
        MidletHarness.press(7);
        CareerSteps.waitForState(1);
        // Place 0 at 90000 against one rival at 95000 wins the race, which on the last track leads
        // to the ending (state 7).
        CareerSteps.finishRace(0, 90000, new int[] {95000});
        CareerSteps.closeMessage(157);
        MidletHarness.press(7);
        CareerSteps.waitForState(7);
        CareerSteps.closeMessage(155);
        CareerSteps.closeMessage(156);
        // The ending enables car index 3, sets careerCompleted, raises tracksCleared from 11 to 12
        // and stores the current upgradeLevels as the selected car's saved tuning.
        assertTrue(GameScreen.enabled[3]);
        assertTrue(GameScreen.careerCompleted);
        assertEquals(12, GameScreen.tracksCleared);
        assertArrayEquals((byte[]) MidletHarness.get("upgradeLevels"),
                ((byte[][]) MidletHarness.get("savedTunings"))[GameScreen.selectedCar]);
        MidletHarness.press(7);
        Menu main = MidletHarness.waitForMenu(0);
        // Action 23 on the first row means the main menu has no Resume after the ending.
        assertEquals(23, main.itemAt(0).action);
    }
}
