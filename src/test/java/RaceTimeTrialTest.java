/*
 * Time trial: Play, Time trial, track 0; car select into the race, driven to the finish; the run is
 * the record, kept as the best time in the saved game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTimeTrialTest {

    @Test
    public void timeTrialSetsTheRecord() throws Exception {
        MidletHarness.startToMainMenu();
        RaceSteps.chooseTrack(2, 0);
        RaceSteps.boardsToRace();
        assertEquals(2, GameScreen.playMode);
        assertEquals("no opponents and no ghost yet", 0, MidletHarness.getInt("carCount"));
        RaceSteps.drive(150000);
        MidletHarness.waitFor(() -> GameScreen.state == 5 && GameLoop.getScreen() == AppMain.gameBoard, 20000);
        int record = GameScreen.trialTimes[0];
        assertTrue(record > 0);
        assertEquals(record, GameScreen.bestTimes[0]);
        // best times follow 37 bytes of settings in record "G"
        MidletHarness.waitFor(() -> {
            byte[] data = GameLoop.readRecord("G");
            return ((data[37] & 0xff) << 24 | (data[38] & 0xff) << 16 | (data[39] & 0xff) << 8 | data[40] & 0xff) == record;
        }, 5000);
    }
}
