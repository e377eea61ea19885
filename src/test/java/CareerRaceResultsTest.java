/*
 * Opponents, race, results: the first track's rival is listed, the race is run and ended as won,
 * and the results show the places and times, pay the prize plus the bonus and unlock the next
 * track.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CareerRaceResultsTest {

    @Test
    public void wonRaceIsPaidAndUnlocksTheNextTrack() throws Exception {
        CareerSteps.newCareerToGarage();
        MidletHarness.press(5);
        CareerSteps.waitForState(8);
        MidletHarness.press(7);
        CareerSteps.waitForState(4);
        CareerSteps.closeMessage(168);
        assertEquals("1. Max\n" + Sprites.getText(124), CareerSteps.text(0, 0));
        MidletHarness.press(7);
        CareerSteps.waitForState(1);
        CareerSteps.finishRace(0, 61230, new int[] {65000});
        int prize = (2000 + MidletHarness.getInt("bonus")) * 100 / 100;
        assertEquals("1. You\n01:01:23\n + $" + prize, CareerSteps.text(0, 0));
        assertEquals("2. Max\n01:05:00\n + $0", CareerSteps.text(0, 1));
        assertEquals(200 + prize, MidletHarness.getInt("gold"));
        assertEquals(1, GameScreen.tracksCleared);
        CareerSteps.closeMessage(157);
        MidletHarness.press(7);
        CareerSteps.waitForState(2);
        assertEquals(1, GameScreen.currentTrack);
    }
}
