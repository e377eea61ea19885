/*
 * Car select: the cars are walked through, the locked fourth car is refused, and once the career
 * is complete a car with a saved tuning asks whether to start with the standard one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CareerCarSelectTest {

    @Test
    public void lockedCarIsRefusedAndSavedTuningIsOffered() throws Exception {
        CareerSteps.newCareer();
        CareerSteps.closeMessage(169);
        CareerSteps.closeMessage(84);
        MidletHarness.press(1);
        assertEquals(3, GameScreen.selectedCar);
        MidletHarness.press(7);
        CareerSteps.closeMessage(158);
        assertEquals(3, GameScreen.state);
        MidletHarness.press(2);
        MidletHarness.press(2);
        assertEquals(1, GameScreen.selectedCar);
        // a completed career with a saved tuning for this car
        GameScreen.careerCompleted = true;
        ((byte[][]) MidletHarness.get("savedTunings"))[1] = new byte[] {2, 3, 1, 1};
        MidletHarness.press(7);
        assertEquals(2, MidletHarness.getInt("popupMode"));
        assertEquals(Sprites.getText(164), CareerSteps.text(1, 0));
        MidletHarness.press(2);
        MidletHarness.press(7);
        CareerSteps.waitForState(6);
        assertArrayEquals(new byte[] {2, 3, 1, 1}, (byte[]) MidletHarness.get("upgradeLevels"));
    }
}
