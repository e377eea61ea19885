/*
 * The garage's purchase rules (showUpgradePrompt, confirmUpgrade): a price the money does not
 * cover buys nothing, the exact price does, Cancel buys nothing, level 4 is the top, and a slot
 * bought since the last race offers nothing until the next one.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tests share one GameScreen and read and write the game's upgradeLevels and upgradeReady
 * arrays through the references fetched in start. Each offer sets the slot, its level, its
 * readiness and the gold anew, so earlier cases only matter where a case reads a field that offer
 * does not set.
 */
public class CareerGarageRulesTest {

    private static GameScreen board;
    private static byte[] levels;
    private static boolean[] ready;

    @BeforeClass
    public static void start() throws Exception {
        // The board is set up in state 2 and initialised, and its queue is flushed, before any
        // prompt is shown.
        MidletHarness.startToMainMenu();
        board = new GameScreen();
        AppMain.gameBoard = board;
        GameScreen.state = 2;
        board.init();
        GameScreen.flushQueue();
        levels = (byte[]) MidletHarness.get("upgradeLevels");
        ready = (boolean[]) MidletHarness.get("upgradeReady");
    }

    /**
     * Shows the purchase prompt for the slot at the given level and gold. The prompt's popupMode
     * and first text line then tell whether it is a notice (1) or a buy question (2).
     */
    private static void offer(int slot, int level, int gold) throws Exception {
        MidletHarness.set("upgradeSlot", (byte) slot);
        levels[slot] = (byte) level;
        ready[slot] = true;
        MidletHarness.set("gold", gold);
        CareerSteps.call("showUpgradePrompt");
    }

    @Test
    public void onlyAffordablePricesBuy() throws Exception {
        // 19999 is one below the 20000 price that the next case shows for slot 0 at level 2. The
        // prompt is notice 93, and confirming it changes neither the gold nor the level.
        offer(0, 2, 19999);
        assertEquals(1, MidletHarness.getInt("popupMode"));
        assertEquals(Sprites.getText(93), CareerSteps.text(1, 0));
        CareerSteps.call("confirmUpgrade");
        assertEquals(19999, MidletHarness.getInt("gold"));
        assertEquals(2, levels[0]);

        // Exactly 20000 gets buy question 70 with the price filled in. Confirming leaves 0 gold
        // and level 3, and marks the slot not ready.
        offer(0, 2, 20000);
        assertEquals(2, MidletHarness.getInt("popupMode"));
        assertEquals(Sprites.formatText(70, new String[] {"20000"}), CareerSteps.text(1, 0));
        CareerSteps.call("confirmUpgrade");
        assertEquals(0, MidletHarness.getInt("gold"));
        assertEquals(3, levels[0]);
        assertEquals(false, ready[0]);

        // With entry 3 selected on menuItems[1] before confirming, nothing is bought: the gold
        // stays 3000 and the level stays 0.
        offer(1, 0, 3000);
        ((Menu[]) MidletHarness.get("menuItems"))[1].select(3);
        CareerSteps.call("confirmUpgrade");
        assertEquals(3000, MidletHarness.getInt("gold"));
        assertEquals(0, levels[1]);
    }

    @Test
    public void topLevelAndBoughtSlotsOfferNothing() throws Exception {
        // Level 4 gets notice 92 even with 100000 gold, and confirming leaves the level at 4.
        offer(2, 4, 100000);
        assertEquals(1, MidletHarness.getInt("popupMode"));
        assertEquals(Sprites.getText(92), CareerSteps.text(1, 0));
        CareerSteps.call("confirmUpgrade");
        assertEquals(4, levels[2]);

        // With slot 3 not ready, key 7 opens no popup at all, so popupMode stays 0.
        MidletHarness.set("upgradeSlot", (byte) 3);
        ready[3] = false;
        board.keyPressed(7);
        assertEquals(0, MidletHarness.getInt("popupMode"));
    }
}
