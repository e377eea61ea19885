/*
 * Garage: buying an upgrade in the popup takes the table's price and raises the level; a slot
 * the money does not cover says so, and a slot at level 4 is fully upgraded.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CareerGarageTest {

    @Test
    public void upgradesAreBoughtInThePopup() throws Exception {
        CareerSteps.newCareer();
        CareerSteps.closeMessage(169);
        CareerSteps.closeMessage(84);
        MidletHarness.press(7);
        CareerSteps.waitForState(6);
        CareerSteps.closeMessage(123);
        CareerSteps.waitForState(2);
        CareerSteps.closeMessage(85);
        CareerSteps.closeMessage(122);
        byte[] levels = (byte[]) CareerSteps.get("channelIds");
        CareerSteps.set("gold", new Integer(5000));
        MidletHarness.press(2);
        MidletHarness.press(7);
        assertEquals(2, CareerSteps.getInt("hoverState"));
        assertEquals(Sprites.formatText(72, new String[] {"3000"}), CareerSteps.text(1, 0));
        assertEquals(Sprites.getText(90), CareerSteps.text(1, 2));
        MidletHarness.press(7);
        assertEquals(2000, CareerSteps.getInt("gold"));
        assertEquals(1, levels[1]);
        MidletHarness.press(2);
        MidletHarness.press(7);
        CareerSteps.closeMessage(93);
        assertEquals(0, levels[2]);
        levels[3] = 4;
        MidletHarness.press(2);
        MidletHarness.press(7);
        CareerSteps.closeMessage(92);
        assertEquals(2000, CareerSteps.getInt("gold"));
    }
}
