/*
 * First launch from RMIDlet: the language menu, the choice stored in record "L", the sound
 * question in that language, the splashes, then the main menu without Resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartupTest {

    @Test
    public void firstLaunchAsksLanguageAndSoundThenShowsMainMenu() throws Exception {
        MidletHarness.start();
        Menu languages = MidletHarness.waitForMenu(0);
        assertEquals(5, languages.size());
        MidletHarness.press(2);
        MidletHarness.press(7);
        Menu sound = MidletHarness.waitForMenu(8);
        assertEquals(1, GameLoop.readRecord("L")[0]);
        assertEquals("¿Activar el sonido?", sound.itemAt(0).layout.segments[0]);
        MidletHarness.press(6);
        MidletHarness.waitFor(() -> GameLoop.getScreen() instanceof IconProgressPanel, 5000);
        Menu main = MidletHarness.waitForMenu(0);
        assertFalse(SoundManager.isEnabled());
        assertEquals(6, main.size());
        assertEquals(Sprites.getText(1), main.itemAt(0).layout.segments[0]);
    }
}
