/*
 * The results screen's rules, run by init in state 5: the prize by place (bonus and sponsor level
 * on the player's row, nothing for the last row, half in a quick race), times that keep the
 * player's place, unlocking the next track on a win, and the last track completing the career.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each case sets the race fields and runs init in state 5. It then reads the rows as text(0, i),
 * each "place. name", a line break, the time as "mm:ss:cc", a line break and " + $prize".
 */
public class CareerResultsRulesTest {

    private static GameScreen board;

    @BeforeClass
    public static void start() {
        MidletHarness.startToMainMenu();
        board = new GameScreen();
    }

    /** Shows the results of a race on track with the player in place at time and the rivals' times. */
    private static void results(int mode, int track, int place, int time, int[] times) throws Exception {
        GameScreen.flushQueue();
        GameScreen.playMode = (byte) mode;
        GameScreen.currentTrack = track;
        GameScreen.playerPlace = place;
        MidletHarness.set("raceTime", time);
        // Only the first times.length entries of finishTimes are overwritten; the entries after
        // them keep what an earlier case left.
        System.arraycopy(times, 0, (int[]) MidletHarness.get("finishTimes"), 0, times.length);
        GameScreen.state = 5;
        board.init();
    }

    /**
     * Turns the eight characters after the first line break into milliseconds, the last pair being
     * hundredths: "01:09:00" gives 60000 + 9000 + 0 = 69000.
     */
    private static int time(String row) {
        String time = row.substring(row.indexOf('\n') + 1, row.indexOf('\n') + 9);
        return Integer.parseInt(time.substring(0, 2)) * 60000 + Integer.parseInt(time.substring(3, 5)) * 1000
                + Integer.parseInt(time.substring(6, 8)) * 10;
    }

    @Test
    public void prizeFollowsThePlace() throws Exception {
        // Track 6 with 6 tracks cleared, and the player second at 70000 among rivals at 69000,
        // 71000 and 72000. Only the player's own prize reaches the gold: 1000 + 2580 = 3580.
        GameScreen.tracksCleared = 6;
        GameScreen.hintPending = true;
        MidletHarness.set("gold", 1000);
        MidletHarness.set("bonus", 300);
        ((byte[]) MidletHarness.get("upgradeLevels"))[3] = 2;
        results(0, 6, 1, 70000, new int[] {69000, 71000, 72000});
        assertEquals("1. " + Sprites.getText(112) + "\n01:09:00\n + $4000", CareerSteps.text(0, 0));
        // The player's row pays 2580, which includes the 300 bonus and sponsor level 2. The other
        // rows show 4000, 1000 and 0, without either.
        assertEquals("2. " + Sprites.getText(104) + "\n01:10:00\n + $2580", CareerSteps.text(0, 1));
        assertEquals("3. " + Sprites.getText(111) + "\n01:11:00\n + $1000", CareerSteps.text(0, 2));
        assertEquals("4. " + Sprites.getText(110) + "\n01:12:00\n + $0", CareerSteps.text(0, 3));
        assertEquals(3580, MidletHarness.getInt("gold"));
        // The race's bonus of 300 becomes the best bonus. Second place unlocks nothing, so
        // tracksCleared stays 6.
        assertEquals(300, GameScreen.bestBonus);
        assertEquals(6, GameScreen.tracksCleared);
        // The pending hint is added as the second message, text 167, and the flag is cleared.
        assertEquals(2, GameScreen.messageCount);
        assertEquals(167, GameScreen.messageTextIds[1]);
        assertFalse(GameScreen.hintPending);

        MidletHarness.set("bonus", 0);
        // Mode 1 with the player first and no bonus pays 2200, which is added to the 3580 already
        // held.
        results(1, 6, 0, 68000, new int[] {69000, 71000, 72000});
        assertEquals("1. " + Sprites.getText(104) + "\n01:08:00\n + $2200", CareerSteps.text(0, 0));
        assertEquals(3580 + 2200, MidletHarness.getInt("gold"));
        assertEquals(6, GameScreen.tracksCleared);
    }

    @Test
    public void timesKeepThePlayersPlace() throws Exception {
        GameScreen.tracksCleared = 1;
        // The player is first at 70000 and the rival's own time is 70050. The rival's shown time
        // lands 100 to 350 ms behind the player's, so the rival keeps second place.
        results(0, 0, 0, 70000, new int[] {70050});
        int rival = time(CareerSteps.text(0, 1));
        assertTrue(rival >= 70100 && rival <= 70350);

        // The player is second at 60000 behind a rival at 65000. The player's shown time moves to
        // 65100–65350, after the rival's, and the last row pays $0.
        results(0, 0, 1, 60000, new int[] {65000});
        int player = time(CareerSteps.text(0, 1));
        assertTrue(player >= 65100 && player <= 65350);
        assertTrue(CareerSteps.text(0, 1).endsWith(" + $0"));
    }

    @Test
    public void winUnlocksTheNextTrack() throws Exception {
        // A win on track 7 with 7 tracks cleared raises both tracksCleared and currentTrack to 8.
        // It queues message 139 first and leaves enabled[3] false.
        GameScreen.tracksCleared = 7;
        GameScreen.enabled[3] = false;
        results(0, 7, 0, 80000, new int[] {81000});
        assertEquals(8, GameScreen.tracksCleared);
        assertEquals(8, GameScreen.currentTrack);
        assertEquals(139, GameScreen.messageTextIds[0]);
        assertFalse(GameScreen.enabled[3]);
    }

    @Test
    public void lastTrackCompletesTheCareer() throws Exception {
        // Track 11 is the last one: the win pays 1000000 into an empty purse and makes 12 tracks
        // cleared. It sets enabled[3] and careerCompleted, and stores the tuning {1, 2, 3, 4} as
        // savedTunings[2] for selected car 2.
        GameScreen.tracksCleared = 11;
        GameScreen.enabled[3] = false;
        GameScreen.careerCompleted = false;
        GameScreen.selectedCar = 2;
        byte[] levels = (byte[]) MidletHarness.get("upgradeLevels");
        System.arraycopy(new byte[] {1, 2, 3, 4}, 0, levels, 0, 4);
        MidletHarness.set("gold", 0);
        results(0, 11, 0, 90000, new int[] {95000});
        assertTrue(CareerSteps.text(0, 0).endsWith(" + $1000000"));
        assertEquals(1000000, MidletHarness.getInt("gold"));
        assertEquals(12, GameScreen.tracksCleared);
        assertTrue(GameScreen.enabled[3]);
        assertTrue(GameScreen.careerCompleted);
        assertArrayEquals(levels, ((byte[][]) MidletHarness.get("savedTunings"))[2]);
    }
}
