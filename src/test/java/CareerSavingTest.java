/*
 * Saving: action 27 and leaving the game write record "G"; what loadSettings, run by every start,
 * reads back from it is the saved settings, progress and records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerSavingTest {

    @Test
    public void actionAndLeavingSave() throws Exception {
        MidletHarness.startToMainMenu();
        assertFalse(GameScreen.probeRecordStore("G", false));
        GameScreen.tracksCleared = 2;
        GameScreen.bestTimes[1] = 50000;
        int save = GameLoop.enqueue(27, null);
        MidletHarness.waitFor(() -> GameLoop.isDone(save), 5000);
        GameScreen.tracksCleared = 0;
        GameScreen.bestTimes[1] = 0;
        assertTrue(GameScreen.loadSettings());
        assertEquals(2, GameScreen.tracksCleared);
        assertEquals(50000, GameScreen.bestTimes[1]);

        GameScreen.metricUnits = false;
        AppMain.instance.onAppEvent(4);
        GameScreen.metricUnits = true;
        assertTrue(GameScreen.loadSettings());
        assertFalse(GameScreen.metricUnits);
    }
}
