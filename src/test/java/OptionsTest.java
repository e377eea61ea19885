/*
 * The main menu's side jobs, each from the main menu and back to it: language, sound and units from
 * the options menu, help, about and the static more-games page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class OptionsTest {

    @BeforeClass
    public static void startToMainMenu() {
        MidletHarness.startToMainMenu();
    }

    /** From the main menu, opens item index and waits for a menu of the given type. */
    private static Menu open(int index, int type) {
        MidletHarness.waitForMenu(0);
        for (int i = 0; i < index; i++) {
            MidletHarness.press(2);
        }
        MidletHarness.press(7);
        return MidletHarness.waitForMenu(type);
    }

    /** Moves down to item index of the current menu and fires it. */
    private static void fire(int index) {
        for (int i = 0; i < index; i++) {
            MidletHarness.press(2);
        }
        MidletHarness.press(7);
    }

    private static String text(Menu menu, int index) {
        return menu.itemAt(index).layout.segments[0];
    }

    @Test
    public void languageFromOptionsStoresAndSwitchesTexts() throws Exception {
        open(1, 4);
        fire(4);
        Menu languages = MidletHarness.waitForMenu(3);
        // Before the choice the first language is selected and spriteInfo(1, 0) is 0.
        assertEquals(0, languages.selectedIndex);
        assertEquals(0, Sprites.spriteInfo(1, 0));
        fire(1);
        Menu options = MidletHarness.waitForMenu(4);
        // Choosing row 1 writes 1 into record "L" and reloads the texts, so the same options row
        // now reads "Récords" and spriteInfo(1, 0) turns positive.
        assertEquals(1, GameLoop.readRecord("L")[0]);
        assertEquals("Récords", text(options, 1));
        assertTrue(Sprites.spriteInfo(1, 0) > 0);
        // The right soft key leaves the options menu for the main menu, where the next test's open
        // starts.
        MidletHarness.press(6);
    }

    @Test
    public void soundFromOptionsLoadsMusicAndFollowsTheToggle() {
        final Menu options = open(1, 4);
        // Resource 75 is not held as bytes while sound is off; enabling it from row 3 shows
        // IconProgressPanel during the load and then brings back the same options object.
        assertFalse(Sprites.get(75) instanceof byte[]);
        fire(3);
        MidletHarness.waitFor(() -> GameLoop.getScreen() instanceof IconProgressPanel, 5000);
        MidletHarness.waitFor(() -> GameLoop.getScreen() == options, 10000);
        assertTrue(SoundManager.isEnabled());
        assertTrue(Sprites.get(75) instanceof byte[]);
        assertEquals(75, AppMain.lastMusicId);
        assertEquals(Sprites.getText(48), text(options, 3));
        // Fire again on row 3 turns sound off, and the row's text moves from 48 to 49.
        MidletHarness.press(7);
        MidletHarness.waitFor(() -> !SoundManager.isEnabled(), 5000);
        MidletHarness.waitFor(() -> text(options, 3).equals(Sprites.getText(49)), 5000);
        MidletHarness.press(6);
    }

    @Test
    public void unitsFromOptionsAreShownAndSaved() throws Exception {
        final Menu options = open(1, 4);
        // Units start metric on first launch; toggling row 2 writes 0 at once into byte 1 of
        // record "G" without setting saveFlag.
        assertTrue(GameScreen.metricUnits);
        fire(2);
        MidletHarness.waitFor(() -> text(options, 2).equals(Sprites.getText(50)), 5000);
        assertFalse(GameScreen.metricUnits);
        assertEquals(0, GameLoop.readRecord("G")[1]);
        assertFalse(AppMain.saveFlag);
        // A second fire on the same row turns metric units back on.
        MidletHarness.press(7);
        MidletHarness.waitFor(() -> GameScreen.metricUnits, 5000);
        MidletHarness.press(6);
    }

    @Test
    public void helpAboutAndMoreGamesOpenAndLeadBack() {
        // Help has four rows, about formats text 59 with the version, and the shipped descriptor
        // gives a static more-games page of one row with text 45.
        assertEquals(4, open(2, 9).size());
        MidletHarness.press(6);
        Menu about = open(3, 10);
        assertEquals(Sprites.formatText(59, new String[] {"1.0.0"}), text(about, 0));
        MidletHarness.press(6);
        Menu moreGames = open(4, 11);
        assertEquals(1, moreGames.size());
        assertEquals(Sprites.getText(45), text(moreGames, 0));
        MidletHarness.press(6);
        MidletHarness.waitForMenu(0);
    }
}
