/*
 * Records: the records menu lists the best bonus and score and each track's best time, "-" where
 * there is none; Reset records clears and saves them; Reset game is offered only with a save and
 * then clears the progress and the saved career.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerRecordsTest {

    @Test
    public void recordsAreShownAndReset() throws Exception {
        MidletHarness.startToMainMenu();
        GameScreen.bestTimes[0] = 83450;
        GameScreen.bestBonus = 1200;
        MidletHarness.press(2);
        MidletHarness.press(7);
        Menu options = MidletHarness.waitForMenu(4);
        assertFalse(options.itemAt(0).enabled);
        MidletHarness.press(2);
        MidletHarness.press(7);
        Menu records = MidletHarness.waitForMenu(13);
        assertEquals(15, records.size());
        assertEquals(Sprites.getText(38) + ": 1200", CareerSteps.text(records.itemAt(1)));
        assertEquals(Sprites.getText(39) + ": -", CareerSteps.text(records.itemAt(2)));
        assertEquals("1. " + Sprites.getText(13) + "\n01:23:45", CareerSteps.text(records.itemAt(3)));
        assertEquals("2. " + Sprites.getText(14) + "\n-", CareerSteps.text(records.itemAt(4)));
        MidletHarness.press(7);
        MidletHarness.waitForMenu(4);
        GameScreen.bestTimes[0] = 1;
        assertTrue(GameScreen.loadSettings());
        assertEquals(0, GameScreen.bestTimes[0]);
        assertEquals(0, GameScreen.bestBonus);

        GameScreen.tracksCleared = 3;
        GameLoop.enqueue(27, null);
        MidletHarness.waitFor(() -> AppMain.saveFlag, 5000);
        MidletHarness.press(6);
        MidletHarness.waitForMenu(0);
        MidletHarness.press(2);
        MidletHarness.press(7);
        final Menu withSave = MidletHarness.waitForMenu(4);
        assertTrue(withSave.itemAt(0).enabled);
        MidletHarness.press(7);
        MidletHarness.waitFor(() -> GameLoop.getScreen() != withSave && GameLoop.getScreen() instanceof Menu, 5000);
        assertEquals(0, GameScreen.tracksCleared);
        assertFalse(AppMain.saveFlag);
        assertFalse(GameScreen.probeRecordStore("G", false));
    }
}
