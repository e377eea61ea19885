/*
 * More games per MoreGames_Impl and MoreGames_WAP_URI. The platform under the MIDlet is wrapped
 * so that the test sets the two descriptor properties and sees (or refuses) platformRequest.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * a_ only builds menus, while b_ ends with the MIDlet destroyed, so the name order keeps b_ last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleMoreGamesTest {
    /**
     * impl and uri are read by the proxy on every property lookup, so changing them changes what
     * the next Menu.create sees.
     */
    static String impl;
    static String uri;
    /**
     * While refuse is set, platformRequest fails as on a device that cannot open the link;
     * otherwise requested records the URL it was given.
     */
    static boolean refuse;
    static String requested;

    @BeforeClass
    public static void startToMainMenu() {
        MidletHarness.startToMainMenu();
        // The real platform is kept so that every call other than the two properties and
        // platformRequest is passed on to it unchanged.
        final MicroEmulator platform = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getAppProperty") && args[0].equals("MoreGames_Impl")) {
                        return impl;
                    }
                    if (method.getName().equals("getAppProperty") && args[0].equals("MoreGames_WAP_URI")) {
                        return uri;
                    }
                    if (method.getName().equals("platformRequest")) {
                        if (refuse) {
                            throw new ConnectionNotFoundException();
                        }
                        requested = (String) args[0];
                        // Returning false tells the MIDlet that it need not exit for the request
                        // to be served, so any exit seen afterwards is the game's own.
                        return Boolean.FALSE;
                    }
                    try {
                        return method.invoke(platform, args);
                    } catch (InvocationTargetException e) {
                        // Rethrowing the cause hands callers the platform's own exception, not the
                        // reflection wrapper.
                        throw e.getCause();
                    }
                }));
    }

    /** The targets of the main menu's items for impl and uri. */
    private static String mainMenu(String impl, String uri) {
        LifecycleMoreGamesTest.impl = impl;
        LifecycleMoreGamesTest.uri = uri;
        // Menu.create reads the two properties while building menu 81; target 92 is the More games
        // item and 85 the options menu.
        Menu main = Menu.create(81);
        int[] targets = new int[main.size()];
        for (int i = 0; i < targets.length; i++) {
            targets[i] = main.itemAt(i).target;
        }
        return Arrays.toString(targets);
    }

    private static boolean shows(int textId) {
        // Menu type 11 is the more-games page; its first text is 46 when it asks about the link,
        // 45 when it shows the static page.
        return GameLoop.getScreen() instanceof Menu && ((Menu) GameLoop.getScreen()).type == 11
                && ((Menu) GameLoop.getScreen()).itemAt(0).layout.segments[0].equals(Sprites.getText(textId));
    }

    /** From the main menu, More games, then the left soft key (Yes in wap mode). */
    private static void askForMoreGames() {
        Menu main = MidletHarness.waitForMenu(0);
        // The walk expects the current main menu to hold an item with target 92.
        while (main.focused().target != 92) {
            MidletHarness.press(2);
        }
        MidletHarness.press(7);
        MidletHarness.waitFor(() -> shows(46), 5000);
        MidletHarness.press(5);
    }

    @Test
    public void a_modesPickTheMenus() {
        // No impl, or "wap" with a blank uri, leaves More games out; an upper-case "STATIC" still
        // adds it at row 4.
        assertEquals("[-1, 85, -1, -1, -1]", mainMenu(null, null));
        assertEquals("[-1, 85, -1, -1, -1]", mainMenu("wap", " "));
        assertEquals("[-1, 85, -1, -1, 92, -1]", mainMenu("STATIC", null));
        assertEquals(Sprites.getText(45), Menu.create(92).itemAt(0).layout.segments[0]);
        // "wapstatic" without a uri falls back to static mode, which moreGamesMode records.
        assertEquals("[-1, 85, -1, -1, 92, -1]", mainMenu("wapstatic", ""));
        assertEquals("static", AppMain.moreGamesMode);
        mainMenu("wapstatic", "http://localhost/games");
        assertEquals(Sprites.getText(46), Menu.create(92).itemAt(0).layout.segments[0]);
        // With state 3 Resume comes first and moves options to row 2, while "off" drops More
        // games; state goes back to 0 so b_ sees the menu without Resume.
        GameScreen.state = 3;
        assertEquals("[-1, -1, 85, -1, -1, -1]", mainMenu("off", null));
        GameScreen.state = 0;
    }

    @Test
    public void b_wapFallsBackToThePageWhenRefusedElseOpensTheUriAndExits() throws Exception {
        mainMenu("wap", "http://localhost/games");
        // A refused request falls back to the static page (text 45); the right soft key then
        // returns to the main menu for the second try.
        refuse = true;
        askForMoreGames();
        MidletHarness.waitFor(() -> shows(45), 5000);
        MidletHarness.press(6);
        refuse = false;
        askForMoreGames();
        // Accepted, the request carries exactly the uri and the MIDlet is destroyed afterwards,
        // seen through MIDlet's private destroyed field.
        MidletHarness.waitFor(() -> uri.equals(requested), 5000);
        final Field destroyed = MidletHarness.field(MIDlet.class, "destroyed");
        MidletHarness.waitFor(() -> destroyed.getBoolean(GameLoop.midlet), 5000);
    }
}
