/*
 * Steps the Race tests share: the way from the boards before a race into it, and a driver that
 * holds the steering keys to keep the car near the middle of the road until the race is over.
 */
final class RaceSteps {

    private RaceSteps() {
    }

    /** Play, then the item of menu 83 (1 quick race, 2 time trial), then track track. */
    static void chooseTrack(int item, int track) {
        MidletHarness.press(7);
        MidletHarness.waitForMenu(3);
        for (int i = 0; i < item; i++) {
            MidletHarness.press(2);
        }
        MidletHarness.press(7);
        MidletHarness.waitForMenu(12);
        for (int i = 0; i < track; i++) {
            MidletHarness.press(2);
        }
        MidletHarness.press(7);
    }

    /** From the first board on to the race: messages closed with fire, the garage left with the left soft key. */
    static void boardsToRace() throws Exception {
        MidletHarness.waitFor(() -> GameLoop.getScreen() == AppMain.gameBoard && GameScreen.state > 1, 20000);
        for (int i = 0; i < 20 && GameScreen.state != 1; i++) {
            MidletHarness.press(GameScreen.state == 2 && MidletHarness.getInt("popupMode") == 0 ? 5 : 7);
            MidletHarness.pause(500);
        }
        MidletHarness.waitFor(() -> GameLoop.getScreen() == AppMain.gameBoard && GameScreen.state == 1, 20000);
    }

    /** Steers with held keys (3 left, 4 right) while the race runs; returns when state leaves 1. */
    static void drive(long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        int held = 0;
        while (GameScreen.state == 1 && System.currentTimeMillis() < end) {
            int x = MidletHarness.getInt("playerX");
            int key = x > 12000 ? 3 : x < -12000 ? 4 : 0;
            if (key != held) {
                if (held != 0) {
                    GameLoop.handleKey(held, 2);
                }
                if (key != 0) {
                    GameLoop.handleKey(key, 1);
                }
                held = key;
            }
            MidletHarness.pause(40);
        }
        if (held != 0) {
            GameLoop.handleKey(held, 2);
        }
    }
}
