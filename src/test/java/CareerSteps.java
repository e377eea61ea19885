/*
 * Steps the Career tests share: the board waited for in a state, its messages closed, and a race
 * ended with the given result.
 */
import java.lang.reflect.Method;

final class CareerSteps {

    private CareerSteps() {
    }

    /** Calls a private method of GameScreen without arguments (on the board if not static). */
    static void call(String name) throws Exception {
        Method method = GameScreen.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(AppMain.gameBoard);
    }

    /** Text of row row of the board's list (menu 0) or popup (menu 1). */
    static String text(int menu, int row) throws Exception {
        return text(((Menu[]) MidletHarness.get("menuItems"))[menu].itemAt(row));
    }

    static String text(MenuItem item) throws Exception {
        return (String) MidletHarness.field(MenuItem.class, "text").get(item);
    }

    /** Waits until the board is shown in state and, outside the race, laid out for it. */
    static void waitForState(final int state) {
        MidletHarness.waitFor(() -> AppMain.instance.screenState == 3 && GameLoop.getScreen() == AppMain.gameBoard
                && GameScreen.state == state && (state == 1 || !GameScreen.dirty), 20000);
    }

    /** Waits for the popup to show text id and closes it with fire. */
    static void closeMessage(final int id) {
        MidletHarness.waitFor(() -> MidletHarness.getInt("popupMode") == 1 && text(1, 0).endsWith(Sprites.getText(id)), 5000);
        MidletHarness.press(7);
    }

    /** First launch, Play, Career: a new career's car select. */
    static void newCareer() {
        MidletHarness.startToMainMenu();
        MidletHarness.press(7);
        MidletHarness.waitForMenu(3);
        MidletHarness.press(7);
        waitForState(3);
    }

    /** From the main menu (without Resume): Play, Career, Continue. */
    static void continueFromMainMenu() {
        MidletHarness.press(2);
        MidletHarness.press(7);
        MidletHarness.waitForMenu(3);
        MidletHarness.press(7);
        MidletHarness.waitForMenu(2);
        MidletHarness.press(7);
    }

    /** A new career's car select and story, up to the garage of the first track. */
    static void newCareerToGarage() {
        newCareer();
        closeMessage(169);
        closeMessage(84);
        MidletHarness.press(7);
        waitForState(6);
        closeMessage(123);
        waitForState(2);
        closeMessage(85);
        closeMessage(122);
    }

    /**
     * Ends the running race the way the race code does once the player has passed the finish:
     * the player in place place with time time, the rivals with times (0 = not finished).
     */
    static void finishRace(int place, int time, int[] times) throws Exception {
        MidletHarness.set("countdown", 2000);
        MidletHarness.set("throttle", 0);
        MidletHarness.set("raceTime", time);
        GameScreen.playerPlace = place;
        int[] finishTimes = (int[]) MidletHarness.get("finishTimes");
        for (int i = 0; i < finishTimes.length; i++) {
            finishTimes[i] = i < times.length ? times[i] : 0;
        }
        MidletHarness.set("autoDrive", Boolean.TRUE);
        MidletHarness.set("countdown", 0);
        waitForState(5);
    }
}
