/*
 * A full-screen view that GameLoop ticks, paints and feeds keys to. Only one screen is current at
 * a time; GameLoop swaps screens on its render thread and calls refresh on both the old and the
 * new one. GameScreen, Menu and IconProgressPanel extend it.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Screen {
    /**
     * Display size, set by GameLoop from the canvas once it is shown.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * The two soft-key labels GameLoop draws after paint: [0] bottom-left, [1] bottom-right. A null
     * or empty label is not drawn.
     */
    public String[] texts = new String[2];

    /**
     * Input mode: 2 remaps the keypad digits 2, 4, 5, 6 and 8 to directions and fire, 3 sends the
     * keypad keys to handleKey as multi-tap text entry; anything else passes the key indices as
     * they are.
     */
    public int inputMode;

    /**
     * Advances the screen by dt milliseconds (at most 500); called every frame.
     */
    public void tick(int dt) {
    }

    /**
     * Draws the whole screen; the clip is the full display.
     */
    public abstract void paint(Graphics g);

    /**
     * Called when the screen is swapped in and when it is swapped out.
     */
    public void refresh() {
    }

    /**
     * A key index was pressed (-1 for a key without an index).
     */
    public void keyPressed(int key) {
    }

    /**
     * A key index was released.
     */
    public void keyReleased(int key) {
    }

    /**
     * Text entry on inputMode 3: event 100 a new character, 101 the last character replaced by the
     * next one of the key, 102 a long press committing the key's last character, 103 key 21.
     */
    public void handleKey(int event, int key, char ch) {
    }
}
