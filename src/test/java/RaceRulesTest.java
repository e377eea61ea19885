/*
 * The rules a race rests on, driven through GameScreen's statics on a small level bank (res 240:
 * a band with a left edge strip, then walls, then the band again) and track chunk (res 241: three
 * entries of 40 lanes, straight and flat, bending one way uphill, bending back downhill).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceRulesTest {

    private static final int FULL = 1280000;

    @BeforeClass
    public static void start() {
        MidletHarness.startToMainMenu();
        if (AppMain.gameBoard == null) {
            AppMain.gameBoard = new GameScreen();
        }
    }

    /** A race on the small track: mode 1 quick race (course 0, one opponent), 2 time trial. */
    private static void race(int mode) throws Exception {
        GameScreen.state = 1;
        GameScreen.playMode = (byte) mode;
        GameScreen.trialTimes[0] = -1;
        GameScreen.currentTrack = 0;
        GameScreen.loadBank(240);
        GameScreen.loadTrackChunk(241);
        Sprites.load(43);
        GameScreen.initRace(0);
        while (MidletHarness.getInt("countdown") > 0) {
            AppMain.gameBoard.tick(300);
        }
    }

    private static void driveUntil(String flag) throws Exception {
        for (int i = 0; i < 3000 && !((Boolean) MidletHarness.get(flag)).booleanValue(); i++) {
            AppMain.gameBoard.tick(20);
        }
    }

    @Test
    public void decoderUnpacksTheChunkAndPlacesTheFinish() throws Exception {
        race(2);
        int[] curves = (int[]) MidletHarness.get("curves");
        short[] heights = (short[]) MidletHarness.get("segmentHeights");
        int[] flags = (int[]) MidletHarness.get("flags");
        // the first three entries, 40 lanes each: curve -(bend << 12) / length, pitch from the hill
        assertEquals(0, curves[10]);
        assertEquals(-2048, curves[50]);
        assertEquals(2048, curves[90]);
        assertEquals(228, heights[10]);
        assertEquals(256, heights[50]);
        assertEquals(192, heights[90]);
        assertEquals(0x5, flags[10]);
        assertEquals(0x2, flags[50]);
        assertEquals(0x5, flags[90]);
        assertEquals(-1, MidletHarness.getInt("finishSegment"));
        // passing the end of an entry decodes the one two further on: entry 0 again at lane 120
        curves[130] = 99;
        while (MidletHarness.getInt("cameraPos") >> 8 < 45) {
            AppMain.gameBoard.tick(20);
        }
        assertEquals(0, curves[130]);
        assertEquals(0x5, flags[130]);
        // after the list has been played once, entry 0 is decoded with the finish line at lane 240
        while (MidletHarness.getInt("finishSegment") < 0 && MidletHarness.getInt("cameraPos") >> 8 < 300) {
            AppMain.gameBoard.tick(20);
        }
        assertEquals(240, MidletHarness.getInt("finishSegment"));
        assertTrue((flags[240] & 0x800000) != 0);
    }

    @Test
    public void wallsHoldTheCarAndTheEdgeBandTakesGrip() throws Exception {
        race(2);
        // lane 50 is walled: a car past the left edge steering left is put back and bounced
        MidletHarness.set("cameraPos", 50 << 8);
        MidletHarness.set("lastTrackPos", 50 << 8);
        MidletHarness.set("playerX", -70000);
        MidletHarness.set("steer", -600);
        AppMain.gameBoard.tick(20);
        // inside the wall by half the car's width (1536 >> 5), then pushed off it by dt << 4
        assertEquals(((-256 + 48) << 8) + (20 << 4), MidletHarness.getInt("playerX"));
        // steering away at 3/8 of the lock (1200)
        assertEquals(450, MidletHarness.getInt("steer"));
        // lane 10 has the left edge strip: its outer band grips 192, so a car steering there
        // (half the acceleration) loses throttle, and on the road it keeps it full
        int[] throttle = new int[2];
        for (int run = 0; run < 2; run++) {
            MidletHarness.set("cameraPos", 10 << 8);
            MidletHarness.set("lastTrackPos", 10 << 8);
            MidletHarness.set("playerX", run == 0 ? -200 << 8 : 0);
            MidletHarness.set("steer", 0);
            MidletHarness.set("throttle", FULL);
            GameScreen.heldKeys = 8;
            for (int i = 0; i < 10; i++) {
                AppMain.gameBoard.tick(20);
            }
            GameScreen.heldKeys = 0;
            throttle[run] = MidletHarness.getInt("throttle");
        }
        assertTrue(throttle[0] < FULL - 40000);
        assertEquals(FULL, throttle[1]);
    }

    @Test
    public void theLastWalledRowCarriesASignFromTheRoadsCentre() throws Exception {
        race(2);
        // lanes 4 to 7 walled; with the sign offset at 0 the sign starts at the centre, 176, and
        // its yellow bars two gaps (1/128 of the row, 12 here) further right
        int[] flags = (int[]) MidletHarness.get("flags");
        for (int lane = 4; lane < 8; lane++) {
            flags[lane] |= 67108864;
        }
        MidletHarness.set("signOffset", 0);
        Image image = Image.createImage(352, 416);
        AppMain.gameBoard.paint(image.getGraphics());
        int[] rgb = new int[352 * 416];
        image.getRGB(rgb, 0, 352, 0, 0, 352, 416);
        int bars = 0;
        int leftmost = 352;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == 0xFFFF00) {
                bars++;
                leftmost = Math.min(leftmost, i % 352);
            }
        }
        for (int lane = 4; lane < 8; lane++) {
            flags[lane] &= ~67108864;
        }
        assertTrue(bars > 100);
        assertEquals(200, leftmost);
    }

    @Test
    public void trafficCollisionsCostSpeed() throws Exception {
        race(1);
        byte[] slotState = (byte[]) MidletHarness.get("slotState");
        boolean[] reversed = (boolean[]) MidletHarness.get("carReversed");
        boolean[] collided = (boolean[]) MidletHarness.get("carCollided");
        int[] z = (int[]) MidletHarness.get("carDepths");
        int[] x = (int[]) MidletHarness.get("carX");
        int[] mass = (int[]) MidletHarness.get("carMass");
        int[] grip = (int[]) MidletHarness.get("carGrip");
        z[0] = 20000;
        for (int run = 0; run < 2; run++) {
            // a traffic car in the player's lane just ahead: oncoming, then going the same way
            slotState[5] = 1;
            reversed[5] = run == 0;
            z[5] = 400;
            x[5] = 0;
            mass[5] = run == 0 ? -480 : 1120;
            grip[5] = 5000;
            MidletHarness.set("playerX", 0);
            MidletHarness.set("throttle", FULL);
            AppMain.gameBoard.tick(15);
            if (run == 0) {
                // head-on: a quarter of the speed is left and the other car is thrown back
                assertTrue(collided[5]);
                assertEquals(FULL >> 2, MidletHarness.getInt("throttle"));
                assertEquals(-5000, grip[5]);
            } else {
                // from behind: the player (slot 1, after the opponent) loses a sixth
                assertTrue(collided[1]);
                assertEquals(FULL - FULL / 6, MidletHarness.getInt("throttle"));
                // and throws spray out to both sides alike, the car turned (pose 2) or not
                MidletHarness.set("playerPose", 2);
                byte[] types = (byte[]) MidletHarness.get("particleTypes");
                java.util.Arrays.fill(types, (byte) 0);
                MidletHarness.set("particleCount", 0);
                int[] sprayX = (int[]) MidletHarness.get("particleX");
                int left = 0;
                int right = 0;
                for (int tick = 0; tick < 20 && left + right == 0; tick++) {
                    AppMain.gameBoard.tick(20);
                    int camX = MidletHarness.getInt("playerX") >> 3;
                    for (int i = 0; i < types.length; i++) {
                        if (types[i] == 3) {
                            assertTrue("spray at " + (sprayX[i] - camX), Math.abs(sprayX[i] - camX) > 400);
                            left += sprayX[i] < camX ? 1 : 0;
                            right += sprayX[i] > camX ? 1 : 0;
                        }
                    }
                }
                assertEquals(2, left);
                assertEquals(2, right);
            }
            slotState[5] = 0;
        }
    }

    @Test
    public void finishEndsTheRaceAndThePlaceCountsTheCarsAhead() throws Exception {
        int[] finishTimes = null;
        for (int run = 0; run < 2; run++) {
            race(1);
            int[] mass = (int[]) MidletHarness.get("carMass");
            // a slow opponent is passed; a fast one stays ahead
            mass[0] = run == 0 ? 160 : 4000;
            driveUntil("autoDrive");
            assertTrue(MidletHarness.getInt("cameraPos") >> 8 > 240);
            assertEquals(run, GameScreen.playerPlace);
            finishTimes = (int[]) MidletHarness.get("finishTimes");
            if (run == 0) {
                assertEquals(MidletHarness.getInt("raceTime"), GameScreen.bestTimes[0]);
                assertEquals("still behind", 0, finishTimes[0]);
            } else {
                assertTrue("over the line first", finishTimes[0] > 0);
            }
        }
    }
}
