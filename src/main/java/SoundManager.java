/*
 * Music over MMAPI: one MIDI player at a time, made from the bytes of a music resource that
 * Sprites has loaded. Sound is off until setEnabled(true). Anything the platform refuses leaves
 * the game silent; no exception reaches the caller.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
    private static boolean enabled = false;

    private static Player player = null;

    private SoundManager() {
    }

    /**
     * Switching sound off also stops the music.
     */
    public static synchronized void setEnabled(boolean on) {
        enabled = on;
        if (!on)
            stop();
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Plays music resource id, replacing what plays; loops -1 repeats it forever. Nothing happens
     * while sound is off or when the resource is not loaded.
     */
    public static synchronized void play(int id, int loops) {
        if (!enabled)
            return;
        Object data = Sprites.get(id);
        if (!(data instanceof byte[]))
            return;
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream((byte[]) data), "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable t) {
            stop();
        }
    }

    /**
     * Stops the music; the next play starts its track from the beginning.
     */
    public static synchronized void pause() {
        if (player == null)
            return;
        try {
            player.stop();
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Stops the music and releases the player.
     */
    public static synchronized void stop() {
        if (player == null)
            return;
        try {
            player.close();
        } catch (Throwable t) {
            // ignore
        }
        player = null;
    }

    /**
     * Called on every key press of the game screen; the music needs nothing from it.
     */
    public static void keyPressed() {
    }
}
