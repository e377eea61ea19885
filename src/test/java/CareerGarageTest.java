/*
 * Garage: buying an upgrade in the popup takes the table's price and raises the level; a slot
 * the money does not cover says so, and a slot at level 4 is fully upgraded.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CareerGarageTest {

    @Test
    public void upgradesAreBoughtInThePopup() throws Exception {
        CareerSteps.newCareerToGarage();
        byte[] levels = (byte[]) MidletHarness.get("upgradeLevels");
        MidletHarness.set("gold", 5000);
        MidletHarness.press(2);
        MidletHarness.press(7);
        assertEquals(2, MidletHarness.getInt("popupMode"));
        assertEquals(Sprites.formatText(72, new String[] {"3000"}), CareerSteps.text(1, 0));
        assertEquals(Sprites.getText(90), CareerSteps.text(1, 2));
        MidletHarness.press(7);
        assertEquals(2000, MidletHarness.getInt("gold"));
        assertEquals(1, levels[1]);
        MidletHarness.press(2);
        MidletHarness.press(7);
        CareerSteps.closeMessage(93);
        assertEquals(0, levels[2]);
        levels[3] = 4;
        MidletHarness.press(2);
        MidletHarness.press(7);
        CareerSteps.closeMessage(92);
        assertEquals(2000, MidletHarness.getInt("gold"));
    }
}
