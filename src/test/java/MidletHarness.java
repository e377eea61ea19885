/*
 * Test harness: starts RMIDlet in this JVM on MicroEmulator's headless device, with the system
 * class loader (so that a test sees the game's own statics) and an in-memory record store, and
 * presses keys the way GameCanvas hands them to GameLoop. Each test class runs in a JVM of its own.
 */
import java.lang.reflect.Field;

import org.microemu.app.Headless;

public final class MidletHarness {

    /** A condition waitFor polls. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    private MidletHarness() {
    }

    /** Starts the MIDlet with the shipped application descriptor. */
    public static void start() {
        start("src/main/jad/game.jad");
    }

    /** Starts the MIDlet with the given descriptor and waits until its first screen is shown. */
    public static void start(final String jad) {
        Thread emulator = new Thread() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                        "--resizableDevice", "352", "416", "--propertiesjad", jad, "RMIDlet"});
            }
        };
        emulator.setDaemon(true);
        emulator.start();
        waitFor(() -> GameLoop.getScreen() != null, 20000);
    }

    /** Presses and releases key index key (GameCanvas's indices: 1 up, 2 down, 5/6 soft keys, 7 fire). */
    public static void press(int key) {
        GameLoop.handleKey(key, 1);
        GameLoop.handleKey(key, 2);
        pause(150);
    }

    /** Polls until the condition holds; fails the test after timeoutMillis. */
    public static void waitFor(Condition condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        Throwable last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Throwable t) {
                last = t;
            }
            pause(50);
        }
        throw new AssertionError("condition not met in " + timeoutMillis + " ms", last);
    }

    /**
     * Waits for a menu of the given type to be the current screen and for the command that showed
     * it to return (it polls for its screen every 50 ms and would miss one replaced sooner).
     */
    public static Menu waitForMenu(final int type) {
        waitFor(() -> GameLoop.getScreen() instanceof Menu && ((Menu) GameLoop.getScreen()).type == type
                && GameLoop.isDone(((Integer) field(GameLoop.class, "commandCount").get(null)).intValue()), 20000);
        return (Menu) GameLoop.getScreen();
    }

    /** First launch up to the main menu: the first language, sound off, the splashes. */
    public static Menu startToMainMenu() {
        start();
        waitFor(() -> GameLoop.getScreen() instanceof Menu, 20000);
        press(7);
        waitForMenu(8);
        press(6);
        return waitForMenu(0);
    }

    /** A static field of the class, private ones too. */
    static Field field(Class owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** GameScreen's static field name, private ones too. */
    static Object get(String name) throws Exception {
        return field(GameScreen.class, name).get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(GameScreen.class, name).set(null, value);
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // ignore
        }
    }
}
