/*
 * The one full-screen canvas of the program. It paints through GameLoop, turns the device's key
 * codes into the program's key indices for GameLoop.handleKey, and reports being hidden and shown
 * as events 12 and 11.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    /**
     * Multi-tap characters of the keypad keys '0' to '9' and '*' (rows 0 to 10), read by
     * GameLoop for text entry; repeated taps of one key cycle through its row.
     */
    public static final char[][] keySequences = {
        {' ', '0'},
        {'.', ',', '?', '!', '-', '1'},
        {'a', 'b', 'c', '2'},
        {'d', 'e', 'f', '3'},
        {'g', 'h', 'i', '4'},
        {'j', 'k', 'l', '5'},
        {'m', 'n', 'o', '6'},
        {'p', 'q', 'r', 's', '7'},
        {'t', 'u', 'v', '8'},
        {'w', 'x', 'y', 'z', '9'},
        {'*', '+'}
    };

    public GameCanvas() {
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        GameLoop.paint(g);
    }

    protected void keyPressed(int keyCode) {
        GameLoop.handleKey(toIndex(keyCode), 1);
    }

    protected void keyReleased(int keyCode) {
        GameLoop.handleKey(toIndex(keyCode), 2);
    }

    protected void hideNotify() {
        GameLoop.dispatchEvent(12);
    }

    protected void showNotify() {
        GameLoop.dispatchEvent(11);
    }

    /**
     * Key indices: 1 up, 2 down, 3 left, 4 right, 5 left soft key, 6 right soft key, 7 fire,
     * 10 to 19 the keys '0' to '9', 20 '*', 21 '#', -1 any other key. Digits are checked before
     * getGameAction, which maps some of them to directions. The soft keys are -6 and -7, as
     * MicroEmulator and most handsets report them.
     */
    private int toIndex(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            return 10 + keyCode - KEY_NUM0;
        if (keyCode == KEY_STAR)
            return 20;
        if (keyCode == KEY_POUND)
            return 21;
        if (keyCode == -6)
            return 5;
        if (keyCode == -7)
            return 6;
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        switch (action) {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 3;
        case RIGHT:
            return 4;
        case FIRE:
            return 7;
        }
        return -1;
    }
}
