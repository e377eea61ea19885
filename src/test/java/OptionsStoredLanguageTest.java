/*
 * A start with a language stored in record "L" (as a former run leaves it) skips the language menu
 * and still asks about sound, in that language. The record is written while GameLoop's thread
 * table is held, so the startup thread cannot read "L" before it is there.
 */
import static org.junit.Assert.assertEquals;


import org.junit.Test;

public class OptionsStoredLanguageTest {

    @Test
    public void storedLanguageSkipsTheLanguageMenu() throws Exception {
        synchronized (MidletHarness.field(GameLoop.class, "threadStates").get(null)) {
            new Thread() {
                public void run() {
                    MidletHarness.start();
                }
            }.start();
            MidletHarness.waitFor(() -> GameLoop.midlet != null, 20000);
            GameLoop.writeRecord(new byte[] {1}, "L");
        }
        Menu sound = MidletHarness.waitForMenu(8);
        assertEquals("¿Activar el sonido?", sound.itemAt(0).layout.segments[0]);
        MidletHarness.press(6);
        Menu main = MidletHarness.waitForMenu(0);
        assertEquals("Jugar", main.itemAt(0).layout.segments[0]);
    }
}
