/*
 * Exit from the main menu: the settings are saved (record "G"), then the MIDlet is destroyed.
 */
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class LifecycleExitTest {

    @Test
    public void exitSavesThenDestroysTheMidlet() throws Exception {
        Menu main = MidletHarness.startToMainMenu();
        assertFalse(GameScreen.probeRecordStore("G", false));
        while (main.focused().action != 7) {
            MidletHarness.press(2);
        }
        MidletHarness.press(7);
        MidletHarness.waitFor(() -> GameScreen.probeRecordStore("G", false), 5000);
        final Field destroyed = MidletHarness.field(MIDlet.class, "destroyed");
        MidletHarness.waitFor(() -> destroyed.getBoolean(GameLoop.midlet), 5000);
    }
}
