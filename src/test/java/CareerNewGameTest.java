/*
 * New career: Play, Career starts at the first track's car select; once a career is saved,
 * Career asks first (menu 86), and New game there resets the progress and shows the first track's
 * screens again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerNewGameTest {

    @Test
    public void careerStartsNewAndAsksOnceSaved() throws Exception {
        CareerSteps.newCareer();
        assertEquals(0, GameScreen.currentTrack);
        assertTrue(GameScreen.probeRecordStore("G", false));
        CareerSteps.closeMessage(169);
        CareerSteps.closeMessage(84);
        MidletHarness.press(7);
        CareerSteps.waitForState(6);
        GameScreen.tracksCleared = 5;
        MidletHarness.press(6);
        MidletHarness.waitForMenu(0);
        MidletHarness.press(2);
        MidletHarness.press(7);
        MidletHarness.waitForMenu(3);
        MidletHarness.press(7);
        Menu career = MidletHarness.waitForMenu(2);
        assertEquals(2, career.size());
        MidletHarness.press(2);
        MidletHarness.press(7);
        CareerSteps.waitForState(3);
        CareerSteps.closeMessage(169);
        assertEquals(0, GameScreen.tracksCleared);
        assertEquals(200, MidletHarness.getInt("gold"));
    }
}
