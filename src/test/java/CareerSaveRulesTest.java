/*
 * saveSettings / loadSettings: every field written comes back; a time trial's pending career car
 * and tuning are saved in place of the current ones, also after a second run; without a record
 * nothing is loaded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * fill derives every saved field from a single number. Saving after fill(3) and loading after
 * fill(0) therefore shows, for each field, whether the saved value came back, since the two fills
 * differ in every field.
 */
public class CareerSaveRulesTest {

    private static byte[] levels;
    private static byte[] pending;
    private static boolean[] ready;
    private static byte[][] saved;
    private static GameScreen board;

    @BeforeClass
    public static void start() throws Exception {
        MidletHarness.startToMainMenu();
        levels = (byte[]) MidletHarness.get("upgradeLevels");
        pending = (byte[]) MidletHarness.get("keptTuning");
        ready = (boolean[]) MidletHarness.get("upgradeReady");
        saved = (byte[][]) MidletHarness.get("savedTunings");
        board = new GameScreen();
    }

    /**
     * For value 3: car 3 & 3 = 3, gold 3001, levels (3 + i) % 5 = {3, 4, 0, 1}, ready when (3 + i)
     * is even gives {F, T, F, T}. Enabled when (3 + i) % 3 != 0 gives {F, T, T, F}, and
     * savedTunings[2] is (5 + j) % 5 = {0, 1, 2, 3}.
     */
    private static void fill(int value) throws Exception {
        AppMain.saveFlag = value != 0;
        GameScreen.metricUnits = value == 0;
        GameScreen.careerCompleted = value != 0;
        GameScreen.tracksCleared = value;
        GameScreen.selectedCar = (byte) (value & 3);
        MidletHarness.set("gold", value * 1000 + 1);
        for (int i = 0; i < 4; i++) {
            levels[i] = (byte) ((value + i) % 5);
            ready[i] = (value + i) % 2 == 0;
            GameScreen.enabled[i] = (value + i) % 3 != 0;
            for (int j = 0; j < 4; j++) {
                saved[i][j] = (byte) ((value + i + j) % 5);
            }
        }
        for (int i = 0; i < 12; i++) {
            // The time of track i is value * 100000 + i, so for value 3, bestTimes[11] is 300011.
            GameScreen.bestTimes[i] = value * 100000 + i;
        }
        GameScreen.bestBonus = value * 7;
        GameScreen.bestScore = value * 11;
    }

    @Test
    public void everyFieldComesBack() throws Exception {
        fill(3);
        // no time trial pending
        GameScreen.originalCar = -1;
        // originalCar -1 and an all -1 keptTuning together mean no time trial is pending, so the
        // current car and levels are the ones saved.
        java.util.Arrays.fill(pending, (byte) -1);
        GameScreen.saveSettings();
        fill(0);
        assertTrue(GameScreen.loadSettings());
        assertTrue(AppMain.saveFlag);
        assertFalse(GameScreen.metricUnits);
        assertTrue(GameScreen.careerCompleted);
        assertEquals(3, GameScreen.tracksCleared);
        assertEquals(3, GameScreen.selectedCar);
        assertEquals(3001, MidletHarness.getInt("gold"));
        assertArrayEquals(new byte[] {3, 4, 0, 1}, levels);
        assertArrayEquals(new boolean[] {false, true, false, true}, ready);
        assertArrayEquals(new boolean[] {false, true, true, false}, GameScreen.enabled);
        assertArrayEquals(new byte[] {0, 1, 2, 3}, saved[2]);
        assertEquals(300011, GameScreen.bestTimes[11]);
        assertEquals(21, GameScreen.bestBonus);
        assertEquals(33, GameScreen.bestScore);
    }

    @Test
    public void pendingCareerCarAndTuningAreSaved() throws Exception {
        fill(1);
        // fill(1) leaves car 1 with levels {1, 2, 3, 4}. The pending car 2 with tuning {2, 0, 3,
        // 1} is what is saved, and loading it also resets both markers to -1.
        GameScreen.originalCar = 2;
        byte[] career = {2, 0, 3, 1};
        System.arraycopy(career, 0, pending, 0, 4);
        GameScreen.saveSettings();
        assertTrue(GameScreen.loadSettings());
        assertEquals(2, GameScreen.selectedCar);
        assertArrayEquals(career, levels);
        assertEquals(-1, GameScreen.originalCar);
        assertArrayEquals(new byte[] {-1, -1, -1, -1}, pending);
    }

    @Test
    public void timeTrialRunsKeepTheCareerTuning() throws Exception {
        fill(1);
        java.util.Arrays.fill(pending, (byte) -1);
        byte[] career = levels.clone();
        GameScreen.playMode = 2;
        GameScreen.state = 3;
        // The first init of a time trial in state 3 runs with nothing pending. The test then sets
        // up what the first run left: the career tuning in keptTuning and zeroed levels in use.
        board.init();
        // the first run's race, as loadTuning left it: the career tuning aside, the car's own in use
        System.arraycopy(career, 0, pending, 0, 4);
        java.util.Arrays.fill(levels, (byte) 0);
        // The second init must leave keptTuning alone rather than take the zeroed levels into it.
        // If it did, the load would return zeros instead of the career tuning.
        board.init();
        GameScreen.saveSettings();
        assertTrue(GameScreen.loadSettings());
        assertArrayEquals(career, levels);
    }

    @Test
    public void withoutRecordNothingIsLoaded() throws Exception {
        // After this call there is no record to load, so loadSettings reports false and
        // tracksCleared keeps its value of 5.
        GameScreen.probeRecordStore("G", true);
        GameScreen.tracksCleared = 5;
        assertFalse(GameScreen.loadSettings());
        assertEquals(5, GameScreen.tracksCleared);
    }
}
