/*
 * Quick race: Play, Quick race, a track; through the garage, the map and the opponents into the
 * race, driven with held keys until the finish; the results follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceQuickRaceTest {

    @Test
    public void quickRaceRunsToTheResults() throws Exception {
        MidletHarness.startToMainMenu();
        // as after the first career race won: quick races are open on track 0
        GameScreen.tracksCleared = 1;
        RaceSteps.chooseTrack(1, 0);
        RaceSteps.boardsToRace();
        assertEquals(1, GameScreen.playMode);
        assertEquals(1, MidletHarness.getInt("carCount"));
        MidletHarness.pause(3000);
        assertTrue("the car runs after the countdown", MidletHarness.getInt("speed") > 0);
        RaceSteps.drive(150000);
        MidletHarness.waitFor(() -> GameScreen.state == 5 && GameLoop.getScreen() == AppMain.gameBoard, 20000);
        assertTrue(GameScreen.bestTimes[0] > 0);
        assertTrue("place among two cars", GameScreen.playerPlace == 0 || GameScreen.playerPlace == 1);
    }
}
