/*
 * Continue: the saved track, car, tuning and money come back through Career, Continue after the
 * in-memory career was reset as on a fresh start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CareerContinueTest {

    @Test
    public void continueBringsBackTheSavedCareer() throws Exception {
        CareerSteps.newCareer();
        CareerSteps.closeMessage(169);
        CareerSteps.closeMessage(84);
        MidletHarness.press(2);
        MidletHarness.press(7);
        CareerSteps.waitForState(6);
        CareerSteps.closeMessage(123);
        CareerSteps.waitForState(2);
        MidletHarness.set("gold", 4321);
        ((byte[]) MidletHarness.get("upgradeLevels"))[2] = 3;
        GameScreen.tracksCleared = 4;
        GameLoop.enqueue(27, null);
        MidletHarness.press(6);
        MidletHarness.waitForMenu(0);
        // a fresh start's career in memory
        GameScreen.resetProgress();
        GameScreen.state = 0;
        CareerSteps.continueFromMainMenu();
        CareerSteps.waitForState(6);
        assertEquals(4, GameScreen.currentTrack);
        assertEquals(1, GameScreen.selectedCar);
        assertArrayEquals(new byte[] {0, 1, 3, 0}, (byte[]) MidletHarness.get("upgradeLevels"));
        assertEquals(4321, MidletHarness.getInt("gold"));
        CareerSteps.closeMessage(128);
    }
}
