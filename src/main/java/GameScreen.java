/*
 * A final Screen that runs the race and the screens between races, on static fields that other code
 * reads and writes directly. Because every field is static, all callers share one copy of each
 * value. Nothing here sets an order of access, so the code that assigns a field decides when it is
 * ready. Image is imported for the sprite array and the background field.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * As every member is static, an instance of this class holds no values of its own, and final means
 * no class can extend it.
 */
/**
 * Every member is static, so one screen's state is shared by all calls and must be reset by its
 * own init methods between races.
 */
public final class GameScreen extends Screen {

    /**
     * Public, static and final with a literal value, so other classes compile the value 200
     * directly into their own code; after changing it they have to be recompiled too.
     */
    /**
     * resetProgress copies this into gold, so it must be set before that call.
     */
    public static final int INITIAL_GOLD = 200;
    /**
     * A byte holds -128 to 127, so a larger value cast into it wraps; casting 130 stores -126.
     */
    /**
     * Current mode. Only 1 routes keys to handleRaceKey and frames to updatePhysics, values 2 to 8
     * route frames to advanceTime, and setState writes 0 while a deferred switch is pending.
     */
    /**
     * Screen id; init indexes screenTitleIds and itemCounts with state - 2, so values below 2 are
     * not supported, and states 6 and 8 take their title from the cup and track tables instead.
     */
    public static byte state = 0;
    /**
     * Besides serving as the menu cursor, a deferred setState stores its target state here and the
     * previous state in previousState.
     */
    public static byte pendingState = 0;
    public static byte previousState = 0;
    public static byte playMode = 0;
    /**
     * Public and static, so any class can swap in a new array or change its elements; until
     * assigned it is null, and indexing it throws NullPointerException.
     */
    /**
     * Two entries, so only indices 0 and 1 are valid; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    /**
     * Element 0 divides the race-time position of the type-7 car, and that car is only created
     * when this element is greater than -1.
     */
    /**
     * Slot 0 holds the stored time-trial record and slot 1 the latest run; -1 in slot 0 means no
     * record yet, which the results screen checks before writing either slot.
     */
    public static int[] trialTimes = new int[2];
    public static int raceLength;
    /**
     * finished is never set, so it stays false; metricUnits starts true.
     */
    public static boolean finished = false;
    public static boolean metricUnits = true;
    /**
     * An int counter wraps to a negative value if it is incremented past 2147483647, so code that
     * compares it must allow for the sign change.
     */
    /**
     * Bitmask of held race keys: 1 for keys 1/12, 2 for 2/18, 4 for 3/14, 8 for 4/16 and 16 for
     * 7/15. handleRaceKey sets the bits and releaseKey clears them.
     */
    public static int heldKeys = 0;

    private static final int PHYS_X_LIMIT = 6144;
    private static int raceAnimTick;

    /**
     * starHeightRange and horizonY further down read this during class initialisation and keep 416 -
     * 112 = 304; assigning groundY later does not change those two finals.
     */
    private static int groundY = 112;
    /**
     * Ten arrays share the length 512: this one plus segmentHeights, effectOffsets, effectTypes,
     * detailBits, flags, tileShapes, loopFlags, reversedSpawnRates and forwardSpawnRates. Any index below 512 is
     * valid in all of them.
     */
    /**
     * Per-segment curve values; updateCars shifts them right by 6 to get a small signed curve
     * strength.
     */
    /**
     * Read through a 512-entry window: index (cameraPos + distance) >> 8 & 0x1ff; the entry >> 6
     * is the curve value tested in spawnCar.
     */
    /**
     * Indexed by segment & 0x1FF, so the track wraps every 512 segments; each entry is a heading
     * change added per segment.
     */
    private static int[] curves = new int[512];
    /**
     * roadLeft through rowShade have 124 entries each, so one index from 0 to 123 reaches the
     * matching entry in every one. Resizing one of them without the others breaks that pairing.
     */
    /**
     * Per-slot arrays indexed by slotId. Side 0 tiles are placed left of roadLeft, and side 1
     * tiles start right of offsetX. Bits 8 to 16 of rowTrackPos select an entry of flags.
     */
    private static int[] roadLeft = new int[124];
    private static int[] roadRight = new int[124];
    /**
     * Each entry is a depth compared against cameraPos, and its bits 8 to 16 give the track index
     * (0..511) used for flags, loopFlags, effectTypes, effectOffsets, detailBits and the color tables.
     */
    private static int[] rowTrackPos = new int[124];
    private static int[] roadWidths = new int[124];
    /**
     * Per-slot size in 1/16 px steps; every width, height and detail offset is derived from it by
     * shifts. For example, 1024 gives a 64 px wide tile in drawTileRow.
     */
    private static int[] rowWidths = new int[124];
    /**
     * Short elements hold only -32768 to 32767, so a coordinate outside that range would be
     * truncated when stored.
     */
    private static short[] rowCurve = new short[124];
    /**
     * Bottom edge of each row's block; blocks are drawn upward from here by a scaled height.
     */
    /**
     * Per-slot bottom line; each rectangle's top is this value minus its height.
     */
    private static short[] baseY = new short[124];
    private static short[] segmentHeights = new short[512];
    private static byte[] rowShade = new byte[124];
    private static boolean shadesReady = false;
    private static int zAccel = 6;
    private static int nearWidth;
    private static int widthStep;
    private static int[] effectOffsets = new int[512];
    private static byte[] effectTypes = new byte[512];
    /**
     * Per-row packed detail bits that drawTileRow consumes lowest bit first.
     */
    private static int[] detailBits = new int[512];
    /**
     * Per-track bit set read once per row; each bit enables one kind of ground color, marking or
     * roadside object in paintWorld.
     */
    /**
     * Looked up through rowTrackPos[index] >> 8 & 0x1ff, so it needs 512 entries.
     */
    /**
     * Indexed by a 9-bit value taken from rowTrackPos, so it needs 512 entries to cover every
     * index; each drawing call tests it against its own flagMask.
     */
    /**
     * Per-segment bit masks. updateCars reads bits 13 to 16 as blocked lanes, 0x2000 and 0x10000
     * as edge pushes, and 0x400000 as a narrowed road.
     */
    private static int[] flags = new int[512];
    /**
     * Per-row packed shapes; drawTileRow reads a 3-bit field at shapeShift, so several fields can
     * share one short.
     */
    /**
     * Lane arrays such as tileShapes, detailBits, flags and effectTypes are indexed by lane, which
     * runs from 0 to 511, so each needs at least 512 slots.
     */
    private static short[] tileShapes = new short[512];
    private static byte[] loopFlags = new byte[512];
    /**
     * Per-segment traffic spawn rates for reversed cars; a zero entry spawns nothing in that
     * segment.
     */
    private static byte[] reversedSpawnRates = new byte[512];
    private static byte[] forwardSpawnRates = new byte[512];
    /**
     * Scratch filled for every drawn row: entry k holds that row's width shifted right by k, never
     * below 1, so the drawing code and helpers can read fixed fractions without recomputing them.
     */
    private static int[] metrics = new int[10];
    /**
     * Last post tops for the 1024 and 2048 posts: slots 0-1 hold the left x and y, slots 2-3 the
     * right; a negative y means no earlier post this frame.
     */
    private static int[] postTops = new int[4];
    /**
     * crossbarEnds, prevLadderCorners and ladderCorners have the same eight entries as carSheetResIds, so each index
     * lines up with one listed code.
     */
    /**
     * Previous crossbar end points for drawBarSegment, as x,y pairs: slots 0-3 for the left side,
     * 4-7 for the right; a negative y means no link is drawn.
     */
    private static int[] crossbarEnds = new int[8];
    /**
     * Previous ladder corners, two x values in slots 0 and 2 and two y values in slots 1 and 3; a
     * y of -1000 marks that no ladder piece has been drawn yet this frame.
     */
    private static int[] prevLadderCorners = new int[8];
    /**
     * Current ladder corners in the same layout as prevLadderCorners, copied into prevLadderCorners after linking.
     */
    private static int[] ladderCorners = new int[8];
    private static int signSpeed = 24;
    private static int signOffset = 0;
    /**
     * Final fixes only which array this field refers to; its elements can still be overwritten,
     * and every reader sees the change.
     */
    /**
     * Nine values symmetric about the middle: 128 at both ends, down to 25 at index 4. Walking
     * from index 0 to 8 goes down and back up to the starting value.
     */
    private static final int[] rungHeights = {128, 89, 64, 38, 25, 38, 64, 89, 128};

    // ── Static tables ─────────────────────────────────────────────────────────
    private static final int[] shadowColors = {6052956, 5000268, 3947580, 2105376,
            3158064, 3158064, 2105376, 2105376, 3158064, 3158064, 2105376, 2105376,
            3158064, 3158064, 3947580, 5000268};
    /**
     * All six 16-entry colour tables share one shape. Indices 9 to 13 are symmetric around index
     * 11, and the remaining indices repeat a base pattern. For the first three tables that pattern
     * is a single value; for the colorsStage tables it is two values alternating by even and odd
     * index.
     */
    private static final int[] paletteNormal = {1060960, 1060960, 1060960, 1060960,
            1060960, 1060960, 1060960, 1060960, 1060960, 1719351, 2117686, 2254391,
            2117686, 1719351, 1060960, 1060960};
    private static final int[] hillColors = {1060960, 1060960, 1060960, 1060960, 1060960,
            1060960, 1060960, 1060960, 1060960, 2956096, 4332354, 5710145, 4332354,
            2956096, 1060960, 1060960};
    private static final int[] cloudColors = {1060960, 1060960, 1060960, 1060960, 1060960,
            1060960, 1060960, 1060960, 1060960, 603988, 608105, 676741, 608105,
            603988, 1060960, 1060960};
    private static final int[] colorsStage1 = {3158064, 2631720, 3158064, 2631720, 3158064,
            2631720, 3158064, 2631720, 3158064, 4148784, 4415536, 4617523, 4415536,
            4148784, 3158064, 2631720};
    private static final int[] colorsStage2 = {3158064, 2631720, 3158064, 2631720, 3158064,
            2631720, 3158064, 2631720, 3158064, 5124154, 6303804, 7550525, 6303804,
            5124154, 3158064, 2631720};
    private static final int[] colorsStage3 = {3158064, 2631720, 3158064, 2631720, 3158064,
            2631720, 3158064, 2631720, 3158064, 2901579, 3168357, 3302531, 3168357,
            2901579, 3158064, 2631720};
    /**
     * Track distance with 8 fractional bits; (cameraPos >> 8) & 0x1ff selects one of the 512
     * entries in curves, segmentHeights and flags, so the track repeats.
     */
    /**
     * Every car's z is relative to this value, so a car's track segment is (cameraPos + z) >> 8.
     */
    /**
     * Integer segment index in the bits above 8, read as cameraPos >> 8.
     */
    private static int cameraPos;
    private static int lastTrackPos;
    /**
     * Zero-based finishing place of the player; on the results screen it is the row where the
     * player's own line goes, with rivals filling the other rows in time order.
     */
    public static int playerPlace;
    private static int playerX = 0;
    /**
     * Horizontal scroll in 1/256 pixel units; drawing code uses only its whole-pixel part.
     */
    /**
     * Horizontal scroll stored with 8 fraction bits; only the whole part moves drawing.
     */
    private static int scrollOffset = 0;
    private static int speed;
    private static int throttle;
    private static int maxThrottle = 1280000;
    /**
     * Bit set built each frame from leftEdgeFlag and rightEdgeFlag; steering input towards a side
     * whose bit is set is ignored on the next frame.
     */
    private static int wallContact;
    /**
     * rightEdgeFlag, leftEdgeFlag, hitSparkFlag and startSparkFlag start as 1, 2, 4 and 8. Each is a distinct
     * single bit, so OR-ing their starting values never overlaps.
     */
    private static int rightEdgeFlag = 1;
    private static int leftEdgeFlag = 2;
    private static int hitSparkFlag = 4;
    private static int startSparkFlag = 8;
    private static int shake;
    private static int headOnShake = 1500;
    private static int bumpShake = 1100;
    private static int gripFactor;
    private static int lastSpeed;
    private static int corneringForce;
    /**
     * A two-dimensional final array whose rows are separate arrays, so rows may differ in length
     * and each can be changed in place.
     */
    /**
     * Three rows of six. Row 0 climbs by 20 from 100 to 200, row 1 falls by 150 from 1200 to 450,
     * and row 2 falls from 25 to 9. One column index from 0 to 5 picks a matching triple.
     */
    /**
     * Rows 0, 1 and 2 give grip, maximum steer and stability; each row is indexed by the matching
     * upgradeLevels entry.
     */
    private static final int[][] statTables = {
            {100, 120, 140, 160, 180, 200},
            {1200, 1050, 900, 750, 600, 450},
            {25, 22, 19, 16, 12, 9}};
    private static int steer = 0;
    private static int maxSteer;
    private static boolean autoDrive;
    /**
     * Player's race time, split into three fields by splitTime; the results screen may raise it so
     * a last-placed player stays behind the slowest rival.
     */
    private static int raceTime;
    /**
     * Twelve entries, the same count as the rows of trackRivals, trackSprites, clearedSprites,
     * trackMessageIds and trackMessageSpeakers.
     */
    public static int[] bestTimes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static boolean sliding;
    /**
     * Holds 0, 3 or 4. Values 3 and 4 are set by keys 3/14 and 4/16 in handleRaceKey, and
     * drawPlayerCar maps 3 to pose 0 and any other nonzero value to pose 6.
     */
    private static int slideDir;
    private static int tickPeriod;
    /**
     * Displayed pose index. drawPlayerCar moves it one step per call toward a target from 0 to 6,
     * and it also indexes hitWidths and the animation tables.
     */
    private static int playerPose;
    private static int boostTimer;
    private static int noTrafficTimer;
    private static int blockerTimer;
    private static int useCooldown;
    private static int chargesLeft;
    private static int readyPowerUps;
    private static int soloTime;
    private static int countdown;
    /**
     * Set by the first key press during the pre-race countdown so that later presses in the
     * countdown are ignored.
     */
    private static boolean startKeyUsed;
    private static int sparkTimer;
    private static int sparkMask;
    private static boolean hitLeft;
    private static boolean hitRight;
    private static int stallTime;

    // ── Tile sets ─────────────────────────────────────────────────────────────
    /**
     * Read as row * 7 + tileIndex for three rows, so it needs at least 21 entries when tileIndex
     * is 0 to 6; a negative id means no tile.
     */
    private static short[] blockTileIds = {
            915, 914, 913, 912, 911, 910, 909,
            929, 928, 927, 926, 925, 924, 923,
            901, 900, 899, 898, 897, 896, 895,
            908, 907, 906, 905, 904, 903, 902,
            922, 921, 920, 919, 918, 917, 916,
            894, 893, 892, 891, 890, 889, 888
    };
    private static short[] speedDigits = {679, 680, 681, 682, 683, 684, 685, 686, 687, 688};
    private static final short[] placeSprites = {821, 822, 823, 824};
    /**
     * bestTimeDigits and hudDigits each hold eleven consecutive ids. popupDigits also has eleven
     * entries but skips 26 before its last, so its last entry cannot be derived from its first id.
     */
    private static final short[] bestTimeDigits = {689, 690, 691, 692, 693, 694, 695, 696, 697, 698, 699};
    private static final short[] hudDigits = {700, 701, 702, 703, 704, 705, 706, 707, 708, 709, 710};
    private static final short[] popupDigits = {16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 27};
    private static final short[] multiplierDigits = {674, 675, 676, 677, 678};

    // ── Font tiles ────────────────────────────────────────────────────────────
    private static short[] leftPostSprites = {55, 54, 53, 52, 51, 50, 49};
    /**
     * Seven ids counting down from 62 to 56, just above leftPostSprites' run from 55 to 49. Seven is
     * the same width as sideBlockColors, barSprites and the hero tables.
     */
    private static short[] rightPostSprites = {62, 61, 60, 59, 58, 57, 56};
    private static final int[] sideBlockColors = {2235929, 1907222, 1578514, 1249551, 920843, 657671, 328708};
    private static short[] barSprites = {720, 719, 718, 717, 716, 715, 714};
    /**
     * Twenty-one ids counting down by one from 48, so entry i equals 48 - i; for example, index 20
     * gives 28.
     */
    private static short[] signSprites = {48, 47, 46, 45, 44, 43, 42, 41, 40, 39, 38, 37, 36, 35, 34, 33, 32, 31, 30, 29, 28};

    // ── Character tile sets ───────────────────────────────────────────────────
    private static short[] roadMarkSprites = {847, 846, 845, 844, 843, 842, 841};
    /**
     * Counts down from 833 but jumps from 828 to 826, so the last entry is not one less than the
     * one before it.
     */
    private static short[] targetSprites = {833, 832, 831, 830, 829, 828, 826};
    /**
     * Holds references to the two arrays above, not copies, so writes to roadMarkSprites or
     * targetSprites show through here. Declaring it above them would be an illegal forward
     * reference.
     */
    private static final short[][] effectSprites = {roadMarkSprites, targetSprites};
    /**
     * Four rows of seven. In each row the first four ids count down and the last three count up
     * from one past the first. Each row is the previous row plus 15, e.g. 724 then 739.
     */
    private static final short[][] playerCarSprites = {
            {724, 723, 722, 721, 725, 726, 727},
            {739, 738, 737, 736, 740, 741, 742},
            {754, 753, 752, 751, 755, 756, 757},
            {769, 768, 767, 766, 770, 771, 772}};
    private static final short[] countdownSprites = {260, 821, 822, 823};

    /**
     * Forty-two entries: twelve ids, eighteen -1 entries, then twelve more ids. -1 is the only
     * negative value, so it cannot be mistaken for any of the ids.
     */
    private static short[] overlaySprites = {
            790, 791, 792, 787, 788, 789, 784, 785, 786, 781, 782, 783,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            798, 797, 796, 795, 794, 793, 804, 803, 802, 801, 800, 799
    };
    /**
     * Four rows of fourteen, the same row count as playerCarSprites. Positions 4 to 9 hold -1 in
     * every row, and each row's ids are the previous row's plus 15.
     */
    private static short[][] carOverlayAnchors = {
            {733, 729, 732, 728, -1, -1, -1, -1, -1, -1, 734, 730, 735, 731},
            {748, 744, 747, 743, -1, -1, -1, -1, -1, -1, 749, 745, 750, 746},
            {763, 759, 762, 758, -1, -1, -1, -1, -1, -1, 764, 760, 765, 761},
            {778, 774, 777, 773, -1, -1, -1, -1, -1, -1, 779, 775, 780, 776}
    };

    /**
     * Ten powers, from 10^0 at index 0 to 10^9 at index 9. 10^9 is the largest power of ten that
     * fits in an int, so a tenth entry would overflow.
     */
    private static final int[] digitDivisors = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};
    /**
     * Three levels of nested arrays, each allocated on its own; any level left unassigned is null,
     * and indexing it throws.
     */
    /**
     * leftSprites, centerSprites, bigTileFrames, doorFrames and bottomSprites all take a first
     * index from 0 to 2, and every innermost row has seven ids. The same first index therefore
     * picks a matching set in each table.
     */
    /**
     * Frame tables indexed [set][variant][frameIndex]; centerSprites has no variant level. A null
     * table or a negative entry makes drawTileRow fall back to the fill helpers.
     */
    private static short[][][] leftSprites = {
            {{313, 312, 311, 310, 309, 308, 307}, {320, 319, 318, 317, 316, 315, 314}, {327, 326, 325, 324, 323, 322, 321}, {334, 333, 332, 331, 330, 329, 328}, {341, 340, 339, 338, 337, 336, 335}, {348, 347, 346, 345, 344, 343, 342}},
            {{425, 424, 423, 422, 421, 420, 419}, {432, 431, 430, 429, 428, 427, 426}, {439, 438, 437, 436, 435, 434, 433}, {446, 445, 444, 443, 442, 441, 440}, {453, 452, 451, 450, 449, 448, 447}, {460, 459, 458, 457, 456, 455, 454}},
            {{544, 543, 542, 541, 540, 539, 538}, {551, 550, 549, 548, 547, 546, 545}, {558, 557, 556, 555, 554, 553, 552}, {565, 564, 563, 562, 561, 560, 559}, {572, 571, 570, 569, 568, 567, 566}, {579, 578, 577, 576, 575, 574, 573}}
    };
    /**
     * Each row repeats its first id before counting down, so indices 0 and 1 give the same tile.
     */
    private static short[][] centerSprites = {
            {305, 305, 304, 303, 302, 301, 300},
            {417, 417, 416, 415, 414, 413, 412},
            {536, 536, 535, 534, 533, 532, 531}
    };
    private static short[][][] bigTileFrames = {
            {{355, 354, 353, 352, 351, 350, 349}, {362, 361, 360, 359, 358, 357, 356}, {369, 368, 367, 366, 365, 364, 363}, {376, 375, 374, 373, 372, 371, 370}, {383, 382, 381, 380, 379, 378, 377}, {390, 389, 388, 387, 386, 385, 384}},
            {{467, 466, 465, 464, 463, 462, 461}, {474, 473, 472, 471, 470, 469, 468}, {481, 480, 479, 478, 477, 476, 475}, {488, 487, 486, 485, 484, 483, 482}, {495, 494, 493, 492, 491, 490, 489}, {502, 501, 500, 499, 498, 497, 496}},
            {{586, 585, 584, 583, 582, 581, 580}, {593, 592, 591, 590, 589, 588, 587}, {600, 599, 598, 597, 596, 595, 594}, {607, 606, 605, 604, 603, 602, 601}, {614, 613, 612, 611, 610, 609, 608}, {621, 620, 619, 618, 617, 616, 615}}
    };
    private static short[][][] doorFrames = {
            {{285, 284, 283, 282, 281, 280, 279}},
            {{397, 396, 395, 394, 393, 392, 391}},
            {{509, 508, 507, 506, 505, 504, 503}}};
    private static short[][][] bottomSprites = {
            {{299, 298, 297, 296, 295, 294, 293}, {292, 291, 290, 289, 288, 287, 286}},
            {{411, 410, 409, 408, 407, 406, 405}, {404, 403, 402, 401, 400, 399, 398}},
            {{530, 529, 528, 527, 526, 525, 524}, {523, 522, 521, 520, 519, 518, 517}}
    };
    /**
     * Sixty-five entries that never decrease, from 0 at index 0 up to 63, first reached at index
     * 57. The steps shrink toward the end, so the last indices all return 63.
     */
    private static byte[] sineQuarter = {0, 1, 3, 4, 6, 7, 9, 10, 12, 14, 15, 17, 18, 20, 21, 23, 24, 25, 27, 28, 30, 31, 32, 34, 35, 36, 38, 39, 40, 41, 42, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 54, 55, 56, 57, 57, 58, 59, 59, 60, 60, 61, 61, 62, 62, 62, 63, 63, 63, 63, 63, 63, 63, 63};

    // ── Engine fields ─────────────────────────────────────────────────────────
    /**
     * drawRadar reads it as a 256-entry table, taking the Y component 64 entries after the X
     * component.
     */
    private static byte[] sineTable = new byte[256];
    /**
     * The only 64-bit field here, so it holds values beyond the int range that would wrap in the
     * other counters.
     */
    /**
     * Set when the class is initialised, so the first interval measured against it starts at class
     * load, not at the first frame.
     */
    private static long randomSeed = System.currentTimeMillis();
    /**
     * This array and the fifteen declared after it, through drawOrder, all have 16 entries
     * and share one slot index from 0 to 15. Adding a slot means resizing every one of them
     * together.
     */
    /**
     * Slot type codes used here: 0 empty, 1 traffic, 2 player, 3 and above opponents, 7 a car
     * placed from race time, 8 the rival.
     */
    /**
     * Per-slot state for the 16 slots: 0 means free, 2 is skipped when drawing, and the value also
     * indexes slotSpriteTypes to give the car's sprite type.
     */
    private static byte[] slotState = new byte[16];
    /**
     * Lateral position; roughly -6144 to 6144 after clamping, and (x >> 12) + 2 gives the lane
     * number 0 to 3.
     */
    private static int[] carX = new int[16];
    private static int[] carDepths = new int[16];
    private static boolean[] carReversed = new boolean[16];
    private static boolean[] carCollided = new boolean[16];
    private static boolean[] carSteered = new boolean[16];
    private static boolean[] wasBehind = new boolean[16];
    private static int[] carVelocity = new int[16];
    private static int[] carMaxVel = new int[16];
    private static int[] carAccel = new int[16];
    /**
     * Signed forward push; updateCars adds (force * elapsedTime) >> 8 to z each tick.
     */
    private static int[] carForce = new int[16];
    private static int[] carMass = new int[16];
    private static int[] carGrip = new int[16];
    private static int[] carBoost = new int[16];
    private static int[] carStun = new int[16];
    // draw order of the car slots, sorted by depth
    private static byte[] drawOrder = new byte[16];
    private static int carCount;
    private static int playerSlot;
    private static int rivalSlot;
    private static int blockerTarget;
    /**
     * Collision half-widths for the player, indexed by playerPose; the other cars use a fixed
     * 1536.
     */
    private static int[] hitWidths;
    private static int particleClock = 0;
    /**
     * Position in the draw order where the next drawCars call resumes.
     */
    private static int drawIndex;
    /**
     * Pairs of x and z starting positions, one pair per opponent.
     */
    private static final short[] gridPositions = {0x0000, 0x15EC, 0x1000, 0x1189, 0x1000, 0x057B};
    // draws the clip rectangles of car parts in red
    public static boolean debugClipRects = false;
    private static int[] slotSpriteTypes = new int[9];
    /**
     * Both the array and each Image slot start as null, so drawing code must check for null or
     * load the images first.
     */
    /**
     * Both start null and remain so until assigned; reading an element from either before that
     * throws NullPointerException.
     */
    private static Image[] sprites = null;
    private static byte loadedCount;
    private static int stripCount;
    /**
     * Number of geometry rows per layer; row r of layer L lives at L * segmentSize + r.
     */
    private static byte segmentSize;
    /**
     * Geometry row chosen from the current car's depth; subStep is the distance back from the far
     * end of that row, and stepSize is one row's depth span.
     */
    private static int baseIndex;
    private static int tilt;
    private static short leftSpriteIndex;
    private static short rightSpriteIndex;
    private static int stepSize;
    /**
     * Set after layer 4 or 5 is drawn and consumed by the layers attached after it.
     */
    private static int bumpOffset;
    private static int subStep;
    private static int depth;
    /**
     * A single Image reference shared by every caller; replacing it affects all code that draws
     * from this field.
     */
    private static Image carSheet;
    private static int screenX;
    private static int screenY;
    private static int shiftX;
    /**
     * Edge x of each part of the first layer drawn for the current car; later layers snap their
     * parts to these edges.
     */
    private static int[] partEdges = null;
    /**
     * Bottom y of the previous part in the same layer, or -1 before the first part.
     */
    private static int lastBottom;
    private static boolean firstLayer;
    /**
     * 0 when the car is drawn unturned, 2 for a left-turned car (negative tilt) and 1 for a
     * right-turned car.
     */
    public static byte attachMode;
    /**
     * Byte rows restrict each stored offset to -128 to 127, which covers small sprite offsets but
     * not full screen coordinates.
     */
    private static byte[][] spriteXEnd;
    private static byte[][] spriteYEnd;
    private static byte[][] spriteXStart;
    private static byte[][] spriteYStart;
    /**
     * Rows differ in length: the first forty-two have three ids and the last fourteen have two.
     * The length of a row has to be taken from that row.
     */
    private static short[][] carSpriteSets = {
            {124, 131, 138}, {123, 130, 137}, {122, 129, 136}, {121, 128, 135}, {120, 127, 134},
            {119, 126, 133}, {118, 125, 132}, {145, 152, 159}, {144, 151, 158}, {143, 150, 157}, {142, 149, 156},
            {141, 148, 155}, {140, 147, 154}, {139, 146, 153}, {167, 174, 181}, {166, 173, 180}, {165, 172, 179},
            {164, 171, 178}, {163, 170, 177}, {162, 169, 176}, {161, 168, 175}, {189, 196, 203}, {188, 195, 202},
            {187, 194, 201}, {186, 193, 200}, {185, 192, 199}, {184, 191, 198}, {183, 190, 197}, {211, 218, 225},
            {210, 217, 224}, {209, 216, 223}, {208, 215, 222}, {207, 214, 221}, {206, 213, 220}, {205, 212, 219},
            {233, 240, 247}, {232, 239, 246}, {231, 238, 245}, {230, 237, 244}, {229, 236, 243}, {228, 235, 242},
            {227, 234, 241}, {75, 82}, {74, 81}, {73, 80}, {72, 79}, {71, 78}, {70, 77}, {69, 76}, {89, 96},
            {88, 95}, {87, 94}, {86, 93}, {85, 92}, {84, 91}, {83, 90}};
    /**
     * Public, so input handling in any class can read or remap entries; an index past its length
     * throws ArrayIndexOutOfBoundsException.
     */
    public static int[] carSheetResIds = {37, 38, 39, 40, 41, 42, 34, 49};
    /**
     * Sized from carSheetResIds.length, which is 8. This works only because carSheetResIds is
     * initialised on the line above; moving this line higher would be an illegal forward
     * reference.
     */
    private static byte[] imageIndex = new byte[carSheetResIds.length];
    private static int spriteType;

    // ── Player / state ────────────────────────────────────────────────────────
    public static int trafficSpriteType = 6;
    public static int recordCarSpriteType = 7;
    public static int rivalSpriteType = 0;
    /**
     * Per geometry row and part: offsets into the sheet, sizes and anchors, each with an End and a
     * Start value; a null row means the row has no parts.
     */
    private static byte[][] drawOffsetXEnd;
    private static byte[][] drawOffsetYEnd;
    private static byte[][] drawOffsetXStart;
    private static byte[][] drawOffsetYStart;
    private static byte[][] widthEnd;
    private static byte[][] heightEnd;
    private static byte[][] widthStart;
    private static byte[][] heightStart;
    private static byte[][] anchorXEnd;
    private static byte[][] anchorYEnd;
    private static byte[][] anchorXStart;
    private static byte[][] anchorYStart;
    /**
     * Entries are three bytes: a length in segments (the count of segments the piece covers), a
     * curve step, and a height byte; entry n starts at offset 3n.
     */
    private static byte[] trackPieces;
    private static int pieceIndex;
    private static int pieceStart;
    private static int finishSegment;
    private static boolean piecesWrapped;
    /**
     * One counter for each of the four tile shape fields, reset on every decodeTrackPiece call.
     */
    private static int[] shapeCounters = new int[4];
    /**
     * Four single-bit masks, 16, 32, 2^27 and 2^28, the same count as the four-entry
     * shapeCounters and shapeValues arrays.
     */
    private static final int[] bitMasks = {
            0x1 << 4,
            0x1 << 5, 0x1 << 27, 0x1 << 28};
    private static byte[] shapeValues = new byte[4];
    private static int[] typeFlags;
    private static byte[] typeReversedRates;
    private static byte[] typeForwardRates;
    private static byte[] pieceTypes;
    /**
     * Its value >> 2 picks both the sprite set and the fallback palette, so values 0 to 3 share
     * set 0 and 4 to 7 share set 1.
     */
    public static int currentTrack;
    public static int tracksCleared;
    private static int gameMode;
    public static int trackChunkIndex;
    private static boolean forward;
    private static boolean[] trafficEnabled;
    private static byte[] opponentCounts;
    /**
     * Each row is an independent byte array, so rows of course data can have different lengths,
     * and a missing row stays null.
     */
    /**
     * Four bytes per opponent for each course: mass, maximum velocity and curve weight, with the
     * fourth unused here.
     */
    private static byte[][] courseData;
    /**
     * Public and final: other classes cannot point this field at a new array but can still write
     * its elements.
     */
    /**
     * A negative entry marks a car that cannot be chosen; both car selection loops skip such
     * entries, so at least one entry must be non-negative.
     */
    public static final short[] bannerIds = {67, 66, 65, 64};
    private static final short[] carNameIds = {66, 67, 65, 165};
    /**
     * trackSprites and clearedSprites both have twelve rows, and their row lengths match row by row:
     * two, two, two, then one, repeated three times.
     */
    private static short[][] trackSprites = {
            {624, 633}, {625, 637}, {626, 638}, {639}, {627, 640}, {628, 641}, {629, 642}, {643},
            {630, 644}, {631, 634}, {632, 635}, {636}};
    private static short[][] clearedSprites = {
            {657, 645}, {658, 649}, {659, 650}, {651}, {660, 652}, {661, 653}, {662, 654}, {655},
            {663, 656}, {664, 646}, {665, 647}, {648}};
    /**
     * altBorderSprites is this table with 8 added to every entry, in the same order (106 becomes
     * 114), so index i means the same position in both.
     */
    public static short[] borderSprites = {106, 103, 104, 105, 107, 108, 101, 102};
    public static short[] altBorderSprites = {114, 111, 112, 113, 115, 116, 109, 110};
    /**
     * Four rows of eleven. Each column counts down by one per row; for example, column 0 runs 883,
     * 882, 881, 880.
     */
    private static short[][] buttonTileIds = {
            {883, 949, 945, 276, 268, 272, 264, 879, 11, 15, 7},
            {882, 948, 944, 275, 267, 271, 263, 878, 10, 14, 6},
            {881, 947, 943, 274, 266, 270, 262, 877, 9, 13, 5},
            {880, 946, 942, 273, 265, 269, 261, 876, 8, 12, 4}};
    public static short[] fireTileIds = {935, 937, 939, 941};
    public static short[] bonusItems = {930, 931, 932, 933};
    public static short[] overtakeLines = {170, 171, 172, 173};
    public static short[] overtakenLines = {174, 175, 176, 177, 178};
    /**
     * Like the other public final tables, its length is fixed once assigned, while every slot
     * stays writable from outside.
     */
    public static final short[] upgradeIcons = {0x3a6, 0x3a8, 0x3aa, 0x3ac};
    /**
     * Each price is double the one before it.
     */
    /**
     * Base prize per group of four tracks, indexed with currentTrack / 4.
     */
    public static final short[] prizeBases = {2000, 4000, 8000};
    /**
     * Halves twice, from 100 to 25, then drops to 0 for the fourth entry.
     */
    /**
     * Share of the base prize, in percent, for each finishing row.
     */
    public static final byte[] placePercents = {100, 50, 25, 0};
    public static boolean hintPending = true;
    public static boolean dirty = true;
    /**
     * Cleared by clearCells.
     */
    public static boolean careerCompleted = false;
    public static int animTick;
    private static int gold;
    /**
     * Tuning levels stored per car, copied from tuning when a time trial starts or the last track
     * is won; car select shows them only if some slot is above zero.
     */
    private static byte[][] savedTunings = new byte[4][4];
    /**
     * Current upgrade level per slot; levels below 4 can still be bought, and slot 3 also adds 5
     * percentage points per level to the player's prize.
     */
    /**
     * Per-slot level, raised by one in confirmUpgrade. showUpgradePrompt offers no purchase at 4
     * or above. drawCarPicture reads it to choose which overlay sprites to stack.
     */
    private static byte[] upgradeLevels = new byte[4];
    private static byte[] keptTuning = new byte[4];
    /**
     * Per upgrade slot flag; when false the upgrade line gets an extra text line, and a paid
     * result row for the player sets all of them back to true.
     */
    private static boolean[] upgradeReady = new boolean[4];
    /**
     * Has a 1 on the diagonal for the first three rows only; row 3 is all zero.
     */
    private static byte[][] defaultTuning = {
            {1, 0, 0, 0},
            {0, 1, 0, 0},
            {0, 0, 1, 0},
            {0, 0, 0, 0}};
    private static final short[] optionTextIds = {86, 87, 88, 89};
    /**
     * Sixteen consecutive ids laid out row by row, so the entry at row r, column c is 68 + 4r + c;
     * for example, row 2, column 1 gives 77.
     */
    private static final short[][] upgradeTextIds = {
            {68, 69, 70, 71},
            {72, 73, 74, 75},
            {76, 77, 78, 79},
            {80, 81, 82, 83}
    };
    /**
     * Every row doubles across its four columns. Row 0 starts at 5000, and rows 1 to 3 are
     * identical, starting at 3000.
     */
    /**
     * Indexed as [slot][current level], so each row is read at levels 0 to 3 only.
     */
    private static final int[][] upgradePrices = {
            {5000, 10000, 20000, 40000},
            {3000, 6000, 12000, 24000},
            {3000, 6000, 12000, 24000},
            {3000, 6000, 12000, 24000}
    };
    private static final short[] screenTitleIds = {60, 94, 96, 97, 98, 101};
    /**
     * Twelve rows with values from 0 to 11. Each row lists its own index first, then counts down
     * through the lower indices of its group of four, e.g. {2, 1, 0}.
     */
    private static byte[][] trackRivals = {
            {0}, {1, 0}, {2, 1, 0},
            {3}, {4}, {5, 4}, {6, 5, 4},
            {7}, {8}, {9, 8}, {10, 9, 8},
            {11}
    };
    /**
     * Sixteen rows of three. Only rows 12 to 15 hold -1 in the middle column.
     */
    private static final short[][] rivalData = {
            {106, 124, 806}, {107, 125, 809}, {108, 126, 816}, {109, 152, 815},
            {110, 132, 817}, {111, 133, 810}, {112, 134, 812}, {113, 153, 811},
            {114, 143, 819}, {115, 146, 818}, {116, 147, 813}, {117, 154, 814},
            {105, -1, 805}, {118, -1, 808}, {119, -1, 807}, {104, -1, 820}
    };
    public static final short[] introMessageIds = {155, 156};
    public static final byte[] introMessageSpeakers = {12, 15};
    /**
     * Twelve entries, paired by index with trackMessageSpeakers. Every non-empty row here has the same
     * length as its trackMessageSpeakers row (1, 1, 4, 3, 3, 2, 4), so the two must be edited together.
     */
    public static final short[][] trackMessageIds = {
            {0x7b}, {}, {}, {0x7f}, {0x80, 0x81, 0x82, 0x83}, {}, {}, {0x87, 0x88, 0x89}, {0x8c, 0x8d, 0x8e}, {0x90, 0x91}, {}, {0x94, 0x95, 0x96, 0x97}
    };
    public static final byte[][] trackMessageSpeakers = {
            {0xc}, {}, {}, {3}, {0xc, 0xd, 0xf, 0xc}, {}, {}, {0xc, 0xc, 0xf}, {0xc, 0xe, 0xc}, {0xc, 0xf}, {}, {0xb, 0xf, 0xb, 0xf}
    };
    private static final short[] cupTitleIds = {98, 99, 100};
    /**
     * Seven entries: six of 2, then a final 0.
     */
    /**
     * Number of item layouts per screen, indexed by state - 2; moveSelection writes itemTexts[0],
     * so states 2 and 3 need at least one.
     */
    private static final byte[] itemCounts = {2, 2, 2, 2, 2, 2, 0};
    /**
     * Holds zero until that opponent first reaches finishSegment.
     */
    /**
     * Rival times in the same order as trackRivals[currentTrack], so entry i belongs to rival i.
     */
    private static int[] finishTimes = new int[4];
    /**
     * Public bytes: values set from elsewhere must fit in -128 to 127 or they wrap when cast.
     */
    public static byte selectedCar;
    /**
     * Car that was selected when time-trial car selection first moved; written only while it is
     * -1.
     */
    public static byte originalCar = -1;
    private static byte upgradeSlot = 0;
    /**
     * Four flags; only the last starts false.
     */
    public static boolean[] enabled = {true, true, true, false};
    /**
     * 0 when no popup is open. Values 1 and 2 select the two popup key handlers in keyPressed, and
     * setState resets it to 0 on any change of state.
     */
    /**
     * 0 shows the list in menu 0. 1 shows a single-row message in menu 1. 2 shows the purchase
     * choice that confirmUpgrade will accept.
     */
    private static byte popupMode;
    /**
     * Frame style per row of menu 0: 1 and 2 pick two different bordered frames, and any other
     * value draws no frame.
     */
    private static byte[] rowKinds = null;
    /**
     * Used as the most height menu 1 may take, and as the space it is centred in vertically.
     */
    private static int contentHeight;
    private static int panelX;
    private static int listTop;
    /**
     * Rectangle that setClipBounded intersects every requested clip with.
     */
    /**
     * Caller's clip rectangle, saved by drawFrame so it can be restored. Each drawFrame call
     * overwrites these.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Panel height, 170 at most; moveSelection lowers it when header, list and panel would not fit
     * in the available height.
     */
    private static int maxPanelHeight;
    private static int statsPanelWidth;
    /**
     * Bottom edge of the title area: the title height, but never less than 40.
     */
    private static int headerBottom;
    private static boolean hasExtra;
    /**
     * Only written in this code: +1 for keys 1/12 and -1 for keys 2/18.
     */
    private static byte cursorDir;
    /**
     * Half of how far the panel fell short of 170, used to center a shrunk panel.
     */
    private static int panelOffset = 0;
    private static int padding;
    /**
     * ItemLayout and Menu references start as null, and array slots stay null until each entry
     * is created.
     */
    private static ItemLayout titleLayout = null;
    private static ItemLayout[] itemTexts = null;
    /**
     * Index 0 is the bottom-left label and index 1 the bottom-right one. getFooterY sizes the
     * footer line from index 1.
     */
    private static ItemLayout[] buttonLabels = null;
    private static Menu[] menuItems = new Menu[2];

    static {
        // The array is allocated by its field initialiser just above, and this block fills it.
        // Both entries are non-null Menu objects once class initialisation finishes.
        menuItems[0] = new Menu();
        menuItems[1] = new Menu();
    }
    /**
     * messageTextIds, messageIconIds and messageSpeakers are parallel queues of text id, icon id and item
     * index, with index 0 the oldest entry.
     */
    public static short[] messageTextIds = new short[6];
    public static short[] messageIconIds = new short[6];
    public static short[] messageSpeakers = new short[6];
    /**
     * Number of queued messages. enqueue never raises it past the array length minus one.
     */
    public static byte messageCount;
    /**
     * Final, so this limit is fixed once the class is initialized, unlike the counters declared
     * around it.
     */
    private static final int starHeightRange = 416 - groundY;
    /**
     * Star x in 0..351 and star height above the horizon, 88 entries each, filled by initStars.
     */
    private static int[] starX = new int[88];
    private static int[] starY = new int[88];
    private static int cloudOffset;
    /**
     * Also final, while cloudOffset and hillOffset beside it stay writable.
     */
    /**
     * Identical to starHeightRange: both are fixed at 304 from groundY's initial value.
     */
    private static final int horizonY = 416 - groundY;
    private static int hillOffset;
    private static final short[] backgroundFrames = {251, 252, 253, 254, 255, 256};
    public static int backgroundFrame;
    private static int backgroundWidth;
    private static int backgroundHeight;
    /**
     * Filled by splitTime with the three fields of a time; the results screen prints each
     * zero-padded to two digits.
     */
    /**
     * Minutes, seconds and hundredths written by splitTime.
     */
    public static int[] timeParts = new int[3];
    public static int hudDirty;
    private static int animationFrame = 0;
    /**
     * Radar step points, 15 entries: 0..4 behind the camera (4 nearest), 5 is the radar centre,
     * 6..14 ahead.
     */
    private static short[] radarPointX = new short[32];
    private static short[] radarPointY = new short[32];
    /**
     * Twenty-one ids counting down from 875 to 858. 875, 869 and 863 each appear twice, so those
     * ids occupy two consecutive indices.
     */
    private static short[] explosionSprites = {875, 875, 874, 873, 872, 871, 870, 869, 869, 868, 867, 866, 865, 864, 863, 863, 862, 861, 860, 859, 858};
    /**
     * The last three entries are all 836.
     */
    private static short[] bossTileIds = {840, 839, 838, 837, 836, 836, 836};

    // ── Particles ─────────────────────────────────────────────────────────────
    /**
     * A raw byte buffer whose values range from -128 to 127; reading one as an unsigned value
     * needs masking with 0xFF, which turns -1 into 255.
     */
    /**
     * A type of 0 marks the slot as free; every particle array is indexed by the same slot number.
     */
    private static byte[] particleTypes = new byte[128];
    private static int[] particleX = new int[128];
    private static int[] particleY = new int[128];
    private static int[] particleLife = new int[128];
    private static int[] particleVelX = new int[128];
    private static int[] particleVelY = new int[128];
    private static int[] particleTimer = new int[128];
    /**
     * Slot numbers of the live particles in draw order, kept as bytes and read back with & 0xFF.
     */
    private static byte[] particleOrder;
    private static int particleCount;
    /**
     * Position in particleOrder where the next drawParticles call resumes within a frame.
     */
    private static int particleCursor;
    /**
     * The reference is final but the slots are not, so entries can change while the table stays
     * the same length.
     */
    private static final int[] particleLifetimes;
    private static int multiplier;
    private static int comboPoints;
    /**
     * Added to the base prize before the player's percentage is applied; bestBonus keeps the
     * largest value seen on a paid player row.
     */
    private static int bonus;
    private static int stateTimer;
    private static int penaltyRate;
    /**
     * A byte mode value, limited to -128 to 127 like the other byte flags.
     */
    /**
     * 0 = banking, 1 = accumulating, 2 = draining, 3 = idle; the score methods switch on these
     * values.
     */
    private static byte comboState;
    private static int hudX;
    private static int hudY;
    private static int[] popupScores;
    private static int[] popupSpeeds;
    /**
     * Per floating score: y position in 22.10 fixed point; a negative y hides it.
     */
    private static int[] popupY;

    static {
        // Runs once at class initialisation, after the particle arrays above are allocated. popupScores,
        // popupSpeeds and popupY get two entries each.
        particleOrder = new byte[128];
        particleLifetimes = new int[]{0, 4096, 1023, 1023, 4096, 10240, 1024};
        popupScores = new int[2];
        popupSpeeds = new int[2];
        popupY = new int[2];
    }

    private static int nextPopup = 0;
    /**
     * Public counters that any class can reset or raise; each wraps past 2147483647.
     */
    public static int bestBonus;
    public static int bestScore;

    /*
     * Keeps the state and lookup tables of a game screen as static fields, so every GameScreen
     * instance reads and writes the same data. Most of it is fixed tile-id and colour tables, many
     * grouped into nested arrays whose dimensions line up with one another. The rest is groups of
     * parallel arrays, with one index shared across each group: 16 engine slots, 124 segments, 128
     * particles and 512-entry buffers. Static initialisers and static blocks run once, in the order
     * they appear, so a field may only be read by initialisers placed below it. The constructor only
     * triggers expandSineTable; everything else is set up at class load.
     */

    /**
     * All the tables above are static and set up once per class load, whereas this call runs on
     * every construction.
     */
    public GameScreen() {
        expandSineTable();
    }

    /*
     * Runs one game screen as a small state machine held in static fields. keyPressed, keyReleased
     * and tick all branch on state: value 1 runs the in-race logic, and values 2 to 8 are menu
     * steps that only advance time. In menu states, key presses move cursors, open popups through
     * popupMode, or call setState. setState either switches at once through screen 8 or parks the
     * target in pendingState and passes through screen 15. During a race, handleRaceKey turns keys into
     * held bits in heldKeys and into crash, arm and power-up changes, while hitTargets and
     * crashPlayer cut speed and throttle. The particle helpers and drawPlayerCar derive effects and
     * a pose from playerPose, camera position and random jitter.
     */

    /**
     * Spawns type-3 particles on both sides of the camera, with sideMask tested against four masks.
     * startSparkFlag enables slots 0 to 1, hitSparkFlag enables slots 2 to 3, and rightEdgeFlag and
     * leftEdgeFlag enable the positive and negative side. With both slot bits set the loop covers
     * slots 0 to 3, giving four particles per enabled side; with neither set it runs zero times.
     */
    private static final void spawnSparks(int sideMask) {
        int startSlot;
        if ((sideMask & startSparkFlag) == 0) {
            startSlot = 2;
        } else {
            startSlot = 0;
        }
        int endSlot;
        if ((sideMask & hitSparkFlag) == 0) {
            endSlot = 2;
        } else {
            endSlot = 4;
        }
        // Particle positions are built from one eighth of playerX, so the bursts follow the
        // camera.
        int offsetX = GameScreen.playerX >> 3;
        if ((sideMask & rightEdgeFlag) != 0) {
            int rightX = offsetX + 256;
            for (int slot = startSlot; slot < endSlot; slot++) {
                int x;
                int y;
                // Slots 0 and 1 start 384 units further out at height 256. Slots 2 and 3 start at
                // height -512 and are pushed out another 512 unless playerPose is 3.
                if (slot < 2) {
                    x = rightX + 256 + 128;
                    y = 256;
                } else {
                    x = rightX;
                    y = -512;
                    if (playerPose != 3) {
                        x += 512;
                    }
                }
                // When gameMode is 1 the horizontal start is scaled to 80%, e.g. 1024 becomes 819
                // by integer division.
                if (gameMode == 1) {
                    x = x * 80 / 100;
                }
                // Each particle gets 0 to 255 units of random jitter on both axes. Its last two
                // arguments range from 512 to 767 (pointing away from the camera) and from -64 to
                // -127.
                spawnParticle((byte) 3, x + (nextRandom() & 0xff), y + (nextRandom() & 0xff), 512, 512 + (nextRandom() & 0xff), -64 - (nextRandom() & 0x3f));
            }
        }
        if ((sideMask & leftEdgeFlag) != 0) {
            int leftX = offsetX - 256;
            for (int slot = startSlot; slot < endSlot; slot++) {
                int x;
                int y;
                if (slot < 2) {
                    x = leftX - 256 - 128;
                    y = 256;
                } else {
                    x = leftX;
                    y = -512;
                    if (playerPose != 3) {
                        x -= 512;
                    }
                }
                if (gameMode == 1) {
                    x = x * 80 / 100;
                }
                // Mirrors the loop above, with the start position and the horizontal argument
                // negated.
                spawnParticle((byte) 3, x - (nextRandom() & 0xff), y + (nextRandom() & 0xff), 512, -512 - (nextRandom() & 0xff), -64 - (nextRandom() & 0x3f));
            }
        }
    }

    /**
     * Spawns type-4 particles in pairs on both sides. wide selects the wide layout: offset 1536
     * plus an extra pair at ±512 placed higher. Otherwise the offset is 640 when playerPose is 3
     * and 896 elsewhere.
     */
    private static final void spawnPuffs(boolean wide) {
        int offset = 1536;

        if (!wide) {
            if (playerPose == 3) {
                offset = 640;
            } else {
                offset = 896;
            }
        }
        // With gameMode 1 the offset shrinks to 80%, e.g. 896 becomes 716; the extra pair at 512
        // is not scaled.
        if (gameMode == 1) {
            offset = offset * 80 / 100;
        }
        int offsetX = playerX >> 3;

        int rightX = offsetX + offset;
        for (int w = 0; w < 2; w++) {
            // The horizontal argument stays within 64..191, pointing away from the camera on each
            // side.
            spawnParticle((byte) 4, rightX + (nextRandom() & 0xff), -128 + (nextRandom() & 0xff), 512, 64 + (nextRandom() >>> 1 & 0x7f), -64);
        }
        int leftX = offsetX - offset;
        for (int w = 0; w < 2; w++) {
            spawnParticle((byte) 4, leftX - (nextRandom() & 0xff), -128 + (nextRandom() & 0xff), 512, -64 - (nextRandom() >>> 1 & 0x7f), -64);
        }
        if (wide) {
            int innerRightX = offsetX + 512;
            for (int w = 0; w < 2; w++) {
                spawnParticle((byte) 4, innerRightX + (nextRandom() & 0xff), -384 + (nextRandom() & 0xff), 512, 64 + (nextRandom() >>> 1 & 0x7f), -64);
            }
            int innerLeftX = offsetX - 512;
            for (int w = 0; w < 2; w++) {
                spawnParticle((byte) 4, innerLeftX - (nextRandom() & 0xff), -384 + (nextRandom() & 0xff), 512, -64 - (nextRandom() >>> 1 & 0x7f), -64);
            }
        }
    }

    /**
     * Scans cells from cameraPos >> 8 up to 1726 units ahead. A type-1 cell counts as hit when its
     * effectOffsets entry lies between playerX minus and plus hitWidths[playerPose] << 3, both
     * compared after >> 8. Indices wrap with & 0x1ff, so these tables are read as a 512-entry
     * ring.
     */
    private static final void hitTargets() {
        int firstSeg = GameScreen.cameraPos >> 8;
        int endSeg = GameScreen.cameraPos + 1726 >> 8;
        for (int seg = firstSeg, halfWidth = hitWidths[playerPose]; seg < endSeg; seg++) {
            int cell = seg & 0x1ff;
            if (effectTypes[cell] == 1) {
                int minX = playerX - (halfWidth << 3) >> 8;
                int maxX = playerX + (halfWidth << 3) >> 8;
                if (minX <= effectOffsets[cell] && maxX >= effectOffsets[cell]) {
                    // Marking the cell -1 stops it from counting again on the next frame while it
                    // is still in range.
                    effectTypes[cell] = -1;
                    // Above combo 50 a type-6 particle is thrown. Its horizontal argument grows
                    // with the cell's distance from the camera, and both arguments grow with
                    // lastSpeed.
                    if (lastSpeed > 50) {
                        int imp = lastSpeed;
                        GameScreen.spawnParticle((byte) 6, effectOffsets[cell] << 5, -256, 3452, (effectOffsets[cell] - (playerX >> 8)) * imp, -512 - (imp << 2));
                    }
                    // Losing a sixth uses integer division, so 600 drops to 500 but any value
                    // below 6 is left unchanged. The clamp only matters if the value was already
                    // negative.
                    speed -= speed / 6;
                    if (speed < 0) {
                        speed = 0;
                    }
                    throttle -= throttle / 6;
                    if (throttle < 0) {
                        throttle = 0;
                    }
                }
            }
        }
    }

    /**
     * Ends a combo, with headOn choosing the scoring factor and the penalty. With headOn, speed 512 and
     * headOnShake 128 give 512*128>>8 = 256 points, and speed falls to 128. Without headOn, bumpShake is
     * the factor and speed and throttle lose a sixth. shake keeps the largest result, which
     * drawPlayerCar uses as shake strength, and boostTimer is cleared.
     */
    private static final void crashPlayer(boolean headOn) {
        setComboState((byte) 2);
        int impact = 0;
        if (headOn) {
            impact = speed * headOnShake >> 8;
            speed >>= 2;
            throttle >>= 2;
        } else {
            impact = speed * bumpShake >> 8;
            speed -= speed / 6;
            if (speed < 0) {
                speed = 0;
            }
            throttle -= throttle / 6;
            if (throttle < 0) {
                throttle = 0;
            }
        }
        if (shake < impact) {
            shake = impact;
        }
        boostTimer = 0;
    }

    private static final void drawPlayerCar(Graphics g) {
        int targetPose = 0;
        // With slideDir 0 the range -maxSteer..maxSteer is cut into five bands, and steer
        // picks pose 1 to 5. For example, maxSteer 500 gives bands 200 wide; steer 0 passes
        // the -300 and -100 bounds and stops at pose 3.
        if (slideDir == 0) {
            int bandEdge = -maxSteer;
            int bandWidth = (maxSteer << 1) / 5;
            bandEdge += bandWidth;
            targetPose = 1;
            while (targetPose < 5 && steer >= bandEdge) {
                bandEdge += bandWidth;
                targetPose++;
            }
        } else if (slideDir != 3) {
            targetPose = 6;
        } else {
            targetPose = 0;
        }
        // Stepping only one level per call makes pose changes play out over several frames.
        if (playerPose < targetPose) {
            playerPose += 1;
        } else if (playerPose > targetPose) {
            playerPose -= 1;
        }

        int ox = 176;
        int oy = 416;
        oy -= 10;
        int jitter = 0;
        int px;
        int py;
        // Shake amplitude grows by one for every 256 of shake. For example, shake 512
        // gives jitter 3 and offsets of nextRandom() % 3 on each axis.
        if (shake > 0) {
            jitter = (shake >> 8) + 1;
            px = 176 + nextRandom() % jitter;
            py = 406 + nextRandom() % jitter;
        } else {
            px = ox;
            py = oy;
        }
        Sprites.drawSprite(px, py, playerCarSprites[selectedCar][playerPose], g);
        int overlayIndex = playerPose * 6;
        short[] overlayAnchors = carOverlayAnchors[selectedCar];
        // While throttle is positive the overlays cycle through three frames. The period is
        // 100 plus (maxThrottle - throttle) >> 11, so the cycle slows as that gap grows.
        if (throttle > 0) {
            int period = (maxThrottle - throttle >> 11) + 100;
            overlayIndex += GameScreen.raceAnimTick / period % 3;
        }
        // There are two overlay slots, overlaySprites[overlayIndex] and overlaySprites[overlayIndex + 3]. Each is shifted by
        // values 2 and 3 of this pose's entry in carOverlayAnchors, and a negative id means no overlay.
        for (int im = 0; im < 2; im++) {
            short fid = overlaySprites[overlayIndex];
            if (fid >= 0) {
                short anchorSprite = overlayAnchors[(playerPose << 1) + im];
                Sprites.drawSprite(px - Sprites.spriteInfo(anchorSprite, 2), py - Sprites.spriteInfo(anchorSprite, 3), fid, g);
            }
            overlayIndex += 3;
        }
    }

    /**
     * Switches to state newState. With immediate true it applies the change now and opens screen 8. With immediate false
     * it parks the change (target in pendingState, previous state in previousState, state 0) and opens
     * screen 15. reset also resets the cursors and the queue. Reasserting the current state is
     * ignored unless immediate is true and screenState is neither 1 nor 2; this is how key 6, and confirm
     * in state 7, reopen the current screen.
     */
    private static final void setState(byte newState, boolean immediate, boolean reset) {
        if (newState != state) {
            popupMode = 0;
        } else if (!immediate || AppMain.instance.screenState == 1 || AppMain.instance.screenState == 2) {
            return;
        }
        if (reset) {
            pendingState = 0;
            previousState = 0;
            dirty = true;
            playMode = 0;
            flushQueue();
            AppMain.initDone = false;
        }
        if (immediate) {
            state = newState;
            GameLoop.enqueue(8, null);
        } else {
            dirty = true;
            previousState = state;
            pendingState = newState;
            state = 0;
            flushQueue();
            GameLoop.enqueue(15, null);
        }
    }

    /**
     * Fills upgradeLevels for the current quality, from defaultTuning when useDefaults is true or from
     * savedTunings otherwise. It copies upgradeLevels.length entries, so both sources must be at least
     * that long.
     */
    private void loadTuning(boolean useDefaults) {
        if (useDefaults) {
            for (int slot = 0; slot < upgradeLevels.length; slot++) {
                upgradeLevels[slot] = defaultTuning[selectedCar][slot];
            }
        } else {
            for (int slot = 0; slot < upgradeLevels.length; slot++) {

                // With playMode 2 the previous lanes are kept in keptTuning before being
                // overwritten.
                if (playMode == 2) {
                    keptTuning[slot] = upgradeLevels[slot];
                }
                upgradeLevels[slot] = savedTunings[selectedCar][slot];
            }
        }

        // playMode 2 goes straight on to state 1 through a deferred switch; any other value
        // opens screen 27 and defers to state 6.
        if (playMode != 2) {
            GameLoop.enqueue(27, this);
            setState((byte) 6, false, false);
        } else {
            AppMain.initDone = false;
            setState((byte) 1, false, false);
        }

    }

    /**
     * Routes a key press in order: first the generic key 6, then an open popup (popupMode 1 or
     * 2), then the handler for the current state.
     */
    public final void keyPressed(int keyCode) {
        SoundManager.keyPressed();
        // Key 6 reopens the current state except in state 1, and except in states 4 and 8 when no
        // popup is open, since those two use key 6 to step back.
        if (state != 1 && (popupMode != 0 || state != 4 && state != 8)) {

            switch (keyCode) {
                case 6:
                    setState(state, true, false);
                    return;
                default:
                    break;

            }
        }
        if (state != 1 && popupMode == 1) {
            switch (keyCode) {
                case 7:
                case 15:
                case 5: {
                    confirmUpgrade();
                    // After a confirm in state 6 with messageCount 0 the flow moves on to state 2; in
                    // other cases the state stays.
                    if (state == 6 && messageCount == 0) {

                        setState((byte) 2, false, false);
                    }
                }
                return;
                case 1:
                case 12:
                    cursorDir = 1;

                    return;
                case 2:
                case 18:
                    cursorDir = -1;

                    return;
                default:
                    return;
            }
        } else if (popupMode == 2) {
            // In this popup, menu mode 2 or 3 marks which of its last two entries is selected.
            // Confirm runs confirmUpgrade in state 2; otherwise it loads the default lanes for
            // mode 2 and the saved cells for mode 3.
            switch (keyCode) {
                case 7:
                case 15:
                case 5: {
                    if (state == 2) {
                        confirmUpgrade();
                    } else {
                        loadTuning(menuItems[1].selectedIndex == 2);
                    }
                }
                return;
                case 1:
                case 12:
                    // Up moves the selection from mode 3 to mode 2 and recolors entry 3. When the
                    // mode is already 2 it only sets cursorDir.
                    if (menuItems[1].selectedIndex == 3) {
                        menuItems[1].itemAt(3).setProperty(12, 0x9cbeff);
                        menuItems[1].select(2);
                    } else {
                        cursorDir = 1;

                    }
                    return;
                case 2:
                case 18:
                    // Down moves mode 2 to mode 3, and cursorDir is set either way.
                    if (menuItems[1].selectedIndex == 2) {
                        menuItems[1].itemAt(2).setProperty(12, 0x9cbeff);
                        menuItems[1].select(3);
                    }
                    cursorDir = -1;

                    return;
            }
            return;
        } else {
            switch (state) {
                case 3: {
                    switch (keyCode) {
                        case 2:
                        case 18:
                            moveSelection(1);

                            return;
                        case 6:
                            break;
                        case 7:
                        case 15:
                        case 5: {
                            // If the current quality is not enabled, the confirm only queues entry
                            // 158.
                            if (!enabled[selectedCar]) {
                                enqueue(158, 12);

                            } else {
                                // hasSaved becomes 1 when any saved cell for this quality is positive,
                                // meaning there is data to restore.
                                int hasSaved = 0;
                                for (int slot = 0; slot < savedTunings[selectedCar].length; slot++) {
                                    if (savedTunings[selectedCar][slot] > 0) {
                                        hasSaved = 1;
                                        break;
                                    }
                                }
                                // With playMode 0, careerCompleted and saved data, a choice popup
                                // opens (popupMode 2); otherwise the defaults load directly. Any
                                // other playMode loads the saved cells.
                                if (playMode == 0) {
                                    if (!careerCompleted || hasSaved == 0) {
                                        loadTuning(true);
                                        break;
                                    } else {
                                        setMenuItems(1, new String[]{
                                                    Sprites.getText(164), " ", Sprites.getText(8), Sprites.getText(9)
                                                }, new short[]{
                                                    805, -1, -1, -1
                                                }, true, null, false, null, null, null, 2);

                                        popupMode = 2;

                                        break;
                                    }
                                } else {
                                    loadTuning(false);

                                }
                            }
                            break;
                        }
                        case 1:
                        case 12:
                            moveSelection(-1);

                            return;
                    }

                }
                return;
                case 2: {
                    switch (keyCode) {
                        case 6:
                            break;
                        case 7:
                        case 15: {
                            // Keys 7/15 open the upgrade prompt only for a slot whose upgradeReady
                            // entry is set, and key 5 moves on to state 8.
                            if (upgradeReady[upgradeSlot]) {
                                showUpgradePrompt();
                                return;
                            }
                            break;
                        }
                        case 5:
                            setState((byte) 8, false, false);
                            break;
                        case 1:
                        case 12:
                            moveSelection(-1);
                            return;
                        case 2:
                        case 18:
                            moveSelection(1);
                            return;
                    }

                }
                return;
                case 5:
                case 6:
                case 7: {
                    switch (keyCode) {
                        case 6:
                            break;
                        case 5:
                        case 7:
                        case 15: {
                            // On confirm, state 6 goes to state 2, state 7 reopens itself, and
                            // state 5 branches on playMode. For example, playMode 0 in
                            // playerPlace 0 goes to state 6 when trackMessageIds[tracksCleared] is non-empty
                            // and to state 2 when it is empty. Once tracksCleared reaches the length of
                            // levelIds it goes to state 7.
                            if (state == 6) {
                                setState((byte) 2, false, false);
                            } else if (state == 7) {
                                setState(state, true, false);
                            } else if (playMode == 2) {
                                // playMode 2 returns to state 3 while trialTimes[1] is still
                                // -1; otherwise it restarts at state 0 with a full reset.
                                if (trialTimes[1] == -1) {
                                    setState((byte) 3, false, false);
                                } else {
                                    setState((byte) 0, true, true);
                                }
                            } else if (playMode == 0) {

                                if (playerPlace == 0) {
                                    if (tracksCleared < AppMain.levelIds.length) {
                                        if (trackMessageIds[tracksCleared].length > 0) {
                                            setState((byte) 6, false, false);
                                        } else {
                                            setState((byte) 2, false, false);
                                        }
                                    } else {
                                        setState((byte) 7, false, false);
                                    }
                                } else {
                                    setState((byte) 2, false, false);
                                }
                            } else {

                                setState((byte) 0, true, true);
                            }
                        }
                        return;
                        case 1:
                        case 12:
                            cursorDir = 1;
                            break;
                        case 2:
                        case 18:
                            cursorDir = -1;
                            break;
                    }
                }
                return;
                case 4:
                case 8: {
                    // States 4 and 8 form a chain: confirm goes 8 → 4 → 1, and key 6 goes back 4 →
                    // 8 → 2.
                    if (keyCode == 1 || keyCode == 12) {
                        cursorDir = 1;
                    } else if (keyCode == 6) {
                        if (state == 4) {
                            setState((byte) 8, false, false);
                        } else {
                            setState((byte) 2, false, false);
                        }
                    } else if (keyCode == 2 || keyCode == 18) {
                        cursorDir = -1;
                    } else if (keyCode == 7 || keyCode == 15 || keyCode == 5) {
                        if (state == 4) {
                            setState((byte) 1, false, false);
                        } else {
                            setState((byte) 4, false, false);
                        }
                    }
                }
                return;
                // In state 1, key 6 falls through to the countdown logic below, and key 5 reopens
                // the state.
                case 1: {
                    switch (keyCode) {
                        case 6:
                            break;
                        case 5:
                            setState(state, true, false);
                            return;
                    }
                }
                // Once the countdown has run out, every key goes to the race controls.
                if (countdown <= 0) {
                    handleRaceKey(keyCode);
                    return;
                }
                // only the first key press during the countdown counts
                if (!startKeyUsed) {
                    startKeyUsed = true;
                    if (keyCode == 1 || keyCode == 12) {
                        // Pressing up (1/12) within the last 500 of the countdown grants a start
                        // boost: throttle 640000, speed 128 and sparkTimer 1000. A press
                        // earlier than that still sets startKeyUsed, which forfeits the boost.
                        if (countdown <= 500) {
                            throttle = 800 * 800;
                            speed = 128;
                            sparkTimer = 1000;
                        }
                    }
                }
                return;
            }
        }

    }

    /**
     * Applies a race key. velocity is speed scaled by gripFactor (>> 8), and bend is the absolute curve
     * value of the current cell, taken from curves >> 8. The side keys only set crashed when
     * bend >= 8 and velocity >= 124; for example, speed 200 with gripFactor 160 gives 125 and qualifies.
     */
    private static void handleRaceKey(int keyCode) {
        int velocity = speed * gripFactor >> 8;
        int bend = -curves[cameraPos >> 8 & 0x1ff] >> 8;
        if (bend < 0) {
            bend = -bend;
        }
        switch (keyCode) {
            case 3:
            case 14:
                // While crashed, this key clears the state set by keys 4/16 and resets the arm.
                // From slideDir 0 it enters state 3 with steer at minus half of maxSteer.
                // Pressing it again while at 3 changes nothing.
                if (sliding) {
                    if (slideDir == 4) {
                        sliding = false;
                        steer = 0;
                        slideDir = 0;
                        setComboState((byte) 0);

                    } else if (slideDir == 0) {
                        setComboState((byte) 1);

                        slideDir = 3;
                        steer = -maxSteer >> 1;
                    }
                } else if (bend >= 8 && velocity >= 124) {
                    sliding = true;
                    slideDir = 3;
                    steer = -maxSteer >> 1;
                }
                // Sets held bit 4 and clears bit 8, so only one side key counts as held at a time.
                GameScreen.heldKeys |= 4;
                GameScreen.heldKeys &= -9;
                return;
            case 4:
            case 16:
                if (sliding) {
                    if (slideDir == 3) {
                        sliding = false;
                        steer = 0;
                        slideDir = 0;
                        setComboState((byte) 0);

                    } else if (slideDir == 0) {
                        setComboState((byte) 1);

                        slideDir = 4;
                        steer = maxSteer >> 1;
                    }
                } else if (bend >= 8 && velocity >= 124) {
                    sliding = true;
                    slideDir = 4;
                    steer = maxSteer >> 1;
                }
                // Sets held bit 8 and clears bit 4, mirroring the branch above.
                GameScreen.heldKeys |= 8;
                GameScreen.heldKeys &= -5;
                return;
            case 7:
            case 15:
                // Keys 7/15 reset slideDir, switch crashed off if it was set, otherwise switch
                // it on when velocity is at least 100, and set held bit 16.
                slideDir = 0;
                if (sliding) {
                    sliding = false;
                    setComboState((byte) 0);

                } else if (velocity >= 100) {
                    sliding = true;
                }
                GameScreen.heldKeys |= 16;
                return;
            case 1:
            case 12:
                // Uses one stored item (chargesLeft) unless useCooldown is still running. Each use
                // sets useCooldown to 10000, and readyPowerUps bits 1, 2 and 4 pick its effects.
                if (useCooldown <= 0 && GameScreen.chargesLeft > 0) {
                    GameScreen.hudDirty = 1;
                    if ((GameScreen.readyPowerUps & 1) != 0) {
                        GameScreen.boostTimer = 5000;
                    }
                    if ((GameScreen.readyPowerUps & 2) != 0) {
                        GameScreen.noTrafficTimer = 5000;
                    }
                    // Bit 4 needs blockerTimer to have run out and the player's carDepths entry to
                    // be at least 11224 or at most 0. It then picks the unit with the smallest
                    // positive carDepths value whose slotState is not 7 or 8, starting from the
                    // sentinel 100000000.
                    if ((GameScreen.readyPowerUps & 4) != 0 && GameScreen.blockerTimer <= 0 && (GameScreen.carDepths[GameScreen.rivalSlot] >= 11224 || GameScreen.carDepths[GameScreen.rivalSlot] <= 0)) {
                        int nearest = 100000000;
                        blockerTarget = -1;
                        for (int ki = 0; ki < GameScreen.carCount; ki++) {
                            if (GameScreen.slotState[ki] != 7 && GameScreen.slotState[ki] != 8 && GameScreen.carDepths[ki] > 0 && GameScreen.carDepths[ki] < nearest) {
                                blockerTarget = ki;
                                nearest = GameScreen.carDepths[ki];
                            }
                        }
                        if (blockerTarget > -1) {
                            System.out.println(new StringBuffer().append("Game.gameKeyPressed() blocker target:").append(blockerTarget).toString());
                            // When a unit is found, the player's entry is set to 11224 and
                            // blockerTimer to 10000. With no candidate, blockerTarget stays -1 and
                            // neither value changes.
                            GameScreen.carDepths[GameScreen.rivalSlot] = 11224;
                            GameScreen.blockerTimer = 10000;
                        }
                    }
                    GameScreen.useCooldown = 10000;
                    GameScreen.chargesLeft--;
                }
                GameScreen.heldKeys |= 1;
                return;
            case 2:
            case 18:
                GameScreen.heldKeys |= 2;
                return;
            default:
                return;
        }
    }

    /**
     * Only state 1 tracks held keys, so releases in other states are ignored.
     */
    public final void keyReleased(int keyCode) {
        switch (state) {
            case 1:
                releaseKey(keyCode);
                return;
        }
    }

    /**
     * Clears the held bit that handleRaceKey set for the same key: -17, -5, -9, -2 and -3 are the
     * complements of 16, 4, 8, 1 and 2.
     */
    private static final void releaseKey(int keyCode) {
        switch (keyCode) {
            case 7:
            case 15:
                GameScreen.heldKeys &= -17;
                return;
            case 3:
            case 14:
                GameScreen.heldKeys &= -5;
                return;
            case 4:
            case 16:
                GameScreen.heldKeys &= -9;
                return;
            case 1:
            case 12:
                GameScreen.heldKeys &= -2;
                return;
            case 2:
            case 18:
                GameScreen.heldKeys &= -3;
                return;
            default:
                return;
        }
    }

    /**
     * Per-frame tick with elapsed time dt, clamped to 1..300 (for example, 0 becomes 1 and 450
     * becomes 300). It does nothing once finished is set, or in state 0. State 1 calls
     * updatePhysics and then buildSegments; the menu states only call advanceTime.
     */
    public final void tick(int dt) {
        if (finished) {
            return;
        }
        if (dt < 1) {
            dt = 1;
        }
        if (dt > 300) {
            dt = 300;
        }
        switch (state) {
            case 1:
                updatePhysics(dt);
                buildSegments();
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                advanceTime(dt);
                return;
        }
    }

    /*
     * Runs a pseudo-3D racing screen: each frame the physics step turns key bits and elapsed
     * milliseconds into throttle, speed, steering and a lateral position on a looping 512-segment
     * track, then settles wall contact, surface grip, race end, overtake messages and HUD flags. The
     * road projection reads the cameraPos and scrollOffset left by that step and fills 124 per-row arrays
     * for painting. All state is held in static fields, and positions use 8 fractional bits, so a
     * value shifted right by 8 gives whole track rows or pixels. paint picks a painter from the
     * shared state byte.
     */

    /**
     * Advances the race by dt milliseconds. While countdown is positive only raceAnimTick,
     * animationFrame and the sign offset move, so paused frames cost no race time.
     */
    private static final void updatePhysics(int dt) {
        raceAnimTick += dt;
        if (animationFrame > 0) {
            animationFrame -= dt;
        }
        signOffset -= dt * signSpeed;
        // Keeps the sign offset in one period: for example -262200 becomes 262088.
        if (signOffset < -262144) {
            signOffset += 524288;
        }
        if (countdown > 0) {
            countdown -= dt;
            return;
        }
        if (sparkTimer > 0) {
            sparkTimer -= dt;
        }
        if (gameMode == 1 && playMode != 2) {
            soloTime += dt;
        }
        if (!autoDrive) {
            raceTime += dt;
        }
        if (boostTimer > 0) {
            boostTimer -= dt;
        }
        if (noTrafficTimer > 0) {
            noTrafficTimer -= dt;
        }
        if (blockerTimer > 0) {
            blockerTimer -= dt;
        }
        if (useCooldown > 0) {
            useCooldown -= dt;
        }
        if (stallTime >= 15000) {
            autoDrive = true;
        }
        // After soloTime reaches 5000 in race mode 1, the sign of carDepths[0] decides the
        // result; a negative gap gives result 0, a time just after raceTime and a best-time check.
        if (soloTime >= 5000 && !autoDrive) {
            if (carDepths[0] < 0) {
                playerPlace = 0;
                finishTimes[0] = raceTime + 10;
                if (bestTimes[currentTrack] == 0 || bestTimes[currentTrack] > raceTime) {
                    bestTimes[currentTrack] = raceTime;
                }
            } else {
                playerPlace = 1;
                finishTimes[0] = raceTime - 10;
            }
            autoDrive = true;
        }
        if (autoDrive && speed == 0) {
            // give every racer that has not finished yet a time after the latest one
            int latest = raceTime;
            // Finds the latest finish time so far, so the times added below come strictly after it
            // and after each other.
            for (int racer = 0; racer < carCount; racer++) {
                if (latest < finishTimes[racer]) {
                    latest = finishTimes[racer];
                }
            }
            for (int racer = 0; racer < carCount; racer++) {
                if (finishTimes[racer] == 0) {
                    finishTimes[racer] = latest + (nextRandom() & 0xfff) + 123;
                    latest = finishTimes[racer];
                }
            }
            setState((byte) 5, false, false);
        }
        // Slows the tick from 200 ms at speed 0 to 100 ms at speed 256; tick is 1 on frames where
        // raceAnimTick crosses a multiple of the period, e.g. 190 to 210 with a period of 200.
        tickPeriod = 200 - (speed * 100 >> 8);
        int tick = 0;
        if ((raceAnimTick - dt) / tickPeriod != raceAnimTick / tickPeriod) {
            tick = 1;
        }
        if (tick == 1 && sparkTimer > 0) {
            spawnSparks(sparkMask);
        }
        if (tick == 1 && boostTimer > 0) {
            spawnPuffs(false);
        }
        if ((heldKeys & 2) == 0 && !autoDrive) {
            if (slideDir == 0) {
                // Acceleration per frame is dt << 8 times 4 below velocity 50 or during boost,
                // times 2 otherwise, and halved while a steer key is held; dt 20 gives 20480 or
                // 10240.
                int step = dt << 8;
                int accel;
                if ((speed * gripFactor >> 8) < 50) {
                    accel = step << 2;
                } else if (boostTimer > 0) {
                    accel = step << 2;
                } else {
                    accel = step << 1;
                }
                if ((heldKeys & 4) != 0 || (heldKeys & 8) != 0) {
                    accel >>= 1;
                }
                throttle += accel;
                if (throttle > maxThrottle) {
                    throttle = maxThrottle;
                }
            }
        } else {
            // Braking removes 50 speed units per second of gripFactor scale. The integer division
            // comes first, so a gripFactor above maxThrottle gives zero braking.
            int brake = maxThrottle / gripFactor * 50 * dt / 1000;
            if (tick == 1 && speed > 128) {
                spawnPuffs(false);
            }
            throttle -= brake;
            if (throttle < 0) {
                throttle = 0;
            }
        }
        // Normalises throttle to a 0..256 scale; boost then adds a fifth, so 200 becomes 240.
        speed = throttle / (maxThrottle >> 8);
        if (boostTimer > 0) {
            speed += speed / 5;
        }
        int velocity = speed * gripFactor >> 8;
        // Dropping below velocity 100 clears every live kind-5 particle, while boosting at 100 or
        // above emits 64 on the first such frame and (velocity - 100) / 4 + 1 after, e.g. 11 at
        // velocity 140.
        if (lastSpeed >= 100 && velocity < 100) {
            for (int n = 0; n < particleCount; n++) {
                int slot = particleOrder[n] & 0xff;
                if (particleTypes[slot] == 5) {
                    particleTypes[slot] = 0;
                }
            }
        } else if (velocity >= 100 && boostTimer > 0) {
            int sparks = 64;
            if (lastSpeed >= 100) {
                sparks = (velocity - 100 >> 2) + 1;
            }
            for (int n = 0; n < sparks; n++) {
                spawnParticle((byte) 5, nextRandom() % 2047, -(nextRandom() & 0x7ff), nextRandom() % 2806 + 2806, -1000, 0);
            }
        }
        lastSpeed = velocity;
        int steerDelta = 0;
        if (!autoDrive) {
            int input = 0;
            if (slideDir == 0) {
                if ((heldKeys & 4) != 0) {
                    if ((wallContact & leftEdgeFlag) == 0) {
                        input = -dt;
                    }
                } else if ((heldKeys & 8) != 0 && (wallContact & rightEdgeFlag) == 0) {
                    input = dt;
                }
                if (input == 0) {
                    // steering returns to the centre when no key is held
                    if (steer > 0) {
                        steer -= dt << 1;
                        if (steer < 0) {
                            steer = 0;
                        }
                    } else if (steer < 0) {
                        steer += dt << 1;
                        if (steer > 0) {
                            steer = 0;
                        }
                    }
                } else {
                    steer += input;
                    if (steer < -maxSteer) {
                        steer = -maxSteer;
                    }
                    if (steer > maxSteer) {
                        steer = maxSteer;
                    }
                }
            }
            // Lateral movement from steering scales with lock and speed: full lock, dt 20 and
            // speed 256 give 64 * 20 = 1280, that is 5 pixels.
            steerDelta = steer * 64 * dt / maxSteer * speed >> 8;
        }
        // The negated curve of the current segment, in whole units, pushes the car outward; bends
        // within ±6 give no drift.
        int slope = -curves[cameraPos >> 8 & 0x1ff] >> 8;
        int drift = 0;
        if (slope < -6 && slideDir != 4 || slope > 6 && slideDir != 3) {
            drift = dt * slope * velocity * corneringForce >> 5 >> 5;
        }
        // In slide states 4 and 3 a bend of the matching sign blocks all lateral movement for the
        // frame, steering included, not only drift.
        if ((slope >= -6 || slideDir != 4) && (slope <= 6 || slideDir != 3)) {
            playerX += steerDelta + drift;
        }
        scrollOffset = playerX;
        // Shake never falls below four times velocity, so the random offset in scrollOffset grows
        // with speed and only decays once the car slows.
        int shakeLimit = velocity << 2;
        if (shake < shakeLimit) {
            shake = shakeLimit;
        }
        if (shake > 0) {
            scrollOffset += nextRandom() % shake;
            shake -= dt;
        }
        // Forward distance this frame: dt 20 at velocity 200 gives 64000 >> 8 = 250, just under
        // one row of 256.
        int advance = dt * velocity * 16 >> 8;
        if (velocity < 100) {
            sliding = false;
            slideDir = 0;
            setComboState((byte) 0);
        }
        if (tick == 1 && slideDir != 0) {
            spawnPuffs(true);
        }
        updateParticles(dt, dt * velocity * 16 >> 8);
        // wasBehind records each racer's gap sign before the cars move, so a sign change after
        // updateCars marks an overtake in either direction.
        int ahead = rowTrackPos[0] - cameraPos;
        for (int racer = 0; racer < carCount; racer++) {
            wasBehind[racer] = carDepths[racer] < 0;
        }
        if (ahead > 0) {
            int chunk;
            // Racer movement is stepped in slices of at most 15 ms, e.g. dt 40 runs as 15, 15 and
            // 10, keeping each step small on slow frames.
            for (int remaining = dt; remaining > 0; remaining -= chunk) {
                chunk = 15;
                if (remaining < 15) {
                    chunk = remaining;
                }
                updateCars(chunk, chunk * velocity * 16 >> 8);
            }
            sortByDepth(0, 16);
        }
        if (animationFrame <= 0) {
            for (int racer = 0; racer < carCount; racer++) {
                // A crossing shows a message with chance 17 in 64 and only while no other message
                // runs; racer types 4 and 5 use voice slots 1 and 2, all others slot 0.
                if ((!wasBehind[racer] && carDepths[racer] < 0 || wasBehind[racer] && carDepths[racer] >= 0) && (nextRandom() & 0x3f) <= 16) {
                    animationFrame = 2000;
                    enqueue(wasBehind[racer] ? overtakeLines[(nextRandom() & 0xff) % overtakeLines.length] : overtakenLines[(nextRandom() & 0xff) % overtakenLines.length],
                            trackRivals[currentTrack][slotState[racer] != 4 && slotState[racer] != 5 ? 0 : slotState[racer] - 3]);
                    showNextMessage();
                    break;
                }
            }
        }
        cameraPos += advance;
        // The car spans center ± carWidth / 32 pixels; both edges are tested against the segment
        // under the new position.
        int carWidth = hitWidths[playerPose];
        int center;
        int right = (center = playerX >> 8) + (carWidth >> 5);
        int left = center - (carWidth >> 5);
        // collidesAt only ever sets hitLeft and hitRight, so they and wallContact must be cleared
        // before the two tests.
        wallContact = 0;
        hitLeft = false;
        hitRight = false;
        if (collidesAt(left, cameraPos >> 8)) {
            wallContact |= leftEdgeFlag;
        }
        if (collidesAt(right, cameraPos >> 8)) {
            wallContact |= rightEdgeFlag;
        }
        int segment = cameraPos >> 8 & 0x1ff;
        int segFlags = flags[segment];
        int halfWidth = carWidth >> 5;
        // A hard hit snaps the car back inside the road edge, at ±128 on narrowed segments and
        // ±256 otherwise, less half the car width.
        if ((segFlags & 0x400000) != 0) {
            if (hitLeft) {
                playerX = -128 + halfWidth << 8;
            } else if (hitRight) {
                playerX = 128 - halfWidth << 8;
            }
        } else if (hitLeft) {
            playerX = -256 + halfWidth << 8;
        } else if (hitRight) {
            playerX = 256 - halfWidth << 8;
        }
        hitTargets();
        if (left < -320) {
            wallContact |= leftEdgeFlag;
        } else if (right > 320) {
            wallContact |= rightEdgeFlag;
        }
        // The worse grip of the two edges caps throttle; grip 128 halves the cap, and any excess
        // is bled at dt << 9 per frame rather than cut at once.
        int grip = surfaceGrip(segFlags, left);
        int gripRight;
        if ((gripRight = surfaceGrip(segFlags, right)) < grip) {
            grip = gripRight;
        }
        int throttleCap = maxThrottle * grip >> 8;
        if (throttle > throttleCap) {
            throttle -= dt << 9;
        }
        // Minimum rebound is 3/8 of full lock: with maxSteer 800 it is 300.
        int rebound = maxSteer * 3 >> 3;
        // Contact on both sides pushes towards the centre by dt << 5 and fixes steering that way;
        // one side pushes by dt << 4.
        if (wallContact == (leftEdgeFlag | rightEdgeFlag)) {
            playBump(true);
            if (playerX < 0) {
                steer = rebound;
                playerX += dt << 5;
            } else {
                steer = -rebound;
                playerX -= dt << 5;
            }
        } else if (wallContact != 0) {
            playBump(false);
            if (wallContact == leftEdgeFlag) {
                playerX += dt << 4;
            } else {
                playerX -= dt << 4;
            }
            if ((wallContact & leftEdgeFlag) != 0 && steer < 0 || (wallContact & rightEdgeFlag) != 0 && steer > 0) {
                // bounce the steering away from the wall
                int bounced;
                // Steering into the wall is reversed at two thirds strength but never less than
                // rebound: steer -300 with rebound 300 gives 200, raised to 300.
                if ((bounced = -(steer << 1) / 3) < 0 && bounced > -rebound) {
                    steer = -rebound;
                } else if (bounced > 0 && bounced < rebound) {
                    steer = rebound;
                } else {
                    steer = bounced;
                }
            }
        }
        advanceTrackPiece(cameraPos >> 8);
        // A negative finishSegment turns this finish check off; otherwise passing its row ends player
        // control and records a best time.
        if (finishSegment >= 0 && cameraPos >> 8 > finishSegment) {
            autoDrive = true;
            if (bestTimes[currentTrack] == 0 || bestTimes[currentTrack] > raceTime) {
                bestTimes[currentTrack] = raceTime;
            }
        }
        int previousHud = readyPowerUps;
        readyPowerUps = 0;
        // HUD bit 1 needs chargesLeft above zero, an expired useCooldown, and either no target racer or
        // an expired warning with the target gap at 11224 or more, or at zero or below.
        if (chargesLeft > 0 && useCooldown <= 0 && (rivalSlot == -1 || blockerTimer <= 0 && (carDepths[rivalSlot] >= 11224 || carDepths[rivalSlot] <= 0))) {
            readyPowerUps |= 1;
            if (gameMode != 1) {
                if (currentTrack >= 4) {
                    readyPowerUps |= 2;
                }
                if (currentTrack >= 8) {
                    readyPowerUps |= 4;
                }
            }
        }
        // hudDirty is only raised, never cleared here, so the painter must reset it.
        if (previousHud != readyPowerUps) {
            hudDirty = 1;
        }
        int row = lastTrackPos >> 8;
        int currentRow = cameraPos >> 8;
        // Every whole row crossed this frame shifts the hills by its curve / 16 and the clouds by
        // half that, so scenery slides against bends.
        for (; row != currentRow; row++) {
            int bend = curves[row & 0x1ff] >> 4;
            hillOffset -= bend;
            cloudOffset -= bend >> 1;
        }
        int wrap = backgroundWidth << 8;
        // Hills stay strictly inside ±backgroundWidth << 8; clouds are only kept non-negative here.
        while (hillOffset <= -wrap) {
            hillOffset += wrap;
        }
        while (hillOffset >= wrap) {
            hillOffset -= wrap;
        }
        while (cloudOffset < 0) {
            cloudOffset += 90112;
        }
        lastTrackPos = cameraPos;
        updateScore(dt);
    }

    /**
     * Wall-contact feedback, called by updatePhysics every frame while the car touches a wall: a
     * short vibration, longer when both walls are touched. Race state is left to the caller.
     */
    private static void playBump(boolean hard) {
        Display.getDisplay(GameLoop.midlet).vibrate(hard ? 80 : 40);
    }

    /**
     * Projects the 124 screen rows. Index 123 holds cameraPos and the nearest, widest row, at y
     * 415; each lower index lies further away and higher.
     */
    private static final void buildSegments() {
        int rowZ = cameraPos;
        int scanZ = cameraPos;
        int zStep = 0;
        int bendSpeed = 0;
        int bendOffset = 0;
        int totalBend = 0;
        int width = nearWidth;
        int horizon = 106240;
        // rows are filled from the far end towards the screen bottom
        for (int n = 0; n < 124; n++) {
            int index = 124 - n - 1;
            int bend = 0;
            short height = segmentHeights[scanZ >> 8 & 0x1ff];
            // Walks scanZ one row at a time up to rowZ, summing the curve of every row passed and
            // keeping the last height for the vertical step.
            for (; rowZ > scanZ; scanZ += 256) {
                int seg = scanZ >> 8 & 0x1ff;
                bend += curves[seg];
                height = segmentHeights[seg];
            }
            rowTrackPos[index] = rowZ;
            horizon -= height;
            baseY[index] = (short) (horizon >> 8);
            totalBend += bend;
            // bendSpeed and bendOffset integrate the sineTable lookup twice, so sideways shift
            // builds up with distance and a bend bows the road.
            bendSpeed += sineTable[bend >> 8 & 0xff];
            int shift = (bendOffset += bendSpeed) >> 8;
            // Sway follows the car's lateral offset, weighted by 256 - width/8, so rows of
            // different width shift by different amounts.
            int sway = (256 - (width >> 3)) * (scrollOffset >> 8) >> 8;
            // Without sway or shift the road is centred on x 176: width 1024 gives 48 to 304.
            roadLeft[index] = 176 - (width >> 3) + sway + shift;
            roadRight[index] = roadLeft[index] + (width >> 2);
            roadWidths[index] = width;
            rowWidths[index] = width;
            rowCurve[index] = (short) (totalBend >> 12);
            if ((flags[rowZ >> 8 & 0x1ff] & 0x400000) != 0) {
                roadLeft[index] += width >> 4;
                roadRight[index] -= width >> 4;
                roadWidths[index] = width >> 1;
            }
            // The z step grows by zAccel per row, so spacing between rows widens with distance;
            // the first step is zero, so rows 123 and 122 share the same z.
            rowZ += zStep >> 2;
            zStep += zAccel;
            width -= widthStep;
        }
        // Shades depend only on the row's distance ahead, worked out from the first projection and
        // reused afterwards.
        if (!shadesReady) {
            for (int n = 0; n < 124; n++) {
                rowShade[n] = (byte) speedLevel(rowTrackPos[n] - cameraPos);
            }
            shadesReady = true;
        }
    }

    /**
     * Reports whether x lies past the usable lanes of the given row. Lane is x / 128 + 2, so x
     * from -256 to 255 gives lanes 0 to 3, and x -300 gives lane -1.
     */
    private static final boolean collidesAt(int x, int row) {
        int segFlags = flags[row & 0x1ff];
        int lane = (x >> 7) + 2;
        int minLane = 0;
        int maxLane = 3;
        // Segments with 0x400000 allow only lanes 1 and 2, that is x from -128 to 127.
        if ((segFlags & 0x400000) != 0) {
            minLane++;
            maxLane--;
        }
        if (lane < minLane) {
            // These bits set hitLeft or hitRight, which make updatePhysics snap the car back; the
            // remaining masks only report contact. The left and right masks pair up bit for bit.
            if ((segFlags & 0x4000002) != 0) {
                hitLeft = true;
                return true;
            }
            if (gameMode == 1 && (segFlags & 0x14) != 0) {
                hitLeft = true;
                return true;
            }
            if ((segFlags & 0x1020550) != 0) {
                return true;
            }
        }
        if (lane > maxLane) {
            if ((segFlags & 0x4000002) != 0) {
                hitRight = true;
                return true;
            }
            if (gameMode == 1 && (segFlags & 0x28) != 0) {
                hitRight = true;
                return true;
            }
            if ((segFlags & 0x2020aa0) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Grip on a 0..256 scale: 256 on the road, 192 in the edge band from 192 to 256 pixels out
     * when flag 4 or 8 marks that side, 128 beyond ±256.
     */
    private static final int surfaceGrip(int flags, int x) {
        if (x > -256 && x < 256) {
            if ((flags & 4) != 0 && x > -256 && x < -192) {
                return 192;
            }
            if ((flags & 8) != 0 && x < 256 && x > 192) {
                return 192;
            }
            return 256;
        }
        return 128;
    }

    /**
     * Draws exactly digits glyphs, with leading zeros, at a fixed pitch taken from the width of
     * the first frame. The highest digit uses digitDivisors[digits - 1] and the last uses
     * digitDivisors[0].
     */
    private static void drawNumber(int x, int y, int value, int digits, short[] digitFrames, Graphics graphics) {
        int step = Sprites.spriteInfo(digitFrames[0], 0);
        digits--;
        for (; digits >= 0; digits--) {
            int divisor = digitDivisors[digits];
            // Takes the quotient as the glyph index and keeps the remainder for the next place.
            int digit = value / divisor;
            value -= digit * divisor;
            Sprites.drawSprite(x, y, digitFrames[digit], graphics);
            x += step;
        }
    }

    /**
     * Paints whichever view matches state; an unknown state clears the full 352 by 416 screen to
     * black.
     */
    public final void paint(Graphics graphics) {
        switch (state) {
            case 1:
                paintWorld(graphics);
                break;
            case 2:
                paintUpgrades(graphics);
                break;
            case 3:
                paintCarSelect(graphics);
                break;
            case 4:
                paintPagedList(graphics);
                break;
            case 5:
                paintList(graphics);
                break;
            case 6:
                paintEmpty(graphics);
                break;
            case 7:
                paintBanner(graphics);
                break;
            case 8:
                paintTrackMap(graphics);
                break;
            default:
                graphics.setClip(0, 0, 352, 416);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 352, 416);
                break;
        }
        // During the race the overlay appears only while a message timer runs; in other views it
        // appears when popupMode is set, except in state 0.
        if (state != 1 && state != 0 && popupMode != 0 || state == 1 && animationFrame > 0) {
            drawMenu(1, graphics);
        }
    }

    /*
     * Renders one frame of a scrolling road scene from static per-row tables: a tiled backdrop above
     * the horizon, then up to 124 projected road rows, each with its ground band, markings and
     * roadside objects, and finally the HUD, a turn arrow, the start countdown and the score.
     * paintWorld is the single entry point; it clears the link-state arrays (postTops, crossbarEnds,
     * prevLadderCorners) once per frame and then carries them from row to row, so posts, crossbars and ladder
     * pieces can be joined by lines to the ones drawn before. The row tables must hold at least 124
     * entries. flags, loopFlags, effectTypes, effectOffsets and detailBits are indexed by a 9-bit track
     * number taken from rowTrackPos. Colors pass through shadeColor so rows dim with their index.
     */

    // Draws the background strip, then the road rows from near to far with their roadside objects.
    private static final void paintWorld(final Graphics g) {
        // Full-screen clip of 352 by 416 pixels; every later width and bottom edge assumes this
        // size.
        g.setClip(0, 0, 352, 416);
        resetParticleCursor();
        resetDrawIndex();
        drawStars(g);
        g.setColor(0);
        // The black fill starts at the higher of the horizon and the first row, so nothing from
        // the previous frame remains below the backdrop.
        int clipBottom = GameScreen.horizonY;
        if (GameScreen.baseY[0] < clipBottom) {
            clipBottom = GameScreen.baseY[0];
        }
        g.fillRect(0, clipBottom, 352, 416 - clipBottom);
        // When the first row's depth is not ahead of the camera the method returns here, so no
        // road, HUD, arrow, countdown or score is drawn this frame.
        if (GameScreen.rowTrackPos[0] - GameScreen.cameraPos <= 0) {
            return;
        }
        boolean darkenFirstRow;
        // Starts true when the first segment's track has bit 0x4000000, or has bit 2 outside
        // levels 4 to 7; it is cleared after the first row that is drawn, so it only affects that
        // row.
        darkenFirstRow = (GameScreen.flags[GameScreen.rowTrackPos[0] >> 8 & 0x1FF] & 67108864) != 0 || (GameScreen.flags[GameScreen.rowTrackPos[0] >> 8 & 0x1FF] & 2) != 0 && (GameScreen.currentTrack < 4 || GameScreen.currentTrack >= 8);
        // The backdrop tiles are clipped so they cannot spill below the black fill.
        g.setClip(0, 0, 352, clipBottom);
        // The tile run starts left of center by half the tile count and moves with hillOffset in
        // 8.8 fixed point; backgroundWidth is the tile pitch and must be nonzero. With a pitch of 64:
        // 352/64 = 5, (5+3)>>1 = 4, so the run starts at 176 - 256 = -80 plus the shift, and 9
        // tiles reach 496, past the right edge.
        int bgX = 176 + (GameScreen.hillOffset >> 8) - GameScreen.backgroundWidth * (352 / GameScreen.backgroundWidth + 2 + 1 >> 1);
        for (int tile = 0; tile < 352 / GameScreen.backgroundWidth + 2 + 2; ++tile) {
            Sprites.drawSprite(bgX, GameScreen.horizonY, GameScreen.backgroundFrames[GameScreen.backgroundFrame], g);
            bgX += GameScreen.backgroundWidth;
        }
        g.setClip(0, 0, 352, 416);
        // Seeds the depth range handed to drawCars and drawParticles for the first row; the
        // same constant is the base of the look-ahead after the loop.
        int prevDepth = 11224;
        int prevTrack = -1;
        int ladderOpen = 0;
        int lastRowY = -1;
        // These negative y values and -1000 are the sentinels that stop the first post, crossbar
        // or ladder piece of this frame from being linked to one left over from the previous
        // frame.
        GameScreen.postTops[1] = -1;
        GameScreen.postTops[3] = -1;
        GameScreen.crossbarEnds[1] = -1;
        GameScreen.crossbarEnds[3] = -1;
        GameScreen.crossbarEnds[5] = -1;
        GameScreen.crossbarEnds[7] = -1;
        GameScreen.prevLadderCorners[1] = -1000;
        GameScreen.prevLadderCorners[3] = -1000;
        GameScreen.prevLadderCorners[5] = -1000;
        GameScreen.prevLadderCorners[7] = -1000;
        // Rows whose left edge is not left of their right edge draw nothing, but prevTrack and
        // prevDepth still advance, so the next drawn row's depth span starts at the skipped row.
        for (int seg = 0; seg < 124; ++seg) {
            // The horizontal scroll is held in 8.8 fixed point, so only its whole-pixel part moves
            // the row.
            final int left = GameScreen.roadLeft[seg] - (GameScreen.scrollOffset >> 8);
            final int right = GameScreen.roadRight[seg] - (GameScreen.scrollOffset >> 8);
            final int depth = GameScreen.rowTrackPos[seg] - GameScreen.cameraPos;
            final int track = GameScreen.rowTrackPos[seg] >> 8 & 0x1FF;
            if (left < right) {
                final int width = GameScreen.rowWidths[seg];
                final short rowY = GameScreen.baseY[seg];
                final byte frame = GameScreen.rowShade[seg];
                // The center sits roadWidths>>3 right of the left edge while the road fill is
                // roadWidths>>2 wide, so the fill spans twice that distance, centered on it. With
                // roadWidths 800 the center is left+100 and the fill is 200 pixels wide.
                final int center = left + (GameScreen.roadWidths[seg] >> 3);
                int shade;
                // Brightness grows with the row index: row 0 gives 16, row 20 gives 26, and from
                // row 96 on it stays at 64, the full-strength level of shadeColor.
                if ((shade = seg + 32 >> 1) > 64) {
                    shade = 64;
                }
                final int segFlags = GameScreen.flags[track];
                // Precomputed fractions of the row width, each at least 1.
                for (int shift = 0; shift < 10; ++shift) {
                    GameScreen.metrics[shift] = width >> shift;
                    if (GameScreen.metrics[shift] < 1) {
                        GameScreen.metrics[shift] = 1;
                    }
                }
                // Ground band, markings and edge strips are drawn only when this row lies lower on
                // screen than every row filled so far, so a row that projects onto or above an
                // earlier one is not repainted; its objects below are still drawn.
                if (lastRowY < rowY) {
                    lastRowY = rowY;
                    // Bit 1 draws a full-width band first; the narrower road fill then overwrites
                    // part of it.
                    if ((segFlags & 1) != 0) {
                        if ((GameScreen.loopFlags[track] & 1) != 0) {
                            g.setColor(shadeColor(shade, 1579032));
                        }
                        else {
                            g.setColor(shadeColor(shade, 2631720));
                        }
                        g.fillRect(0, rowY, 352, 1);
                    }
                    // Ground color priority: bits 64 or 128 use shadowColors, then bit 2 uses the
                    // table for the current level group (below 4, below 8, or higher), then a
                    // two-tone pair alternating every two tracks, with another pair when gameMode
                    // is 1. Tables are indexed by the low four bits of the track.
                    if ((segFlags & 64) != 0 || (segFlags & 128) != 0) {
                        g.setColor(shadeColor(shade, GameScreen.shadowColors[track & 0xF]));
                    }
                    else if ((segFlags & 2) != 0) {
                        int[] array;
                        if (GameScreen.currentTrack < 4) {
                            array = GameScreen.colorsStage1;
                        }
                        else if (GameScreen.currentTrack < 8) {
                            array = GameScreen.colorsStage2;
                        }
                        else {
                            array = GameScreen.colorsStage3;
                        }
                        g.setColor(shadeColor(shade, array[track & 0xF]));
                    }
                    else if (GameScreen.gameMode != 1) {
                        if ((track & 0x3) < 2) {
                            g.setColor(shadeColor(shade, 3158064));
                        }
                        else {
                            g.setColor(shadeColor(shade, 2631720));
                        }
                    }
                    else if ((track & 0x3) < 2) {
                        g.setColor(shadeColor(shade, 3158016));
                    }
                    else {
                        g.setColor(shadeColor(shade, 2631680));
                    }
                    g.fillRect(left, rowY, GameScreen.roadWidths[seg] >> 2, 1);
                    // Bit 0x800000 draws a white line across the road and above it two rows of ten
                    // cells; the first row is white on even cells and the second on odd ones,
                    // giving a checker.
                    if ((segFlags & 8388608) != 0) {
                        g.setColor(shadeColor(shade, 16777215));
                        g.fillRect(left, rowY, right - left, 1);
                        // Two rows of alternating checker cells.
                        int stripeY = rowY - GameScreen.metrics[4] << 8;
                        for (int pass = 0; pass < 2; ++pass) {
                            int stripeX = left << 8;
                            for (int cell = 0; cell < 10; ++cell) {
                                if ((pass != 0 || (cell & 0x1) != 0x0) && (pass != 1 || (cell & 0x1) != 0x1)) {
                                    g.setColor(0);
                                }
                                else {
                                    g.setColor(shadeColor(shade, 16777215));
                                }
                                g.fillRect(stripeX >> 8, stripeY >> 8, (right - left) / 10, GameScreen.metrics[6] / 2);
                                stripeX += (right - left << 8) / 10;
                            }
                            // The second cell row starts width*2/256 pixels lower.
                            stripeY += width << 1;
                        }
                    }
                    // The center mark is skipped when bit 0x1000 is set or gameMode is 1; it is
                    // width>>8 wide, at least 1, and starts half that left of center, so width 768
                    // gives a 3 pixel mark from center-1.
                    if ((segFlags & 4096) == 0 && GameScreen.gameMode != 1) {
                        g.setColor(shadeColor(shade, 16777215));
                        int markWidth;
                        if ((markWidth = width >> 8) <= 0) {
                            markWidth = 1;
                        }
                        g.fillRect(center - (width >> 9), rowY, markWidth, 1);
                    }
                    // Edge strips width>>5 wide, on the left for bit 4 and on the right for bit 8.
                    if (GameScreen.gameMode != 1) {
                        if ((segFlags & 4) != 0) {
                            g.setColor(shadeColor(shade, 5263440));
                            g.fillRect(left, rowY, width >> 5, 1);
                        }
                        if ((segFlags & 8) != 0) {
                            g.setColor(shadeColor(shade, 5263440));
                            g.fillRect(right - (width >> 5), rowY, width >> 5, 1);
                        }
                    }
                }
                // In gameMode 1, bits 4 and 8 instead fill from this row's edge to the next row's
                // edge and down to the bottom of the screen; the seg+1 check keeps the lookup
                // inside the 124 rows.
                if (GameScreen.gameMode == 1) {
                    if (left > 0 && (segFlags & 4) != 0 && seg + 1 < 124) {
                        final int nextEdge = GameScreen.roadLeft[seg + 1] - (GameScreen.scrollOffset >> 8);
                        if (left < nextEdge) {
                            g.setColor(shadeColor(shade, 4206592));
                            g.fillRect(left, rowY, nextEdge - left, 416 - rowY);
                        }
                    }
                    if (right < 352 && (segFlags & 0x8) != 0 && seg + 1 < 124) {
                        final int nextEdge = GameScreen.roadRight[seg + 1] - (GameScreen.scrollOffset >> 8);
                        if (right > nextEdge) {
                            g.setColor(shadeColor(shade, 4206592));
                            g.fillRect(nextEdge, rowY, right - nextEdge, 416 - rowY);
                        }
                    }
                }
                byte effect;
                // Roadside effects are drawn once per run of rows sharing a track, and an effect
                // type of -1 means none. Their x is offset from center by width*effectOffsets/2048.
                if (track != prevTrack && (effect = GameScreen.effectTypes[track]) != -1) {
                    final int effectX = center + (width * GameScreen.effectOffsets[track] >> 11);
                    // Types without an animation are drawn as plain rectangles; types with one
                    // pick the sprite by the row's frame, and a negative entry skips the draw.
                    if (GameScreen.effectSprites[effect] == null) {
                        switch (effect) {
                            case 0: {
                                g.setColor(0);
                                g.fillRect(effectX - GameScreen.metrics[7], rowY, GameScreen.metrics[6], 1);
                                break;
                            }
                            case 1: {
                                g.setColor(16723984);
                                g.fillRect(effectX - GameScreen.metrics[7], rowY - GameScreen.metrics[6], GameScreen.metrics[7], GameScreen.metrics[6]);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    else {
                        final short effectSprite;
                        if ((effectSprite = GameScreen.effectSprites[effect][frame]) >= 0) {
                            Sprites.drawSprite(effectX, rowY, effectSprite, g);
                        }
                    }
                }
                // Left-side objects are drawn only while the left edge is on screen; the block
                // below mirrors this for right < 352.
                if (left > 0) {
                    if ((segFlags & 536870912) != 0 && (track & 0xF) == 0x9 && prevTrack != track) {
                        drawBar(left - GameScreen.metrics[4], rowY - GameScreen.metrics[4], GameScreen.metrics[1], GameScreen.metrics[4] / 3, shade, frame, g);
                    }
                    if ((segFlags & 262144) != 0 && (track & 0x7) == 0x5 && prevTrack != track) {
                        // The low two bits of detailBits pick the tile group, clamped to 2, so values
                        // 0 to 3 give 0,1,2,2 here, while the right side uses 3 minus them and
                        // gets 2,2,1,0. Each group holds seven tiles indexed by frame.
                        int signalIndex = GameScreen.detailBits[track] & 0x3;
                        if (signalIndex > 2) {
                            signalIndex = 2;
                        }
                        Sprites.drawSprite(left - GameScreen.metrics[5], rowY, GameScreen.signSprites[signalIndex * 7 + frame], g);
                    }
                    // gameMode 1 draws a strip and, on every fourth track, a digit tile; other
                    // modes draw tile rows for bits 0x8000000 and 16. The last argument of
                    // fillSideBlock and the seventh of drawTileRow give the side, 0 left and 1 right.
                    if (GameScreen.gameMode == 1) {
                        if ((segFlags & 16) != 0) {
                            g.setColor(GameScreen.sideBlockColors[frame]);
                            fillSideBlock(g, seg, 1, 2, 4, 6, 16, 0);
                            if ((track & 0x3) == 0x0 && prevTrack != track) {
                                Sprites.drawSprite(left - (width >> 6) - (width >> 6 + (GameScreen.detailBits[track] & 0x3)), rowY, GameScreen.leftPostSprites[frame], g);
                            }
                        }
                    }
                    else {
                        if ((segFlags & 134217728) != 0) {
                            g.setColor(0);
                            drawTileRow(g, seg, track, frame, 3, 134217728, 0, 6);
                        }
                        if ((segFlags & 16) != 0) {
                            g.setColor(0);
                            drawTileRow(g, seg, track, frame, 5, 16, 0, 0);
                        }
                    }
                    if ((segFlags & 2) != 0) {
                        // drawColumn takes 0 for left, 1 for right and 2 for center, each gated by
                        // bit 2.
                        drawColumn(0, seg, track, left, right, segFlags, shade, darkenFirstRow, g, 2);
                    }
                    if ((segFlags & 67108864) != 0) {
                        g.setColor(shadeColor(shade, 5263440));
                        fillSideBlock(g, seg, 3, 5, 6, 16, 67108864, 0);
                    }
                }
                if (right < 352) {
                    if ((segFlags & 1073741824) != 0 && (track & 0xF) == 0x9 && prevTrack != track) {
                        drawBar(right + GameScreen.metrics[4], rowY - GameScreen.metrics[4], GameScreen.metrics[1], GameScreen.metrics[4] / 3, shade, frame, g);
                    }
                    if ((segFlags & 524288) != 0 && (track & 0x7) == 0x5 && prevTrack != track) {
                        int signalIndex = 3 - (GameScreen.detailBits[track] & 0x3);
                        if (signalIndex > 2) {
                            signalIndex = 2;
                        }
                        Sprites.drawSprite(right + GameScreen.metrics[5], rowY, GameScreen.signSprites[signalIndex * 7 + frame], g);
                    }
                    if (GameScreen.gameMode == 1) {
                        if ((segFlags & 32) != 0) {
                            g.setColor(GameScreen.sideBlockColors[frame]);
                            fillSideBlock(g, seg, 1, 2, 4, 6, 32, 1);
                            if ((track & 0x3) == 0x0 && prevTrack != track) {
                                Sprites.drawSprite(right + (width >> 6) + (width >> 6 + (GameScreen.detailBits[track] & 0x3)), rowY, GameScreen.rightPostSprites[frame], g);
                            }
                        }
                    }
                    else {
                        if ((segFlags & 268435456) != 0) {
                            g.setColor(0);
                            drawTileRow(g, seg, track, frame, 3, 268435456, 1, 9);
                        }
                        if ((segFlags & 32) != 0) {
                            g.setColor(0);
                            drawTileRow(g, seg, track, frame, 5, 32, 1, 3);
                        }
                    }
                    if ((segFlags & 2) != 0) {
                        drawColumn(1, seg, track, left, right, segFlags, shade, darkenFirstRow, g, 2);
                    }
                    if ((segFlags & 67108864) != 0) {
                        g.setColor(shadeColor(shade, 5263440));
                        fillSideBlock(g, seg, 3, 5, 6, 16, 67108864, 1);
                    }
                }
                // The center column is drawn even when both edges are off screen.
                if ((segFlags & 2) != 0) {
                    drawColumn(2, seg, track, left, right, segFlags, shade, darkenFirstRow, g, 2);
                }
                // Badges and slot panels come once per track run; badges only on tracks whose low
                // four bits are zero.
                if ((segFlags & 128) != 0 && (track & 0xF) == 0x0 && prevTrack != track) {
                    drawBadge(left, right, 128, shade, rowY, g);
                }
                if ((segFlags & 64) != 0 && (track & 0xF) == 0x0 && prevTrack != track) {
                    drawBadge(left, right, 64, shade, rowY, g);
                }
                if ((segFlags & 512) != 0 && prevTrack != track) {
                    drawSlotPanel(left, right, 512, shade, rowY, frame, g);
                }
                if ((segFlags & 256) != 0 && prevTrack != track) {
                    drawSlotPanel(left, right, 256, shade, rowY, frame, g);
                }
                // The track number modulo 50 picks the ladder piece, and only multiples of 5 draw
                // one. Step 0 opens a ladder with two side strips; steps 1 to 9 draw a rung pair
                // whose height is rungHeights[step-1] * metrics[2] / 256. For track 115: 115 % 50
                // = 15, 15 % 5 = 0, step 3, so rungHeights[2] is used.
                if ((segFlags & 131072) != 0) {
                    boolean connect = false;
                    int step;
                    if ((step = (GameScreen.rowTrackPos[seg] >> 8) % 50) % 5 == 0) {
                        step /= 5;
                        g.setColor(shadeColor(shade, 8392736));
                        if (step == 0) {
                            ladderOpen = 1;
                            fillSideBlock(g, seg, 1, 2, 7, 16, 131072, 0);
                            fillSideBlock(g, seg, 1, 2, 7, 16, 131072, 1);
                        }
                        else if (prevTrack != track) {
                            final int rungWidth = GameScreen.metrics[8];
                            final int rungHeight = GameScreen.rungHeights[step - 1] * GameScreen.metrics[2] >> 8;
                            g.fillRect(left - rungWidth, rowY - rungHeight, rungWidth, rungHeight);
                            g.fillRect(right, rowY - rungHeight, rungWidth, rungHeight);
                            GameScreen.ladderCorners[0] = left - (rungWidth >> 1);
                            GameScreen.ladderCorners[1] = rowY - rungHeight + rungWidth;
                            GameScreen.ladderCorners[2] = right + (rungWidth >> 1);
                            GameScreen.ladderCorners[3] = rowY - GameScreen.metrics[8];
                            connect = true;
                        }
                    }
                    else if (ladderOpen == 1) {
                        final int railWidth = GameScreen.metrics[7];
                        final int railHeight = GameScreen.metrics[2];
                        g.setColor(shadeColor(shade, 8392736));
                        ladderOpen = 0;
                        fillSideBlock(g, seg, 1, 2, 7, 16, 0, 0);
                        fillSideBlock(g, seg, 1, 2, 7, 16, 0, 1);
                        final int barHeight = GameScreen.metrics[5];
                        final int barY = rowY - railHeight;
                        g.fillRect(left - railWidth, barY, (railWidth << 1) + (GameScreen.roadWidths[seg] >> 2), barHeight);
                        final int nextBarY = barY + (barHeight << 1);
                        g.fillRect(left - railWidth, nextBarY, (railWidth << 1) + (GameScreen.roadWidths[seg] >> 2), barHeight);
                        g.fillRect(left - railWidth, nextBarY + (barHeight << 1), (railWidth << 1) + (GameScreen.roadWidths[seg] >> 2), barHeight);
                        GameScreen.ladderCorners[0] = left - (railWidth >> 1);
                        GameScreen.ladderCorners[1] = rowY - railHeight + railWidth;
                        GameScreen.ladderCorners[2] = right + (railWidth >> 1);
                        GameScreen.ladderCorners[3] = rowY - railWidth;
                        connect = true;
                    }
                    // Joins this structure's corners to the previous one's.
                    if (connect) {
                        // Only a piece already drawn this frame leaves prevLadderCorners[1] above the -1000
                        // sentinel; the first piece just stores its corners.
                        if (GameScreen.prevLadderCorners[1] > -1000) {
                            g.drawLine(GameScreen.ladderCorners[0], GameScreen.ladderCorners[1], GameScreen.prevLadderCorners[0], GameScreen.prevLadderCorners[1]);
                            g.drawLine(GameScreen.ladderCorners[2], GameScreen.ladderCorners[1], GameScreen.prevLadderCorners[2], GameScreen.prevLadderCorners[1]);
                            g.drawLine(GameScreen.ladderCorners[0], GameScreen.ladderCorners[3], GameScreen.prevLadderCorners[0], GameScreen.prevLadderCorners[3]);
                            g.drawLine(GameScreen.ladderCorners[2], GameScreen.ladderCorners[3], GameScreen.prevLadderCorners[2], GameScreen.prevLadderCorners[3]);
                        }
                        GameScreen.prevLadderCorners[0] = GameScreen.ladderCorners[0];
                        GameScreen.prevLadderCorners[1] = GameScreen.ladderCorners[1];
                        GameScreen.prevLadderCorners[2] = GameScreen.ladderCorners[2];
                        GameScreen.prevLadderCorners[3] = GameScreen.ladderCorners[3];
                    }
                }
                // Posts stand on tracks whose low two bits are 1, once per run; in gameMode 1
                // every sixteenth track gets a taller and wider post of width metrics[8].
                if ((segFlags & 1024) != 0 && (track & 0x3) == 0x1 && prevTrack != track) {
                    int postWidth = GameScreen.metrics[9];
                    int postHeight = GameScreen.metrics[7];
                    if (GameScreen.gameMode == 1 && (track & 0xF) == 0x1) {
                        postHeight = GameScreen.metrics[6] - GameScreen.metrics[8];
                        postWidth = GameScreen.metrics[8];
                    }
                    if (GameScreen.gameMode == 1) {
                        g.setColor(shadeColor(shade, 8336896));
                    }
                    else {
                        g.setColor(shadeColor(shade, 6316128));
                    }
                    // The left post body is skipped on the last row, but its top is still stored
                    // and linked.
                    if (seg < 123) {
                        g.fillRect(left - postWidth, rowY - postHeight, postWidth, postHeight);
                    }
                    final int topX = left - (postWidth >> 1);
                    final int topY = rowY - GameScreen.metrics[7];
                    // Joins this post's top to the previous left post, then records it for the
                    // next one.
                    if (GameScreen.postTops[1] >= 0) {
                        g.drawLine(topX, topY, GameScreen.postTops[0], GameScreen.postTops[1]);
                    }
                    GameScreen.postTops[0] = topX;
                    GameScreen.postTops[1] = topY;
                }
                if ((segFlags & 2048) != 0 && (track & 0x3) == 0x1 && prevTrack != track) {
                    int postWidth = GameScreen.metrics[9];
                    int postHeight = GameScreen.metrics[7];
                    if (GameScreen.gameMode == 1 && (track & 0xF) == 0x1) {
                        postHeight = GameScreen.metrics[6] - GameScreen.metrics[8];
                        postWidth = GameScreen.metrics[8];
                    }
                    if (GameScreen.gameMode == 1) {
                        g.setColor(shadeColor(shade, 8336896));
                    }
                    else {
                        g.setColor(shadeColor(shade, 6316128));
                    }
                    g.fillRect(right, rowY - postHeight, postWidth, postHeight);
                    final int topX = right + (postWidth >> 1);
                    final int topY = rowY - GameScreen.metrics[7];
                    if (GameScreen.postTops[3] >= 0) {
                        g.drawLine(topX, topY, GameScreen.postTops[2], GameScreen.postTops[3]);
                    }
                    GameScreen.postTops[2] = topX;
                    GameScreen.postTops[3] = topY;
                }
                // Crossbar posts appear on tracks whose low three bits are 3; the flag passed
                // tells drawBarSegment which side to use.
                if ((segFlags & 16777216) != 0 && (track & 0x7) == 0x3 && prevTrack != track) {
                    drawBarSegment(left, right, 16777216, shade, rowY, g);
                }
                if ((segFlags & 33554432) != 0 && (track & 0x7) == 0x3 && prevTrack != track) {
                    drawBarSegment(left, right, 33554432, shade, rowY, g);
                }
                if ((segFlags & 67108864) != 0) {
                    // On the first drawn row only, a black block 3/32 of the row height tall is
                    // drawn above the road.
                    if (darkenFirstRow) {
                        final int wallHeight = GameScreen.rowWidths[seg] * 3 >> 5;
                        g.setColor(0);
                        g.fillRect(left, rowY - wallHeight, right - left, wallHeight);
                    }
                    g.setColor(shadeColor(shade, 6316128));
                    // When fillRowBand returns true and this is not the last row, a sign is placed
                    // on top of a wall of the same 3/32 height, its own height above that.
                    if (fillRowBand(g, seg, 7, 3, 5, 67108864) && seg < 123) {
                        final int signHeight = GameScreen.metrics[6];
                        final int signWidth = GameScreen.metrics[1];
                        final int signX = center + ((GameScreen.signOffset >> 8) * GameScreen.metrics[0] >> 8);
                        final int signY = rowY - (GameScreen.metrics[0] * 3 >> 5) - signHeight;
                        g.setColor(shadeColor(shade, 3158064));
                        g.fillRect(signX, signY, signWidth, signHeight);
                        g.setColor(16776960);
                        final int stripe = GameScreen.metrics[7];
                        final int stripeHeight = signHeight - GameScreen.metrics[7];
                        final int gap = GameScreen.metrics[7];
                        int stripeY = signY + GameScreen.metrics[8];
                        int stripeX = signX + (gap << 1);
                        // Five groups of bars with widths stripe, stripe, 2*stripe, stripe, stripe
                        // separated by gap, plus 2*gap before the next group; each group advances
                        // 6*stripe + 7*gap, so with both at 2 a group takes 26 pixels.
                        for (int letter = 0; letter < 5; ++letter) {
                            g.fillRect(stripeX, stripeY, stripe, stripeHeight);
                            final int x2 = stripeX + (stripe + gap);
                            g.fillRect(x2, stripeY, stripe, stripeHeight);
                            final int x3 = x2 + (stripe + gap);
                            g.fillRect(x3, stripeY, stripe << 1, stripeHeight);
                            final int x4 = x3 + ((stripe << 1) + gap);
                            g.fillRect(x4, stripeY, stripe, stripeHeight);
                            final int x5 = x4 + (stripe + gap);
                            g.fillRect(x5, stripeY, stripe, stripeHeight);
                            stripeX = x5 + (stripe + gap) + (gap << 1);
                        }
                    }
                }
                // Sprites and particles get the depth span from the previous row to this one, so
                // each object is drawn with the row that covers its depth.
                drawCars(g, GameScreen.metrics[0], center, rowY, GameScreen.rowCurve[seg], prevDepth, depth);
                drawParticles(g, GameScreen.metrics[0], center, rowY, prevDepth, depth, frame);
                darkenFirstRow = false;
            }
            // The indicator is drawn at row 122 whether or not that row is visible, so it lies
            // over the rows before it and under the last row.
            if (seg == 122) {
                drawPlayerCar(g);
            }
            // Updated for every row, drawn or not, so once-per-track checks compare with the row
            // just before.
            prevTrack = track;
            prevDepth = depth;
        }
        drawHud(g);
        // The turn arrow shows only after the countdown, and while no checkpoint is set (negative)
        // or the camera has not reached it.
        if (GameScreen.countdown <= 0 && (GameScreen.finishSegment < 0 || GameScreen.cameraPos >> 8 < GameScreen.finishSegment)) {
            // Looks ahead of the camera in 8.8 units, taking the sum before the shift, and wraps
            // to 512 track entries.
            final int lookAhead = GameScreen.cameraPos + 11224 + 5612 >> 8;
            int curve;
            // Curves within 2000 either way show no arrow; beyond 4000 the stronger sprite is
            // chosen. For -3000 the sprite is 850, for 4500 it is 857; exactly -4000 or 4000 still
            // pick the weaker one.
            if ((curve = GameScreen.curves[lookAhead & 0x1FF]) < -2000 || curve > 2000) {
                int arrowSprite;
                if (curve < -4000) {
                    arrowSprite = 851;
                }
                else if (curve < -2000) {
                    arrowSprite = 850;
                }
                else if (curve > 4000) {
                    arrowSprite = 857;
                }
                else {
                    arrowSprite = 856;
                }
                Sprites.drawSprite(176, 104, arrowSprite, g);
            }
        }
        if (GameScreen.countdown > 0) {
            // Each sprite covers 501 counts: 1..500 gives index 0 and 501..1001 gives 1, so
            // countdownSprites must be long enough for the largest countdown/501.
            final int countIndex = GameScreen.countdown / 501;
            drawCenteredSprite(176, 208, GameScreen.countdownSprites[countIndex], g);
        }
        // Score and pair labels come last so they sit over everything else.
        drawScore(g);
        drawPairLabels(g, true, -1, -1);
    }

    
    /**
     * Centers the sprite on x,y by subtracting half of spriteInfo fields 0 and 1 and adding fields
     * 2 and 3 as offsets.
     */
    private static void drawCenteredSprite(final int x, final int y, final int spriteId, final Graphics graphics) {
        final int spriteWidth = Sprites.spriteInfo(spriteId, 0);
        final int spriteHeight = Sprites.spriteInfo(spriteId, 1);
        Sprites.drawSprite(x - (spriteWidth >> 1) + Sprites.spriteInfo(spriteId, 2), y - (spriteHeight >> 1) + Sprites.spriteInfo(spriteId, 3), spriteId, graphics);
    }

    
    // Scales each RGB channel of the color by level / 64.
    private static final int shadeColor(final int level, final int color) {
        // Multiplication binds before the shifts, so each channel is (c*level)>>6 moved back into
        // place. For 0x303030 at level 32 each channel becomes 48*32/64 = 24, giving 0x181818.
        // Level 64 returns the color unchanged; level should stay within 0..64, as paintWorld's
        // cap keeps it, or a channel can spill into its neighbor.
        return (color >> 16 & 0xFF) * level >> 6 << 16 | (color >> 8 & 0xFF) * level >> 6 << 8 | (color & 0xFF) * level >> 6;
    }

    
    /**
     * Divides into steps of 1603 and caps at 6: 5000 gives 3, 20000 gives 6. Java division
     * truncates toward zero, so speeds from -1602 to 1602 give 0 and lower ones go negative.
     */
    private static final int speedLevel(final int speed) {
        int level = speed / 1603;
        if (level > 6) {
            level = 6;
        }
        return level;
    }

    
    // Draws a post with a crossbar on the left or right road edge and links it to the previous one.
    private static final void drawBarSegment(final int left, final int right, final int flag, final int shade, final int rowY, final Graphics g) {
        // Sizes come from the current row's metrics: post height is metrics[3] - metrics[6], so
        // width 1024 gives 128 - 16 = 112.
        final int postWidth = GameScreen.metrics[9];
        final int postHeight = GameScreen.metrics[3] - GameScreen.metrics[6];
        final int barWidth = GameScreen.metrics[6];
        final int barHeight = GameScreen.metrics[9];
        g.setColor(shadeColor(shade, 7368816));
        // Only bit 0x1000000 of flag selects the left side; any other flag draws on the right.
        if ((flag & 0x1000000) != 0) {
            g.fillRect(left - postWidth, rowY - postHeight, postWidth, postHeight);
            // The crossbar is centered on the post, one bar height below its top.
            g.fillRect(left - (postWidth >> 1) - (barWidth >> 1), rowY - postHeight + barHeight, barWidth, barHeight);
            // Both crossbar ends, inset by one bar height, are linked to the matching ends of the
            // previous left post in crossbarEnds slots 0-3; the first post of the frame finds y -1
            // and only records its ends.
            final int nearX = left - (postWidth >> 1) - (barWidth >> 1) + barHeight;
            final int lineY = rowY - postHeight + barHeight;
            if (GameScreen.crossbarEnds[1] >= 0) {
                g.drawLine(nearX, lineY, GameScreen.crossbarEnds[0], GameScreen.crossbarEnds[1]);
            }
            GameScreen.crossbarEnds[0] = nearX;
            GameScreen.crossbarEnds[1] = lineY;
            final int farX = left - (postWidth >> 1) + (barWidth >> 1) - barHeight;
            if (GameScreen.crossbarEnds[3] >= 0) {
                g.drawLine(farX, lineY, GameScreen.crossbarEnds[2], GameScreen.crossbarEnds[3]);
            }
            GameScreen.crossbarEnds[2] = farX;
            GameScreen.crossbarEnds[3] = lineY;
            return;
        }
        // The right side mirrors the left, using crossbarEnds slots 4-7.
        g.fillRect(right, rowY - postHeight, postWidth, postHeight);
        g.fillRect(right + (postWidth >> 1) - (barWidth >> 1), rowY - postHeight + barHeight, barWidth, barHeight);
        final int nearX = right + (postWidth >> 1) - (barWidth >> 1) + barHeight;
        final int lineY = rowY - postHeight + barHeight;
        if (GameScreen.crossbarEnds[5] >= 0) {
            g.drawLine(nearX, lineY, GameScreen.crossbarEnds[4], GameScreen.crossbarEnds[5]);
        }
        GameScreen.crossbarEnds[4] = nearX;
        GameScreen.crossbarEnds[5] = lineY;
        final int farX = right + (postWidth >> 1) + (barWidth >> 1) - barHeight;
        if (GameScreen.crossbarEnds[7] >= 0) {
            g.drawLine(farX, lineY, GameScreen.crossbarEnds[6], GameScreen.crossbarEnds[7]);
        }
        GameScreen.crossbarEnds[6] = farX;
        GameScreen.crossbarEnds[7] = lineY;
    }

    /*
     * Draws the pieces of one track row on a scrolling screen: side blocks, badges, slot panels and
     * column tops. All of it reads the static per-row tables (baseY, rowWidths, roadLeft, roadRight,
     * rowTrackPos, roadWidths) and the metrics table, so these must be filled before any draw call. drawColumn
     * picks a palette and proportions from the currentTrack band (below 4, 4 to 7, 8 and up) and sets
     * the colour. It then hands sides 0 and 1 to fillSideBlock and any other side to fillTileColumn.
     * Every x position is shifted left by scrollOffset >> 8.
     */

    // Fills the block of one row; when the next row carries the mask bits, only
    // the part not covered by that row's block is drawn.
    private static final void fillSideBlock(Graphics graphics, int index, int scale, int shift, int widthShift, int sideShift, int mask, int side)
    {
        short top = baseY[index];
        int size;
        // Example: rowWidths 64 with scale 3 and shift 5 gives height 6, and with widthShift 6 the
        // width is 1.
        int height = (size = rowWidths[index]) * scale >> shift;
        int width = size >> widthShift;
        int y = top - height;
        int xLeft = -(scrollOffset >> 8);
        // Side 0 puts the block left of roadLeft, side 1 right of roadRight, and side 2 just inside
        // roadLeft. Any other side leaves only the scroll offset. With the sideShift of 16 that all
        // but the gameMode-1 edge strips pass, size >> sideShift is 0 unless rowWidths reach 65536.
        switch (side)
        {
            case 0:
                xLeft += roadLeft[index] - (size >> sideShift) - width;
                break;
            case 1:
                xLeft += roadRight[index] + (size >> sideShift);
                break;
            case 2:
                xLeft += roadLeft[index] + (rowWidths[index] >> 3) - (rowWidths[index] >> 7);
                break;
        }
        ++index;
        // The bound keeps index + 1 inside the 124-row tables, so the last row always takes the
        // plain full fill.
        if (index < 124 && (flags[rowTrackPos[index] >> 8 & 0x1ff] & mask) != 0)
        {
            int nextSize = rowWidths[index];
            short nextTop = baseY[index];
            int nextHeight = nextSize * scale >> shift;
            int nextWidth = nextSize >> widthShift;
            int nextY = nextTop - nextHeight;
            int nextX = -(scrollOffset >> 8);
            switch (side)
            {
                case 0:
                    nextX += roadLeft[index] - (nextSize >> sideShift) - nextWidth;
                    break;
                case 1:
                    nextX += roadRight[index] + (nextSize >> sideShift);
                    break;
                case 2:
                    nextX += roadLeft[index] + (rowWidths[index] >> 3) - (rowWidths[index] >> 7);
                    break;
            }
            // The part of this block above the next block's top is never covered, so it is filled
            // at full width.
            if (y < nextY)
            {
                graphics.fillRect(xLeft, y, width, nextY - y);
            }
            // Only one side strip is filled, the left remainder if this block starts left of the
            // next one, otherwise the right remainder.
            if (xLeft < nextX)
            {
                graphics.fillRect(xLeft, y, nextX - xLeft, height);
            }
            else if (xLeft + width > nextX + nextWidth)
            {
                graphics.fillRect(nextX + nextWidth, y, xLeft + width - (nextX + nextWidth), height);
            }
        }
        else
        {
            graphics.fillRect(xLeft, y, width, height);
        }
    }

    /**
     * Paints a body rectangle, a stem centred on its top edge and two notches in the second
     * colour. The notches sit a quarter stem width either side of the body's centre line. Bit 64
     * of flags anchors the shape metrics[8] left of leftX, growing leftward; otherwise it starts
     * metrics[8] right of rightX. The flags and baseY parameters hide the fields of the same name.
     */
    private static final void drawBadge(int leftX, int rightX, int flags, int shade, int baseY, Graphics graphics)
    {
        int width = metrics[8];
        int height = metrics[3] - metrics[5];
        int stemWidth = metrics[5];
        int stemHeight = metrics[8];
        int notchWidth = metrics[6];
        int notchHeight = metrics[8];
        graphics.setColor(shadeColor(shade, 7368816));
        if ((flags & 64) != 0)
        {
            int x = leftX - metrics[8];
            graphics.fillRect(x - width, baseY - height, width, height);
            graphics.fillRect(x - (width >> 1) - (stemWidth >> 1), baseY - height - (stemHeight >> 1), stemWidth, stemHeight);
            graphics.setColor(16777215);
            graphics.fillRect(x - (width >> 1) - (stemWidth >> 2) - (notchWidth >> 1) - (notchWidth >> 2), baseY - height - (stemHeight >> 1) + (notchHeight >> 1), notchWidth, notchHeight);
            graphics.fillRect(x - (width >> 1) + (stemWidth >> 2) - (notchWidth >> 1) + (notchWidth >> 2), baseY - height - (stemHeight >> 1) + (notchHeight >> 1), notchWidth, notchHeight);
        }
        else
        {
            int x = rightX + metrics[8];
            graphics.fillRect(x, baseY - height, width, height);
            graphics.fillRect(x + (width >> 1) - (stemWidth >> 1), baseY - height - (stemHeight >> 1), stemWidth, stemHeight);
            graphics.setColor(16777215);
            graphics.fillRect(x + (width >> 1) - (stemWidth >> 2) - (notchWidth >> 1) - (notchWidth >> 2), baseY - height - (stemHeight >> 1) + (notchHeight >> 1), notchWidth, notchHeight);
            graphics.fillRect(x + (width >> 1) + (stemWidth >> 2) - (notchWidth >> 1) + (notchWidth >> 2), baseY - height - (stemHeight >> 1) + (notchHeight >> 1), notchWidth, notchHeight);
        }
    }

    /**
     * Bit 256 of flags gives the right-anchored panel with a strip and one tile mark. The
     * left-anchored panel also draws up to three tiles from blockTileIds in a column below its
     * mark.
     */
    private static final void drawSlotPanel(int leftX, int rightX, int flags, int shade, int baseY, int tileIndex, Graphics graphics)
    {
        int width = metrics[8];
        int height = metrics[3] - metrics[5];
        int inset = metrics[4];
        int stripHeight = metrics[8];
        int tileWidth = metrics[7];
        int tileHeight = metrics[5];
        graphics.setColor(shadeColor(shade, 7368816));
        if ((flags & 256) != 0)
        {
            graphics.fillRect(leftX - width, baseY - height, width, height);
            graphics.fillRect(leftX - width, baseY - height, inset, stripHeight);
            graphics.setColor(shadeColor(shade, 2105376));
            graphics.fillRect(leftX - width + inset - tileWidth - (tileWidth >> 2), baseY - height - (tileHeight >> 1), tileWidth, tileHeight);
        }
        else
        {
            graphics.fillRect(rightX, baseY - height, width, height);
            graphics.fillRect(rightX + width - inset, baseY - height, inset, stripHeight);
            graphics.setColor(shadeColor(shade, 2105376));
            graphics.fillRect(rightX + width - inset + (tileWidth >> 2), baseY - height - (tileHeight >> 1), tileWidth, tileHeight);
            // Stepping by tileHeight in quarter units moves a quarter tile height per row. With
            // tileHeight 8 the tiles are drawn 2 pixels apart, starting 2 pixels below the mark's
            // top.
            int rowStep = tileHeight;
            // y is kept in quarter units while stepping down the three tile rows
            int y = (baseY - height - (tileHeight >> 1) << 2) + rowStep;
            int x = rightX + width - inset + (tileWidth >> 2) + (tileWidth >> 1);
            for (int row = 0; row < 3; ++row)
            {
                short tileId;
                // A negative id leaves that row empty, but y still advances so later rows keep
                // their spacing.
                if ((tileId = blockTileIds[row * 7 + tileIndex]) >= 0)
                {
                    Sprites.drawSprite(x, y >> 2, tileId, graphics);
                }
                y += rowStep;
            }
        }
    }

    /**
     * Side 0 draws the left block, side 1 the right block, and any other value the centre piece.
     * mask is passed through to decide whether the next row's block trims this one.
     */
    private static final void drawColumn(int side, int index, int track, int leftX, int rightX, int flags, int shade, boolean shadow, Graphics graphics, int mask)
    {
        short top = baseY[index];
        int shift = 2;
        // Bit 22 of flags selects shift 3 instead of 2; it is only used for the centre piece.
        if ((flags & 4194304) != 0)
        {
            shift = 3;
        }
        // No black base strip is drawn for levels 4 to 7. Example with rowWidths 64: the strip is
        // 64 * 3 >> 5 = 6 pixels below level 4 and 64 >> 3 = 8 pixels from level 8.
        if (shadow && (currentTrack < 4 || currentTrack >= 8))
        {
            int ratioNum = 3;
            int ratioShift = 5;
            if (currentTrack >= 8)
            {
                ratioNum = 1;
                ratioShift = 3;
            }
            int shadowHeight = rowWidths[index] * ratioNum >> ratioShift;
            graphics.setColor(0);
            graphics.fillRect(leftX, top - shadowHeight, rightX - leftX, shadowHeight);
        }
        int[] palette;
        if (currentTrack < 4)
        {
            palette = paletteNormal;
        }
        else if (currentTrack < 8)
        {
            palette = hillColors;
        }
        else
        {
            palette = cloudColors;
        }
        // The low four bits of track index the palette, so each palette needs 16 entries.
        graphics.setColor(shadeColor(shade, palette[track & 15]));
        if (side == 0)
        {
            if (currentTrack < 4)
            {
                fillSideBlock(graphics, index, 3, 5, 6, 16, mask, 0);
            }
            else if (currentTrack < 8)
            {
                fillSideBlock(graphics, index, 1, 5, 6, 16, mask, 0);
                // Tile code 11 adds a second-colour mark at the block's edge, worked out in 1/16
                // pixel units.
                if ((track & 15) == 11)
                {
                    int span = metrics[1] - metrics[4];
                    // Shift binds looser than minus, so this is ((top << 4) - span) >> 4. Example:
                    // top 100 and span 32 give y 98 and h 2.
                    int y = (top << 4) - span >> 4;
                    int h = span >> 4;
                    graphics.setColor(16777215);
                    int x = (leftX << 4) - metrics[2] >> 4;
                    int width;
                    // The width is forced to at least one pixel so a small metrics sum still
                    // leaves the mark visible.
                    if ((width = metrics[2] + metrics[5] >> 4) <= 0)
                    {
                        width = 1;
                    }
                    graphics.fillRect(x, y, width, h);
                }
            }
            else
            {
                fillSideBlock(graphics, index, 1, 3, 6, 16, mask, 0);
                if ((track & 15) == 11)
                {
                    // From level 8 the mark's height comes from twice metrics[0] instead of
                    // metrics[1].
                    int span = (metrics[0] << 1) - metrics[5];
                    int y = (top << 4) - span >> 4;
                    int h = span >> 4;
                    graphics.setColor(16777215);
                    int x = (leftX << 4) - metrics[2] >> 4;
                    int width;
                    if ((width = metrics[2] + metrics[5] >> 4) <= 0)
                    {
                        width = 1;
                    }
                    graphics.fillRect(x, y, width, h);
                }
            }
        }
        else if (side == 1)
        {
            if (currentTrack < 4)
            {
                fillSideBlock(graphics, index, 3, 5, 6, 16, mask, 1);
            }
            else if (currentTrack < 8)
            {
                fillSideBlock(graphics, index, 1, 5, 6, 16, mask, 1);
                if ((track & 15) == 11)
                {
                    int span = metrics[1] - metrics[4];
                    int y = (top << 4) - span >> 4;
                    int h = span >> 4;
                    graphics.setColor(16777215);
                    // On the right side the mark starts metrics[5] sixteenths left of rightX
                    // rather than metrics[2] sixteenths left of leftX.
                    int x = (rightX << 4) - metrics[5] >> 4;
                    int width;
                    if ((width = metrics[2] + metrics[5] >> 4) <= 0)
                    {
                        width = 1;
                    }
                    graphics.fillRect(x, y, width, h);
                }
            }
            else
            {
                fillSideBlock(graphics, index, 1, 3, 6, 16, mask, 1);
                if ((track & 15) == 11)
                {
                    int span = (metrics[0] << 1) - metrics[5];
                    int y = (top << 4) - span >> 4;
                    int h = span >> 4;
                    graphics.setColor(16777215);
                    int x = (rightX << 4) - metrics[5] >> 4;
                    int width;
                    if ((width = metrics[2] + metrics[5] >> 4) <= 0)
                    {
                        width = 1;
                    }
                    graphics.fillRect(x, y, width, h);
                }
            }
        }
        else if (currentTrack < 4)
        {
            fillTileColumn(graphics, index, 6, shift, 3, 5, 16, mask);
            if ((track & 15) == 11)
            {
                // The mark is offset from leftX by an eighth of the row's roadWidths entry, less
                // metrics[0] sixteenths.
                int x = (leftX + (roadWidths[index] >> 3) << 4) - metrics[0] >> 4;
                // This is (8 * top - 3 * metrics[2] + metrics[3]) >> 3, which places the mark
                // above top in eighth-pixel steps.
                int y = (top << 3) - metrics[2] * 3 + metrics[3] >> 3;
                graphics.setColor(16777215);
                graphics.fillRect(x, y, metrics[3], metrics[7]);
            }
        }
        else
        {
            if (currentTrack < 8)
            {
                // For levels 4 to 7 the centre piece draws nothing after the colour is set.
                return;
            }
            fillTileColumn(graphics, index, 6, shift, 1, 3, 16, mask);
        }
    }

    /*
     * Draws one horizontal row slot of a scrolling scene. Each slot has a size, a bottom line and
     * two edge x positions. drawTileRow, fillTileColumn and fillRowBand turn these into a rectangle
     * that is shifted left by the scroll position. When the next slot is flagged by the caller's
     * flagMask, they fill only the part the next slot leaves uncovered. An uncovered tile then gets
     * details decoded from a packed int per row; each detail uses a sprite set chosen by
     * currentTrack >> 2, or the small fill helpers when no frame exists. All state is static and
     * shared, so the arrays must be filled before any drawing call.
     */

    /**
     * Fills one slot's tile in g's current color and, when nothing overlaps it, draws its details.
     * Width and height come from the slot size per shape. The tile sits left of roadLeft for side
     * 0 or right of offsetX for side 1, pushed out by size >> offsetShift; any other side
     * keeps only the scroll offset. track selects both the shape field and the detail bits, and
     * frameIndex picks the animation column in every sprite table. Fallback helpers leave g set to
     * their own color.
     */
    private static final void drawTileRow(Graphics g, int slotId, int track, int frameIndex, int offsetShift, int flagMask, int side, int shapeShift) {
        int size = rowWidths[slotId];
        int w = 0;
        int h = 0;
        short base = baseY[slotId];
        // A 3-bit shape in the range 0 to 7. For example, a field value of 0x28 with shapeShift 3
        // gives shape 5.
        int shape = tileShapes[track] >> shapeShift & 7;
        // With size 1024, shape 0 gives h 96 and w 64, shapes 1, 2 and 4 give 64 by 64, shape 3
        // widens w to 80, shape 5 is 80 by 128, and shapes 6 and 7 are 64 by 128.
        switch (shape) {
            case 0:
                h = (size >> 3) - (size >> 5);
                w = size >> 4;
                break;
            case 1:
            case 2:
                h = size >> 4;
                w = size >> 4;
                break;
            case 3:
                h = size >> 4;
                w = (size >> 4) + (size >> 6);
                break;
            case 4:
                h = size >> 4;
                w = size >> 4;
                break;
            case 5:
                h = size >> 3;
                w = (size >> 4) + (size >> 6);
                break;
            case 6:
            case 7:
                h = size >> 3;
                w = size >> 4;
                break;
            default:
                break;
        }
        int y = base - h;
        // For example, scrollOffset 2560 moves the tile 10 px left.
        int x = -(scrollOffset >> 8);
        if (side == 0) {
            x += roadLeft[slotId] - (size >> offsetShift) - w;
        } else if (side == 1) {
            x += roadRight[slotId] + (size >> offsetShift);
        }
        // Slot ids stop at 123, so the last slot never checks a successor. The next slot covers
        // this one only when its flags entry shares a bit with flagMask. slotId stays incremented
        // from here on, so the code below reads the next slot.
        if (++slotId < 124 && (flags[rowTrackPos[slotId] >> 8 & 511] & flagMask) != 0) {
            int nextSize = rowWidths[slotId];
            short nextBase = baseY[slotId];
            int nw = 0, nh = 0;
            // The next slot's rectangle is sized with this row's shape, not with a shape field of
            // its own.
            switch (shape) {
                case 0:
                    nh = (nextSize >> 3) - (nextSize >> 5);
                    nw = nextSize >> 4;
                    break;
                case 1:
                case 2:
                    nh = nextSize >> 4;
                    nw = nextSize >> 4;
                    break;
                case 3:
                    nh = nextSize >> 4;
                    nw = (nextSize >> 4) + (nextSize >> 6);
                    break;
                case 4:
                    nh = nextSize >> 4;
                    nw = nextSize >> 4;
                    break;
                case 5:
                    nh = nextSize >> 3;
                    nw = (nextSize >> 4) + (nextSize >> 6);
                    break;
                case 6:
                case 7:
                    nh = nextSize >> 3;
                    nw = nextSize >> 4;
                    break;
                default:
                    break;
            }
            int ny = nextBase - nh;
            int nx = -(scrollOffset >> 8);
            if (side == 0) {
                nx += roadLeft[slotId] - (nextSize >> offsetShift) - nw;
            } else if (side == 1) {
                nx += roadRight[slotId] + (nextSize >> offsetShift);
            }
            // only the parts not covered by the following row are filled
            if (y < ny) {
                g.fillRect(x, y, w, ny - y);
            }
            // At most one side strip follows. The part left of the next rectangle wins, otherwise
            // the part past its right edge is filled. A tile lying inside both edges gets only the
            // top strip.
            if (x < nx) {
                g.fillRect(x, y, nx - x, h);
                return;
            }
            if (x + w > nx + nw) {
                g.fillRect(nx + nw, y, x + w - (nx + nw), h);
                return;
            }
        } else {
            // Nothing covers this tile, so it is filled whole before its details are drawn.
            g.fillRect(x, y, w, h);
            // Every four values of currentTrack share one set; for example, 6 >> 2 selects set 1.
            int spriteSet = currentTrack >> 2;
            // slotId was already incremented, so this holds only for the last slot, which gets the
            // bare rectangle. Details are therefore drawn only when a next slot exists and lacks
            // the flag.
            if (slotId >= 124) return;
            // the row's details are packed into these bits, lowest first
            int bits = detailBits[track];
            // detail positions are kept in 1/16 pixel units
            int fx = x << 4;
            int fy = y << 4;
            switch (shape) {
                // Detail bits for this shape: bits 0 and 1 pick peg frames 4 or 5, bit 2 picks the
                // lower bar type, bit 3 set hides the dot, bit 4 set hides the block, and bit 5
                // picks the block variant.
                case 0: {
                    int pegX = fx + (size >> 2) + (size >> 5);
                    int pegY = fy + (size >> 2) + (size >> 5);
                    // Only frames 4 and 5 are used here, so bigTileFrames needs at least six
                    // variants per set.
                    int pegFrame = (bits & 1) + 4;
                    bits >>= 1;
                    if (bigTileFrames != null && bigTileFrames[spriteSet][pegFrame][frameIndex] >= 0) {
                        Sprites.drawSprite(pegX >> 4, pegY >> 4, bigTileFrames[spriteSet][pegFrame][frameIndex], g);
                    } else {
                        drawPeg(pegX >> 4, pegY >> 4, size, g);
                    }
                    // The second peg sits half a size lower, 32 px for size 1024.
                    pegY += size >> 1;
                    pegFrame = (bits & 1) + 4;
                    bits >>= 1;
                    if (bigTileFrames != null && bigTileFrames[spriteSet][pegFrame][frameIndex] >= 0) {
                        Sprites.drawSprite(pegX >> 4, pegY >> 4, bigTileFrames[spriteSet][pegFrame][frameIndex], g);
                    } else {
                        drawPeg(pegX >> 4, pegY >> 4, size, g);
                    }
                    if (doorFrames != null && doorFrames[spriteSet][0][frameIndex] >= 0) {
                        short doorSprite = doorFrames[spriteSet][0][frameIndex];
                        // Doors sit three fifths across the tile: with w 64, 1024 * 3 / 5 is 614
                        // sixteenths, 38 px in. They are drawn at three heights: near the top, the
                        // same distance up from the bottom, and at mid height.
                        int doorX = fx + (w << 4) * 3 / 5;
                        Sprites.drawSprite(doorX >> 4, (fy + (size >> 2) + (size >> 4)) >> 4, doorSprite, g);
                        Sprites.drawSprite(doorX >> 4, (fy + (h << 4) - (size >> 2) - (size >> 4)) >> 4, doorSprite, g);
                        Sprites.drawSprite(doorX >> 4, (fy + (h << 3)) >> 4, doorSprite, g);
                    }
                    // Bars sit size >> 3 in from the right edge. The upper bar always uses the
                    // narrow type 3, and the lower bar uses the type given by the bits.
                    int barX = fx + (w << 4) - (size >> 3);
                    int barY = fy + (size >> 2) + (size >> 5);
                    if (leftSprites != null && leftSprites[spriteSet][3][frameIndex] >= 0) {
                        Sprites.drawSprite(barX >> 4, barY >> 4, leftSprites[spriteSet][3][frameIndex], g);
                    } else {
                        drawBar(barX >> 4, barY >> 4, 3, size, g);
                    }
                    barY += size >> 1;
                    int barType = bits & 1;
                    bits >>= 1;
                    if (leftSprites != null && leftSprites[spriteSet][barType][frameIndex] >= 0) {
                        Sprites.drawSprite(barX >> 4, barY >> 4, leftSprites[spriteSet][barType][frameIndex], g);
                    } else {
                        drawBar(barX >> 4, barY >> 4, barType, size, g);
                    }
                    // A clear bit draws the dot at the top center of the tile.
                    if ((bits & 1) == 0) {
                        int dotX = fx + (w << 3);
                        if (centerSprites != null && centerSprites[spriteSet][frameIndex] >= 0) {
                            Sprites.drawSprite(dotX >> 4, fy >> 4, centerSprites[spriteSet][frameIndex], g);
                        } else {
                            drawDot(dotX >> 4, fy >> 4, size, g);
                        }
                    }
                    bits >>= 1;
                    // The block sits just past the right edge for side 0 and just before the left
                    // edge otherwise, at mid height. The next bit picks bottomSprites variant 0 or
                    // 1, which the fill helper does not use.
                    if ((bits & 1) == 0) {
                        int blockType = bits >> 1 & 1;
                        int blockX;
                        if (side == 0) {
                            blockX = fx + (w << 4) + (w >> 1);
                        } else {
                            blockX = fx - (w >> 1);
                        }
                        int blockY = fy + (h << 3);
                        if (bottomSprites != null && bottomSprites[spriteSet][blockType][frameIndex] >= 0) {
                            Sprites.drawSprite(blockX >> 4, blockY >> 4, bottomSprites[spriteSet][blockType][frameIndex], g);
                            return;
                        }
                        drawBlock(blockX >> 4, blockY >> 4, size, g);
                        return;
                    }
                    break;
                }
                case 1:
                // Detail bits for this shape: bit 0 picks peg frame 4 or 5, bit 1 picks the bar
                // type, and bit 2 set hides the dot. Only two doors are drawn here, with no middle
                // one.
                case 2: {
                    int pegFrame = (bits & 1) + 4;
                    bits >>= 1;
                    int pegX = fx + (size >> 2) + (size >> 5);
                    int pegY = fy + (size >> 2) + (size >> 5);
                    if (bigTileFrames != null && bigTileFrames[spriteSet][pegFrame][frameIndex] >= 0) {
                        Sprites.drawSprite(pegX >> 4, pegY >> 4, bigTileFrames[spriteSet][pegFrame][frameIndex], g);
                    } else {
                        drawPeg(pegX >> 4, pegY >> 4, size, g);
                    }
                    if (doorFrames != null && doorFrames[spriteSet][0][frameIndex] >= 0) {
                        short doorSprite = doorFrames[spriteSet][0][frameIndex];
                        int doorX = fx + (w << 4) * 3 / 5;
                        Sprites.drawSprite(doorX >> 4, (fy + (size >> 2) + (size >> 4)) >> 4, doorSprite, g);
                        Sprites.drawSprite(doorX >> 4, (fy + (h << 4) - (size >> 2) - (size >> 4)) >> 4, doorSprite, g);
                    }
                    int barType = bits & 1;
                    bits >>= 1;
                    int barX = fx + (w << 4) - (size >> 3);
                    int barY = fy + (size >> 2) + (size >> 5);
                    if (leftSprites != null && leftSprites[spriteSet][barType][frameIndex] >= 0) {
                        Sprites.drawSprite(barX >> 4, barY >> 4, leftSprites[spriteSet][barType][frameIndex], g);
                    } else {
                        drawBar(barX >> 4, barY >> 4, barType, size, g);
                    }
                    if ((bits & 1) == 0) {
                        int dotX = fx + (w << 3);
                        if (centerSprites != null && centerSprites[spriteSet][frameIndex] >= 0) {
                            Sprites.drawSprite(dotX >> 4, fy >> 4, centerSprites[spriteSet][frameIndex], g);
                            return;
                        }
                        drawDot(dotX >> 4, fy >> 4, size, g);
                        return;
                    }
                    break;
                }
                // Bits 0 to 9 give five left pegs at two bits each (frames 0 to 3), and bits 10 to
                // 19 give the five right pegs. Bit 20 set hides the dot. Pegs step size >> 3 down,
                // 8 px for size 1024.
                case 3: {
                    int pegX = fx + (size >> 2) + (size >> 5);
                    int pegY = fy + (size >> 2);
                    for (int i = 0; i < 5; i++) {
                        int pegFrame = bits & 3;
                        bits >>= 2;
                        if (bigTileFrames != null && bigTileFrames[spriteSet][pegFrame][frameIndex] >= 0) {
                            Sprites.drawSprite(pegX >> 4, pegY >> 4, bigTileFrames[spriteSet][pegFrame][frameIndex], g);
                        } else {
                            drawPeg(pegX >> 4, pegY >> 4, size, g);
                        }
                        pegY += size >> 3;
                    }
                    if (doorFrames != null && doorFrames[spriteSet][0][frameIndex] >= 0) {
                        short doorSprite = doorFrames[spriteSet][0][frameIndex];
                        // The doors are centered between the two peg columns.
                        int doorX = fx + (w << 3);
                        Sprites.drawSprite(doorX >> 4, (fy + (size >> 2) + (size >> 4)) >> 4, doorSprite, g);
                        Sprites.drawSprite(doorX >> 4, (fy + (h << 4) - (size >> 2) - (size >> 4)) >> 4, doorSprite, g);
                        Sprites.drawSprite(doorX >> 4, (fy + (h << 3)) >> 4, doorSprite, g);
                    }
                    // The right column is inset from the right edge by the same amount the left
                    // column is inset from the left.
                    pegX = fx + (w << 4) - (size >> 2) - (size >> 5);
                    pegY = fy + (size >> 2);
                    for (int i = 0; i < 5; i++) {
                        int pegFrame = bits & 3;
                        bits >>= 2;
                        if (bigTileFrames != null && bigTileFrames[spriteSet][pegFrame][frameIndex] >= 0) {
                            Sprites.drawSprite(pegX >> 4, pegY >> 4, bigTileFrames[spriteSet][pegFrame][frameIndex], g);
                        } else {
                            drawPeg(pegX >> 4, pegY >> 4, size, g);
                        }
                        pegY += size >> 3;
                    }
                    if ((bits & 1) == 0) {
                        int dotX = fx + (w << 3);
                        if (centerSprites != null && centerSprites[spriteSet][frameIndex] >= 0) {
                            Sprites.drawSprite(dotX >> 4, fy >> 4, centerSprites[spriteSet][frameIndex], g);
                            return;
                        }
                        drawDot(dotX >> 4, fy >> 4, size, g);
                        return;
                    }
                    break;
                }
                // Uses the same ten-bit peg column as shape 3, but only one column. The doors sit
                // w >> 2 sixteenths in from the right edge, and bit 10 set hides the dot.
                case 4: {
                    int pegX = fx + (size >> 2) + (size >> 5);
                    int pegY = fy + (size >> 2);
                    for (int i = 0; i < 5; i++) {
                        int pegFrame = bits & 3;
                        bits >>= 2;
                        if (bigTileFrames != null && bigTileFrames[spriteSet][pegFrame][frameIndex] >= 0) {
                            Sprites.drawSprite(pegX >> 4, pegY >> 4, bigTileFrames[spriteSet][pegFrame][frameIndex], g);
                        } else {
                            drawPeg(pegX >> 4, pegY >> 4, size, g);
                        }
                        pegY += size >> 3;
                    }
                    if (doorFrames != null && doorFrames[spriteSet][0][frameIndex] >= 0) {
                        short doorSprite = doorFrames[spriteSet][0][frameIndex];
                        int doorX = fx + (w << 4) - (w >> 2);
                        Sprites.drawSprite(doorX >> 4, (fy + (size >> 2) + (size >> 4)) >> 4, doorSprite, g);
                        Sprites.drawSprite(doorX >> 4, (fy + (h << 4) - (size >> 2) - (size >> 4)) >> 4, doorSprite, g);
                        Sprites.drawSprite(doorX >> 4, (fy + (h << 3)) >> 4, doorSprite, g);
                    }
                    if ((bits & 1) == 0) {
                        int dotX = fx + (w << 3);
                        if (centerSprites != null && centerSprites[spriteSet][frameIndex] >= 0) {
                            Sprites.drawSprite(dotX >> 4, fy >> 4, centerSprites[spriteSet][frameIndex], g);
                            return;
                        }
                        drawDot(dotX >> 4, fy >> 4, size, g);
                        return;
                    }
                    break;
                }
                // Bits 0 to 4 each draw a narrow left bar when clear. Bits 5 to 24 hold five rows
                // of two 2-bit types, both drawn at the same right position, where type 3 means
                // none. Bit 25 set hides the block, and bit 26 picks its variant.
                case 5: {
                    int barX = fx + (size >> 3);
                    int barY = fy + (size >> 2) + (size >> 5);
                    for (int i = 0; i < 5; i++) {
                        int missing = bits & 1;
                        bits >>= 1;
                        if (missing == 0) {
                            if (leftSprites != null && leftSprites[spriteSet][3][frameIndex] >= 0) {
                                Sprites.drawSprite(barX >> 4, barY >> 4, leftSprites[spriteSet][3][frameIndex], g);
                            } else {
                                drawBar(barX >> 4, barY >> 4, 3, size, g);
                            }
                        }
                        // Rows step three eighths of size: for size 1024 they fall at 18, 42, 66,
                        // 90 and 114 px in the 128 px tall tile.
                        barY += (size >> 1) - (size >> 3);
                    }
                    barX = fx + (w << 4) - (size >> 3);
                    barY = fy + (size >> 2) + (size >> 5);
                    for (int i = 0; i < 5; i++) {
                        int barType = bits & 3;
                        bits >>= 2;
                        if (barType < 3) {
                            if (leftSprites != null && leftSprites[spriteSet][barType][frameIndex] >= 0) {
                                Sprites.drawSprite(barX >> 4, barY >> 4, leftSprites[spriteSet][barType][frameIndex], g);
                            } else {
                                drawBar(barX >> 4, barY >> 4, barType, size, g);
                            }
                        }
                        barType = bits & 3;
                        bits >>= 2;
                        if (barType < 3) {
                            if (leftSprites != null && leftSprites[spriteSet][barType][frameIndex] >= 0) {
                                Sprites.drawSprite(barX >> 4, barY >> 4, leftSprites[spriteSet][barType][frameIndex], g);
                            } else {
                                drawBar(barX >> 4, barY >> 4, barType, size, g);
                            }
                        }
                        barY += (size >> 1) - (size >> 3);
                    }
                    if ((bits & 1) == 0) {
                        int blockType = bits >> 1 & 1;
                        int blockX;
                        if (side == 0) {
                            blockX = fx + (w << 4) + (w >> 1);
                        } else {
                            blockX = fx - (w >> 1);
                        }
                        int blockY = fy + (h << 3);
                        if (bottomSprites != null && bottomSprites[spriteSet][blockType][frameIndex] >= 0) {
                            Sprites.drawSprite(blockX >> 4, blockY >> 4, bottomSprites[spriteSet][blockType][frameIndex], g);
                            return;
                        }
                        drawBlock(blockX >> 4, blockY >> 4, size, g);
                        return;
                    }
                    break;
                }
                // Bits 0 to 4 draw left narrow bars when clear. Bits 5 to 14 hold five center bar
                // types, where 3 means none. Bits 15 to 19 draw right narrow bars when clear, and
                // bit 20 set hides the dot.
                case 6:
                case 7: {
                    int barX = fx + (size >> 3);
                    int barY = fy + (size >> 2) + (size >> 5);
                    for (int i = 0; i < 5; i++) {
                        int missing = bits & 1;
                        bits >>= 1;
                        if (missing == 0) {
                            if (leftSprites != null && leftSprites[spriteSet][3][frameIndex] >= 0) {
                                Sprites.drawSprite(barX >> 4, barY >> 4, leftSprites[spriteSet][3][frameIndex], g);
                            } else {
                                drawBar(barX >> 4, barY >> 4, 3, size, g);
                            }
                        }
                        barY += (size >> 1) - (size >> 3);
                    }
                    barX = fx + (w << 3);
                    // The center column starts size >> 5 higher than the two side columns.
                    barY = fy + (size >> 2);
                    for (int i = 0; i < 5; i++) {
                        int barType = bits & 3;
                        bits >>= 2;
                        if (barType < 3) {
                            if (leftSprites != null && leftSprites[spriteSet][barType][frameIndex] >= 0) {
                                Sprites.drawSprite(barX >> 4, barY >> 4, leftSprites[spriteSet][barType][frameIndex], g);
                            } else {
                                drawBar(barX >> 4, barY >> 4, barType, size, g);
                            }
                        }
                        barY += (size >> 1) - (size >> 3);
                    }
                    barX = fx + (w << 4) - (size >> 3);
                    barY = fy + (size >> 2) + (size >> 5);
                    for (int i = 0; i < 5; i++) {
                        int missing = bits & 1;
                        bits >>= 1;
                        if (missing == 0) {
                            if (leftSprites != null && leftSprites[spriteSet][3][frameIndex] >= 0) {
                                Sprites.drawSprite(barX >> 4, barY >> 4, leftSprites[spriteSet][3][frameIndex], g);
                            } else {
                                drawBar(barX >> 4, barY >> 4, 3, size, g);
                            }
                        }
                        barY += (size >> 1) - (size >> 3);
                    }
                    if ((bits & 1) == 0) {
                        int dotX = fx + (w << 3);
                        if (centerSprites != null && centerSprites[spriteSet][frameIndex] >= 0) {
                            Sprites.drawSprite(dotX >> 4, fy >> 4, centerSprites[spriteSet][frameIndex], g);
                            return;
                        }
                        drawDot(dotX >> 4, fy >> 4, size, g);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Fallback peg made of two thin rects placed unit >> 7 to either side of x and centered on y.
     * With unit 1024, each is 12 by 21 px, at x - 8 and x + 8. The color depends on currentTrack >>
     * 2 and stays set on g.
     */
    private static final void drawPeg(int x, int y, int unit, Graphics g) {
        int spriteSet = currentTrack >> 2;
        if (spriteSet == 0) {
            g.setColor(11184810);
        } else if (spriteSet == 1) {
            g.setColor(11141120);
        } else {
            g.setColor(6195891);
        }
        final int h, w, xStart;
        xStart = x;
        w = unit / 80;
        h = (unit << 1) / 96;
        final int offset = unit >> 7;
        x = xStart - offset;
        g.fillRect(x, y - (h >> 1), w, h);
        x = xStart + offset;
        g.fillRect(x, y - (h >> 1), w, h);
    }

    /**
     * Fallback bar centered on x and y. With unit 1024 it is 16 by 21 px, or 8 px wide for type 3;
     * types 0 to 2 draw alike.
     */
    private static final void drawBar(int x, int y, int type, int unit, Graphics g) {
        int spriteSet = currentTrack >> 2;
        if (spriteSet == 0) {
            g.setColor(11184810);
        } else if (spriteSet == 1) {
            g.setColor(11141120);
        } else {
            g.setColor(6195891);
        }
        int w = unit >> 6;
        final int h = (unit << 1) / 96;
        // type 3 is the narrow bar
        if (type == 3) {
            w >>= 1;
        }
        g.fillRect(x - (w >> 1), y - (h >> 1), w, h);
    }

    /**
     * Fallback block with its left edge at x, centered vertically; unit 1024 gives 8 by 64 px. It
     * has its own palette, also picked by currentTrack >> 2.
     */
    private static final void drawBlock(int x, int y, int unit, Graphics g) {
        int spriteSet = currentTrack >> 2;
        if (spriteSet == 0) {
            g.setColor(43520);
        } else if (spriteSet == 1) {
            g.setColor(16711680);
        } else {
            g.setColor(170);
        }
        final int w = unit >> 7;
        final int h = unit >> 4;
        g.fillRect(x, y - (h >> 1), w, h);
    }

    /**
     * Fallback dot in one color for every set, centered on x and y; unit 1024 gives 32 by 8 px.
     */
    private static final void drawDot(int x, int y, int unit, Graphics g) {
        g.setColor(12400);
        final int w, h;
        w = unit >> 5;
        h = unit >> 7;
        g.fillRect(x - (w >> 1), y - (h >> 1), w, h);
    }

    /**
     * Fills a slot's rectangle with every dimension set by shifts: height is size >> heightShift,
     * width is size >> widthShift, and the top is raised from baseY by size * heightMul >>
     * heightDivShift. For example, size 1024 with shifts 3 and 4, heightMul 3 and heightDivShift 4
     * gives a 64 by 128 rect whose top is base - 192. It uses g's current color.
     */
    private static final void fillTileColumn(Graphics g, int slotId, int heightShift, int widthShift, int heightMul, int heightDivShift, int offsetShift, int flagMask) {
        short base = baseY[slotId];
        int size = rowWidths[slotId];
        int height = size >> heightShift;
        int width = size >> widthShift;
        int top = base - (size * heightMul >> heightDivShift);
        int left = -(scrollOffset >> 8) + roadLeft[slotId] - (size >> offsetShift);
        // This is the same successor test as drawTileRow. Slot 123 and unflagged successors get
        // the full rect.
        if (++slotId < 124 && (flags[rowTrackPos[slotId] >> 8 & 511] & flagMask) != 0) {
            int nextSize = rowWidths[slotId];
            short nextBase = baseY[slotId];
            int nextHeight = nextSize >> heightShift;
            int nextTop = nextBase - (nextSize * heightMul >> heightDivShift);
            int bottom = top + height;
            int nextBottom = nextTop + nextHeight;
            // only the part reaching below the following row is filled
            if (bottom > nextBottom) {
                // The strip runs from nextBottom down to bottom; for example, bottom 300 and
                // nextBottom 280 fill 20 px. It keeps this slot's left and width, because the next
                // slot's x is not compared.
                int overhang = bottom - nextBottom;
                g.fillRect(left, bottom - overhang, width, overhang);
            }
        } else {
            g.fillRect(left, top, width, height);
        }
    }

    /**
     * Works like fillTileColumn but spans x 0 to 352 and takes no width or x inputs. It returns
     * true only when the whole band was filled. False means the next slot was flagged, whether or
     * not an overhang strip was drawn.
     */
    private static final boolean fillRowBand(Graphics g, int slotId, int heightShift, int heightMul, int heightDivShift, int flagMask) {
        short base = baseY[slotId];
        int size = rowWidths[slotId];
        int height = size >> heightShift;
        int top = base - (size * heightMul >> heightDivShift);
        if (++slotId < 124 && (flags[rowTrackPos[slotId] >> 8 & 511] & flagMask) != 0) {
            int nextSize = rowWidths[slotId];
            short nextBase = baseY[slotId];
            int nextHeight = nextSize >> heightShift;
            int nextTop = nextBase - (nextSize * heightMul >> heightDivShift);
            int bottom = top + height;
            int nextBottom = nextTop + nextHeight;
            if (bottom > nextBottom) {
                int overhang = bottom - nextBottom;
                g.fillRect(0, bottom - overhang, 352, overhang);
            }
            return false;
        }
        // full screen width band
        g.fillRect(0, top, 352, height);
        return true;
    }

    /**
     * Restores the start state. gold comes from INITIAL_GOLD, every upgrade level is zeroed and every
     * upgrade marked ready, the selected car and both track indices are zeroed, and hintPending is set. The
     * loop bound is upgradeReady.length and also indexes upgradeLevels, so upgradeLevels must be at least
     * as long.
     */
    public static void resetProgress() {
        gold = INITIAL_GOLD;
        for (int i = 0; i < upgradeReady.length; i++) {
            upgradeLevels[i] = 0;
            upgradeReady[i] = true;
        }
        selectedCar = 0;
        tracksCleared = 0;
        currentTrack = 0;
        hintPending = true;
    }

    /**
     * Zeroes every cell using each row's own length, so rows may differ in size. It also clears
     * dirty and turns off enabled[3], so enabled must have at least four entries.
     */
    public static void clearCells() {
        enabled[3] = false;
        careerCompleted = false;
        for (int i = 0; i < savedTunings.length; i++) {
            for (int j = 0; j < savedTunings[i].length; j++) {
                savedTunings[i][j] = 0;
            }
        }
    }

    /**
     * Zeroes all stored best times together with bestBonus and bestScore; bestTimes must already
     * be allocated.
     */
    public static void resetBestTimes() {
        for (int i = 0; i < bestTimes.length; i++) {
            bestTimes[i] = 0;
        }
        bestBonus = 0;
        bestScore = 0;
    }

    /**
     * Runs the race simulation for up to sixteen car slots that all live in parallel static arrays.
     * initRace resets the race values, reads the player's stats from the upgrade tables, fills the
     * slots through setupCars and then prepares the track, scenery, particles and HUD before setting
     * state to 1. Each tick, updateCars moves the opponents and traffic relative to cameraPos and the
     * player's speed. It resolves collisions, steers cars around blocked lanes and other cars, spawns
     * and removes traffic, and emits particles. Track data lives in 512-entry tables indexed by
     * (cameraPos + z) >> 8 masked to 0x1ff, so the course wraps around.
     */

    /**
     * Ordering matters here: the stat lookups need upgradeLevels, and playerPlace can only be set
     * after setupCars has fixed carCount.
     */
    public static void initRace(int course) {
        nearWidth = 2200;
        widthStep = 16;
        hitWidths = new int[]{2764, 2150, 1843, 1536, 1843, 2150, 2764};
        // Mode 1 makes the race harder: 2200 becomes 2640 and 16 becomes 19 under integer
        // division, and every hit width drops to 80%, so 2764 becomes 2211.
        if (gameMode == 1) {
            nearWidth = nearWidth * 120 / 100;
            widthStep = widthStep * 120 / 100;
            for (int i = 0; i < hitWidths.length; i++)
                hitWidths[i] = hitWidths[i] * 80 / 100;
        }
        autoDrive = false;
        raceAnimTick = 0;
        raceTime = 0;
        cameraPos = 0;
        lastTrackPos = 0;
        wallContact = 0;
        playerX = 0;
        scrollOffset = 0;
        speed = 0;
        lastSpeed = 0;
        steer = 0;
        throttle = 0;
        tickPeriod = 100;
        // Index 3 selects the middle and smallest width, 1536, from the seven hitWidths entries.
        playerPose = 3;
        soloTime = 0;
        stallTime = 0;
        countdown = 2000;
        shake = 0;
        sparkTimer = 0;
        // Starts with the normal status shown, unlike the hit status that a same-direction
        // collision sets.
        sparkMask = leftEdgeFlag | rightEdgeFlag | startSparkFlag;
        boostTimer = 0;
        noTrafficTimer = 0;
        blockerTimer = 0;
        useCooldown = 0;
        // Three attempts are granted per race.
        chargesLeft = 3;
        readyPowerUps = 0;
        for (int i = 0; i < finishTimes.length; i++)
            finishTimes[i] = 0;
        // Each player stat comes from its statTables row, indexed by the level bought in the
        // matching upgradeLevels slot.
        gripFactor = statTables[0][upgradeLevels[0]];
        maxSteer = statTables[1][upgradeLevels[1]];
        corneringForce = statTables[2][upgradeLevels[2]];
        // Car 3 trades steering and stability for more grip. The clamps keep both stats at
        // least 1 even when a low upgrade row drops them below zero.
        if (selectedCar == 3) {
            gripFactor += 80;
            maxSteer -= 300;
            corneringForce -= 9;
            if (maxSteer < 1) maxSteer = 1;
            if (corneringForce < 1) corneringForce = 1;
        }
        heldKeys = 0;
        startKeyUsed = false;
        sliding = false;
        slideDir = 0;
        setupCars(course);
        playerPlace = carCount;
        initTrack();
        // Reads the chosen background frame's size into backgroundWidth and backgroundHeight
        // before the scenery, particles and HUD are prepared.
        backgroundWidth = Sprites.spriteInfo(backgroundFrames[backgroundFrame], 0);
        backgroundHeight = Sprites.spriteInfo(backgroundFrames[backgroundFrame], 1);
        initStars();
        clearParticles();
        resetScore();
        state = 1;
    }

    // Builds the full sine table from its first quarter
    private static void expandSineTable() {
        // The quarter needs 65 entries, because the mirrored lookup reads sineQuarter[64] when i
        // is 0. The full table then holds 256 entries: rising, falling, and the two negated
        // halves.
        int quarter = 64;
        for (int i = 0; i < quarter; i++) {
            sineTable[i] = sineQuarter[i];
            sineTable[quarter + i] = sineQuarter[quarter - i];
            sineTable[quarter * 2 + i] = (byte)(-sineQuarter[i]);
            sineTable[quarter * 3 + i] = (byte)(-sineQuarter[quarter - i]);
        }
        // Dropping the quarter table means this can run only once; a second call would fail on the
        // null array.
        sineQuarter = null;
    }

    private static int nextRandom() {
        // A 48-bit linear congruential step that uses java.util.Random's multiplier and addend,
        // masked to the low 48 bits.
        randomSeed = (randomSeed * 25214903917L + 11L) & 0xFFFFFFFFFFFFL;
        // Returns bits 16 to 47 of the seed as a signed int; callers mask off the low bits they
        // need.
        return (int)(randomSeed >>> 16);
    }

    /**
     * Slot layout after setup: opponents from 0, then an optional type-7 car, then an optional
     * rival, then the player, with the remaining slots free for traffic. Only type, velocity, x,
     * direction, boost, stun and maximum velocity are reset for all slots; z, mass, grip and force
     * are set only for opponents.
     */
    private static final void setupCars(int course) {
        for (int i = 0; i < 16; i++) {
            slotState[i] = 0;
            carVelocity[i] = 0;
            carX[i] = 0;
            carReversed[i] = false;
            carBoost[i] = 0;
            carStun[i] = 0;
            carMaxVel[i] = 1500;
        }
        for (int i = 0; i < 16; i++)
            drawOrder[i] = (byte) i;
        int count = opponentCounts[course];
        // When playMode is 2, no grid opponents are placed.
        if (playMode == 2) count = 0;
        // Opponents start on the grid with their course-specific stats
        for (int i = 0; i < count; i++) {
            slotState[i] = (byte) (3 + i);
            carX[i] = gridPositions[i << 1];
            carDepths[i] = gridPositions[(i << 1) + 1];
            // Byte 0 is scaled by 16 to give the mass, which is also the force at full grip.
            carMass[i] = (courseData[course][i << 2] & 0xff) * 16;
            carGrip[i] = 2500;
            // Byte 1 is scaled so that 64 gives a maximum lateral velocity of 1000.
            carMaxVel[i] = (courseData[course][(i << 2) + 1] & 0xff) * 1000 >> 6;
            carBoost[i] = 2000;
        }
        if (playMode == 2 && trialTimes[0] > -1) {
            slotState[count] = 7;
            // A maximum velocity of 1 keeps the divisors in the steering and drift maths nonzero.
            carMaxVel[count] = 1;
            count++;
        }
        // carCount includes the type-7 car but not the rival or the player, so the rival, when
        // present, always sits at index carCount.
        carCount = count;
        // The rival depends on the currentTrack field, not on the course argument, and starts 22448
        // ahead.
        if (currentTrack >= 8) {
            slotState[count] = 8;
            carMaxVel[count] = 1;
            carDepths[count] = 22448;
            rivalSlot = count;
            count++;
        } else {
            rivalSlot = -1;
        }
        playerSlot = count;
        slotState[count] = 2;
    }

    /**
     * Runs several passes in order: AI road following, player values, traffic, opponent
     * collisions, position counting, and movement. The later passes read the carAccel, carSteered
     * and carCollided values that the first pass clears each tick.
     */
    private static final void updateCars(int elapsedTime, int scrollDelta) {
        particleClock += elapsedTime;

        // Road-following and steering of all cars except the player
        for (int carIndex = 0; carIndex < 16; carIndex++) {
            if (slotState[carIndex] == 0 || slotState[carIndex] == 2) continue;
            // Traffic cars far from the player vanish on sharp curves
            if (slotState[carIndex] == 1 && carDepths[carIndex] > 11224) {
                // Traffic beyond 11224 whose segment curve strength exceeds 10 either way is
                // removed before any other update.
                int cornerVal = curves[(cameraPos + carDepths[carIndex]) >> 8 & 0x1ff] >> 6;
                if (cornerVal < -10 || cornerVal > 10) {
                    slotState[carIndex] = 0;
                    continue;
                }
            }

            // Boost and stun are countdowns in elapsed-time units, and they may go slightly
            // negative.
            if (carBoost[carIndex] > 0) carBoost[carIndex] -= elapsedTime;
            if (carStun[carIndex] > 0) carStun[carIndex] -= elapsedTime;
            if (slotState[carIndex] == 7) {
                // Position derived from the race time
                carDepths[carIndex] = ((raceLength * raceTime / trialTimes[0]) << 8) - cameraPos;
            } else {
                if (slotState[carIndex] == 8) {
                    // Rival copies its source car while the blockerTimer runs
                    if (blockerTimer > 0) {
                        carX[rivalSlot] = carX[blockerTarget];
                        carVelocity[rivalSlot] = carVelocity[blockerTarget];
                        carForce[rivalSlot] = (3 * carForce[blockerTarget]) >> 2;
                    } else if (carDepths[carIndex] < 11224 && carDepths[carIndex] > 0) {
                        carForce[rivalSlot] = (3 * gripFactor * speed) >> 1;
                    } else {
                        continue;
                    }
                }

                int absAccel = carAccel[carIndex];
                if (absAccel < 0) absAccel = -absAccel;
                // Hard cornering wears grip at twice the elapsed rate with no floor; gentle
                // driving restores it, capped at 5000.
                if (absAccel > 64) carGrip[carIndex] -= elapsedTime << 1;
                else {
                    carGrip[carIndex] += elapsedTime;
                    if (carGrip[carIndex] > 5000) carGrip[carIndex] = 5000;
                }
                // At full grip of 5000 the force equals the mass. For example, a mass of 1600 at
                // the starting grip of 2500 gives a force of 800.
                carForce[carIndex] = (carGrip[carIndex] * carMass[carIndex]) / 5000;

                // Subtracting the player's scroll keeps every z relative to the player.
                carDepths[carIndex] -= scrollDelta;
                carAccel[carIndex] = 0;
                carSteered[carIndex] = carCollided[carIndex] = false;

                int idx = (cameraPos + carDepths[carIndex]) >> 8 & 0x1ff;
                int curve = -curves[idx];
                curve >>= 6;

                if (curve != 0) {
                    int weight = 16;
                    if (carIndex < carCount) weight = courseData[currentTrack][(carIndex << 2) + 2];
                    // For example, a curve of 20, a force of 3200 and a weight of 32 give
                    // 20*200*32 >> 12 = 31; results between -7 and 7 become zero.
                    int adj = curve * (carForce[carIndex] / 16) * weight >> 12;
                    if (adj > -8 && adj < 8) adj = 0;
                    carAccel[carIndex] = adj;
                }
                int aheadIdx = idx;
                // The lookahead is 32 segments in the car's travel direction, so reversed cars
                // look back along the table.
                if (!carReversed[carIndex]) aheadIdx += 32;
                else aheadIdx -= 32;
                aheadIdx &= 0x1ff;

                // Adding 13 to the lane number 0 to 3 gives the car's blocked-lane bit, which
                // falls between 13 and 16.
                int shift = (carX[carIndex] >> 12) + 2 + 13;

                // Avoid blocked lanes ahead by moving into a free neighbouring lane
                int aheadFlags = flags[aheadIdx];
                // On narrowed segments, 73728 is bits 13 and 16, which marks both outer lanes as
                // blocked.
                if ((flags[aheadIdx] & 4194304) != 0) aheadFlags |= 73728;
                if ((aheadFlags & (1 << shift)) != 0) {

                    int currentFlags = flags[idx];
                    if ((flags[idx] & 4194304) != 0) currentFlags |= 73728;

                    // The car moves right only when the neighbouring lane is free both here and at
                    // the lookahead. Otherwise it tries the left lane, and if neither is free it
                    // carries on.
                    if (shift < 16 && (currentFlags & (1 << (shift + 1))) == 0 && (aheadFlags & (1 << (shift + 1))) == 0) {
                        carVelocity[carIndex] += elapsedTime;
                        carSteered[carIndex] = true;
                    } else if (shift > 13 && (currentFlags & (1 << (shift - 1))) == 0 && (aheadFlags & (1 << (shift - 1))) == 0) {
                        carVelocity[carIndex] -= elapsedTime;
                        carSteered[carIndex] = true;
                    }
                }
            }
        }

        // Player car state
        int force = (speed * gripFactor >> 8) * 16;
        carDepths[playerSlot] = 0;
        carX[playerSlot] = playerX >> 3;
        carForce[playerSlot] = force;
        carVelocity[playerSlot] = steer;
        carMaxVel[playerSlot] = maxSteer;

        if (trafficEnabled[currentTrack]) {
            // Traffic car avoidance and collisions
            for (int carIndex = playerSlot + 1; carIndex < 16; carIndex++) {
                if (slotState[carIndex] == 1) {
                    // Find the closest car among the player and the slots before it
                    int closest = -1;
                    long closestDist = 1073741824;
                    // Only the player and the slots before it are candidates, and the rival counts
                    // only while it copies its source during the blockerTimer.
                    for (int blockerIdx = playerSlot; blockerIdx >= 0; blockerIdx--) {
                        if (slotState[blockerIdx] != 7) {
                            if (slotState[blockerIdx] == 8 && blockerTimer <= 0) continue;

                            int blockerDepth = carDepths[blockerIdx];
                            int depthDiff = blockerDepth - carDepths[carIndex];
                            int xDiff = carX[blockerIdx] - carX[carIndex];
                            // Squared distance, a long so that a car up to 67344 ahead cannot
                            // wrap it; the starting value of 2^30 leaves out cars over 32768 away.
                            long distApprox = xDiff * xDiff + (long) depthDiff * depthDiff;
                            if (closestDist > distApprox) {
                                closestDist = distApprox;
                                closest = blockerIdx;
                            }
                        }
                    }

                    boolean blocked = false;

                    if (closest >= 0) {
                        int xGap = carX[closest] - carX[carIndex];
                        if (xGap < 0) xGap = -xGap;
                        // The car reacts if either the lateral gap is under 3072 or the depth gap
                        // is under 5612, not both.
                        if (xGap < 3072) blocked = true;
                        int zGap = carDepths[closest] - carDepths[carIndex];
                        if (zGap < 0) zGap = -zGap;
                        if (zGap < 5612) blocked = true;

                        if (blocked) {
                            int overSteer = elapsedTime >> 1;
                            // The traffic car moves away from the blocker, at half the elapsed
                            // rate.
                            if (carX[closest] > carX[carIndex]) overSteer = -elapsedTime >> 1;
                            if (!carSteered[carIndex]) {
                                carVelocity[carIndex] += overSteer;
                                carSteered[carIndex] = true;
                            }

                            int crashRadius = 1536;
                            if (closest == playerSlot) crashRadius = hitWidths[playerPose];

                            // A crash needs both gaps inside the crash box: the crash radius
                            // sideways and 863 in depth. A car already hit this tick is not hit
                            // again.
                            if (carCollided[carIndex] || xGap >= crashRadius || zGap >= 863)
                                continue;

                            if (carReversed[carIndex] != carReversed[closest]) {
                                // Head-on collision: both cars bounce back
                                if (carReversed[carIndex]) {
                                    // Opposite grips and opposite force signs push the two cars
                                    // apart in z whichever way they were moving.
                                    carGrip[carIndex] = -5000;
                                    carGrip[closest] = 5000;
                                    if (carForce[carIndex] < 0) carForce[carIndex] = -carForce[carIndex];
                                    if (carForce[closest] > 0) carForce[closest] = -carForce[closest];
                                } else {
                                    carGrip[carIndex] = 5000;
                                    carGrip[closest] = -5000;
                                    if (carForce[carIndex] > 0) carForce[carIndex] = -carForce[carIndex];
                                    if (carForce[closest] < 0) carForce[closest] = -carForce[closest];
                                }
                                carCollided[carIndex] = carCollided[closest] = true;
                                if (closest == playerSlot) {
                                    crashPlayer(true);
                                    updateSway(closest, carIndex);
                                }
                            } else {
                                // Same direction: the closer car loses half its speed
                                carForce[closest] >>= 1;
                                carGrip[closest] >>= 1;
                                carCollided[closest] = true;
                                if (closest == playerSlot) {
                                    crashPlayer(false);
                                    sparkMask = leftEdgeFlag | rightEdgeFlag | hitSparkFlag;
                                    sparkTimer = 400;
                                }
                            }
                        }
                    }

                    // An unblocked traffic car steers against its curve push so it holds its line.
                    if (!blocked && !carSteered[carIndex]) {
                        if (carAccel[carIndex] < 0)
                            carVelocity[carIndex] += elapsedTime;
                        else if (carAccel[carIndex] > 0)
                            carVelocity[carIndex] -= elapsedTime;
                        carSteered[carIndex] = true;
                    }
                }
            }

            int maxSpawnLeft = -1;
            int maxSpawnRight = -1;

            // Remove traffic out of range and find the farthest car in each direction
            for (int i = playerSlot + 1; i < 16; i++)
                if (slotState[i] == 1) {
                    int depth;
                    // Traffic is removed when it falls behind the player or gets more than 67344
                    // ahead.
                    if ((depth = carDepths[i]) < 0 || depth > 67344)
                        slotState[i] = 0;
                    else if (carReversed[i] && maxSpawnLeft < depth)
                        maxSpawnLeft = depth;
                    else if (!carReversed[i] && maxSpawnRight < depth)
                        maxSpawnRight = depth;
                }

            // Each direction gets a new car only when its farthest car is closer than 11224; a
            // value of -1 means there is no car in that direction.
            if (noTrafficTimer <= 0) {
                int segment = cameraPos >> 8;
                segment &= 0x1ff;
                int rate;
                if ((rate = reversedSpawnRates[segment] & 0xFF) > 0 && maxSpawnLeft < 11224) spawnCar(true, rate);
                if ((rate = forwardSpawnRates[segment] & 0xFF) > 0 && maxSpawnRight < 11224) spawnCar(false, rate);
            }
        }

        // The rival joins the opponent pass only while blockerTimer is strictly negative and it is
        // inside the 0 to 11224 window; it sits at index carCount.
        int opponentLimit = carCount + (rivalSlot > -1 && blockerTimer < 0 && carDepths[rivalSlot] < 11224 && carDepths[rivalSlot] > 0 ? 1 : 0);

        // Opponent collisions and steering around the nearest car
        for (int carIndex = 0; carIndex < opponentLimit; carIndex++) {
            if (slotState[carIndex] == 7) continue;

            int nearest = -1;
            long nearestDist = 100000000;
            for (int i = 0; i < 16; i++) {
                if (slotState[i] == 0 || slotState[i] == 7 || i == carIndex) continue;
                int xDist = carX[i] - carX[carIndex];

                if (xDist < 0) xDist = -xDist;
                if (xDist > 4096) continue;

                int depthDiff = carDepths[i] - carDepths[carIndex];
                // Cars more than 863 behind are ignored, so each car reacts only to cars ahead of
                // it or alongside.
                if (depthDiff < -863) continue;
                if (depthDiff < 0) depthDiff = -depthDiff;

                int collideRadius = 1536;

                if (i == playerSlot) collideRadius = hitWidths[playerPose];

                if (xDist < collideRadius && depthDiff < 863) {
                    // Hitting the player counts only when the opponent is ahead of the player.
                    if (i == playerSlot && carDepths[carIndex] > 0) {
                        crashPlayer(false);
                        updateSway(i, carIndex);
                    } else {
                        carCollided[carIndex] = carCollided[i] = true;
                        if (!carReversed[i]) {
                            // When the other car moves forward, the car behind loses half its
                            // force and grip. Against a reversed car, both lose half.
                            if (carDepths[i] >= carDepths[carIndex]) {
                                carForce[carIndex] >>= 1;
                                carGrip[carIndex] >>= 1;
                            } else {
                                carForce[i] >>= 1;
                                carGrip[i] >>= 1;
                            }
                        } else {
                            carForce[carIndex] >>= 1;
                            carGrip[carIndex] >>= 1;
                            carForce[i] >>= 1;
                            carGrip[i] >>= 1;
                        }
                    }
                }

                long dist = xDist * xDist + (long) depthDiff * depthDiff;
                if (dist < nearestDist) {
                    nearestDist = dist;
                    nearest = i;
                }
            }

            // Cars already steered this tick, by lane avoidance or traffic, keep that steering.
            if (carSteered[carIndex]) continue;

            if (nearest >= 0) {
                int depthDiff = carDepths[nearest] - carDepths[carIndex];
                if (depthDiff < 0) depthDiff = -depthDiff;
                if (depthDiff < 5612) {
                    // Near another car, a car beyond 6144 either way steers back inward; otherwise
                    // it steers away from the nearest car's side.
                    if (carX[carIndex] > PHYS_X_LIMIT) carVelocity[carIndex] -= elapsedTime;
                    else if (carX[carIndex] < -PHYS_X_LIMIT) carVelocity[carIndex] += elapsedTime;
                    else if (carX[nearest] > carX[carIndex]) carVelocity[carIndex] -= elapsedTime;
                    else carVelocity[carIndex] += elapsedTime;
                    carSteered[carIndex] = true;
                    continue;
                }
            }

            int curvePush = carAccel[carIndex];
            int dir = 0;
            if (curvePush < -8 && carX[carIndex] < 0 || (curvePush > 8 && carX[carIndex] > 0)) {
                // drift scales the velocity to the range -8 to 8, so it can be compared with the
                // curve push.
                int drift = carVelocity[carIndex] * 8 / carMaxVel[carIndex];
                if (curvePush < 0 && drift < -curvePush) dir = elapsedTime;
                else if (curvePush > 0 && drift > -curvePush) dir = -elapsedTime;
            } else if (carX[carIndex] < -2048) dir = elapsedTime >> 1;
            else if (carX[carIndex] > 2048) dir = -elapsedTime >> 1;
            if (dir != 0) {
                carVelocity[carIndex] += dir;
                carSteered[carIndex] = true;
            }
        }

        // Count opponents behind the player and record checkpoint times
        int behindCount = 0;
        for (int i = 0; i < carCount; i++) {
            // Counted before the type-7 skip, so that car also counts as behind when its z is
            // negative.
            if (carDepths[i] < 0) behindCount++;
            if (slotState[i] == 7) continue;

            if (gameMode == 1) {
                int offset = carDepths[i] >> 8;
                // In mode 1, any opponent within 150 segments of the player resets soloTime to 0.
                if (offset > -150 && offset < 150) {
                    soloTime = 0;
                }
            } else if (carDepths[i] < -22448) {
                carDepths[i] = -22448;
            } else if (carDepths[i] > 22448) {
                carDepths[i] = 22448;
            }

            int segment = cameraPos + carDepths[i];
            segment >>= 8;

            if (finishTimes[i] == 0 && finishSegment >= 0 && segment >= finishSegment) {
                finishTimes[i] = raceTime;
            }
        }
        // Gives the number of carCount slots that are not behind the player.
        if (!autoDrive) playerPlace = carCount - behindCount;

        int carNear = 0;
        for (int i = 0; i < carCount; i++) {
            if (carDepths[i] < 21045) {
                carNear = 1;
                break;
            }
        }
        // stallTime grows only while every opponent is at least 21045 ahead and playMode is 0;
        // any other case resets it to 0.
        if (carNear == 0 && carCount > 0 && playMode != 2 && gameMode != 1 && playMode == 0) {
            stallTime += elapsedTime;
        } else stallTime = 0;

        // Movement, road edges, particles and obstacles
        for (int carIndex = 0; carIndex < 16; carIndex++) {
            if (slotState[carIndex] == 0 || slotState[carIndex] == 7 || slotState[carIndex] == 2 || (slotState[carIndex] == 8 && (rivalSlot == -1 || carDepths[rivalSlot] >= 11224 || carDepths[rivalSlot] <= 0)))
                continue;
            int maxVel = carMaxVel[carIndex];
            if (carVelocity[carIndex] < -maxVel) carVelocity[carIndex] = -maxVel;
            else if (carVelocity[carIndex] > maxVel)
                carVelocity[carIndex] = maxVel;

            // At full velocity the car moves 8 units sideways per time unit. For example, a
            // velocity of 750 with a maximum of 1500 over 40 units gives 160.
            int drift = carVelocity[carIndex] * 8 * elapsedTime / maxVel;

            int steerVel = drift + (carAccel[carIndex] * elapsedTime >> 3);

            // For example, a force of 1600 over 40 units moves the car 250 forward.
            carDepths[carIndex] += (carForce[carIndex] * elapsedTime) >> 8;
            int newX = carX[carIndex] + steerVel;
            int idx = (cameraPos + carDepths[carIndex]) >> 8;
            idx &= 0x1ff;
            int shift = (newX >> 12) + 2;
            int pathFlags = flags[idx];

            // Lateral move is refused when it enters a blocked lane
            if (newX >> 12 == carX[carIndex] >> 12 || (pathFlags & (1 << (shift + 13))) == 0)
                carX[carIndex] = newX;
            // The normal road spans -6144 to 6144, and narrowed segments shrink it to -2048 to
            // 2048.
            int leftEdge = -PHYS_X_LIMIT;
            int rightEdge = PHYS_X_LIMIT;
            if ((pathFlags & 0x400000) != 0) {
                leftEdge = -2048;
                rightEdge = 2048;
            }
            int pushLeft = 0;
            int pushRight = 0;
            // Traffic keeps to its own side: forward cars stay between 2048 and rightEdge, and
            // reversed cars stay between leftEdge and -2048. On narrowed road both limits meet, so
            // the car is pinned at 2048 or -2048.
            if (slotState[carIndex] < 3) {
                if (!carReversed[carIndex]) {
                    if (carX[carIndex] > rightEdge) {
                        carX[carIndex] = rightEdge;
                        pushLeft = 1;
                    }
                    if (carX[carIndex] < 2048) {
                        carX[carIndex] = 2048;
                        pushRight = 1;
                    }
                } else {
                    if (carX[carIndex] < leftEdge) {
                        carX[carIndex] = leftEdge;
                        pushRight = 1;
                    }
                    if (carX[carIndex] > -2048) {
                        carX[carIndex] = -2048;
                        pushLeft = 1;
                    }
                }
            } else {
                if (carX[carIndex] > rightEdge) {
                    carX[carIndex] = rightEdge;
                    pushLeft = 1;
                }
                if (carX[carIndex] < leftEdge) {
                    carX[carIndex] = leftEdge;
                    pushRight = 1;
                }
            }
            if ((pathFlags & 0x10000) != 0 && rightEdge == PHYS_X_LIMIT && carX[carIndex] >= rightEdge)
                pushLeft = 1;
            else if ((pathFlags & 0x2000) != 0 && leftEdge == -PHYS_X_LIMIT && carX[carIndex] <= leftEdge)
                pushRight = 1;
            // A push only cancels velocity that points outward, at twice the elapsed rate.
            if (pushRight == 1) {
                if (carVelocity[carIndex] < 0) carVelocity[carIndex] += elapsedTime << 1;
            } else if (pushLeft == 1 && carVelocity[carIndex] > 0) {
                carVelocity[carIndex] -= elapsedTime << 1;
            }
            if (carIndex < carCount) {
                int velocity = carVelocity[carIndex];
                int velocityLimit = carMaxVel[carIndex];
                // Reaching the velocity limit tops the boost countdown up to at least 1000, and a
                // collision does the same for stun.
                if ((velocity == velocityLimit || velocity == -velocityLimit) && carBoost[carIndex] < 1000)
                    carBoost[carIndex] = 1000;
                if (carCollided[carIndex] && carStun[carIndex] < 1000) carStun[carIndex] = 1000;
                // Each slot's clock is offset by 32, so different cars emit on different ticks.
                // For example, car 0 emits when the clock goes from 390 to 410, because 1 and 2
                // differ.
                int clock = particleClock + (carIndex << 5);

                // Emit particles every 200 time units
                if ((clock - elapsedTime) / 200 != clock / 200) {
                    if (carBoost[carIndex] > 0) {
                        spawnParticle((byte) 0x01, carX[carIndex] - 768 + (nextRandom() & 0x7f),
                                -(nextRandom() & 0xff), carDepths[carIndex] - (nextRandom() & 0x1ff),
                                0, -16);
                        spawnParticle((byte) 0x01, carX[carIndex] + 768 - (nextRandom() & 0x7f),
                                -(nextRandom() & 0xff), carDepths[carIndex] - (nextRandom() & 0x1ff),
                                0, -16);
                    }
                    if (carStun[carIndex] > 0) {
                        spawnParticle((byte) 0x02, carX[carIndex] - 768 + (nextRandom() & 0x7f),
                                -1024 + (nextRandom() & 0x1ff), carDepths[carIndex] - (nextRandom() & 0x1ff),
                                -256 - (nextRandom() >>> 1 & 0xff), -512);
                        spawnParticle((byte) 0x02, carX[carIndex] + 768 - (nextRandom() & 0x7f),
                                -1024 + (nextRandom() & 0x1ff), carDepths[carIndex] - (nextRandom() & 0x1ff),
                                256 + (nextRandom() >>> 1 & 0xff), -512);
                    }
                }
            }
            int zIndexStart = cameraPos + carDepths[carIndex];
            zIndexStart >>= 8;
            // Scans the segments the car covers: 3452 >> 8 gives about 13 segments from its z
            // forward.
            int zIndexEnd = (cameraPos + carDepths[carIndex] + 3452);
            zIndexEnd >>= 8;

            // Obstacles along the car's length are knocked away and slow the car
            while (zIndexStart < zIndexEnd) {
                int z = zIndexStart & 0x1ff;
                if (effectTypes[z] == 0x01) {
                    // effectOffsets is in units of 32, so the car's half-width of 2304 becomes 72 in
                    // those units.
                    int xL = carX[carIndex] - (18 * 128);
                    int xR = carX[carIndex] + (18 * 128);
                    xL >>= 5;
                    xR >>= 5;
                    if (xL <= effectOffsets[z] && xR >= effectOffsets[z]) {
                        // Marking the obstacle as -1 ensures it is hit only once.
                        effectTypes[z] = -1;
                        int impact = carForce[carIndex] / 16;
                        if (impact < 0) impact = -impact;
                        if (impact > 50)
                            spawnParticle((byte) 0x06, (effectOffsets[z] << 5), -(4 * 64),
                                    carDepths[carIndex],
                                    (effectOffsets[z] - (carX[carIndex] >> 5)) * impact,
                                    -(8 * 64) - (impact << 2));
                        // Each hit takes away one sixth of force and grip, floored at 0; for
                        // example, a force of 1200 drops to 1000.
                        carForce[carIndex] -= carForce[carIndex] / 6;
                        if (carForce[carIndex] < 0) carForce[carIndex] = 0;
                        carGrip[carIndex] -= carGrip[carIndex] / 6;
                        if (carGrip[carIndex] < 0) carGrip[carIndex] = 0;
                    }
                }
                zIndexStart++;
            }
        }
    }

    /*
     * Keeps up to 16 cars in parallel arrays indexed by slot, spawns them at a depth ahead of a
     * camera, and draws them back to front as composites of image parts cut from one sprite sheet per
     * car type. loadLevel picks the car types a level needs and loads their images, then loadTrackData
     * reads per-row part geometry and glyph points from numbered resources. At draw time drawCars
     * chooses a geometry row from each car's depth and blends that row's start and end values. It then
     * calls drawSegmentLayer and drawSpriteGroup, which share state through static fields such as
     * screenX, subStep, attachMode and partEdges. The draw list must be ordered by sortByDepth, and
     * drawIndex reset, before a pass of drawCars calls begins.
     */

	/**
	 * Velocity takes half the maximum, with a sign set by carX: x < -6144 gives +half, -6144..-1
	 * gives -half, 0..6144 gives +half, above 6144 gives -half. Example: x = 7000 and carMaxVel
	 * 200 give -100. For the player slot it also refreshes sparkMask and restarts sparkTimer at
	 * 400.
	 */
	private static final void updateSway(int slot, int index) {
		if (slot == playerSlot) {
			sparkMask = rightEdgeFlag | leftEdgeFlag | hitSparkFlag;
			sparkTimer = 400;
		}
		int x = carX[index];
		int halfMax = carMaxVel[index] >> 1;
		if (x >= -PHYS_X_LIMIT) {
			if (x > PHYS_X_LIMIT) {
				carVelocity[index] = -halfMax;
				return;
			}
			if (x < 0) {
				carVelocity[index] = -halfMax;
				return;
			}
		}
		carVelocity[index] = halfMax;
	}

	// places a new car ahead of the camera, only on a nearly straight stretch
	private static final void spawnCar(boolean reversed, int intensity) {
		int slot;
		if ((slot = findFreeSlot()) < 0) {
			return;
		}
		// The distance ahead starts at 16836 and adds a random spread that narrows as intensity
		// rises. For intensity 0 the modulus is (255 * 11224 >> 8) + 1 = 11181, so the distance is
		// 16836..28016; for intensity 255 it is 1, so exactly 16836.
		int segDist = 16836 + (nextRandom() >>> 1) % (((255 - intensity) * 11224 >> 8) + 1);
		int mapIdx = cameraPos + segDist >> 8 & 0x1ff;
		int curve;
		// If the curve at the spawn point is outside -10..10, the slot stays free and nothing
		// spawns this time.
		if ((curve = curves[mapIdx] >> 6) < -10 || curve > 10) {
			return;
		}
		carDepths[slot] = segDist;
		slotState[slot] = 1;
		carReversed[slot] = reversed;
		carGrip[slot] = 5000;
		if (reversed) {
			carMass[slot] = -480;
			// Reversed cars start offset 4096 to the left of the random lateral value and forward
			// cars 4096 to the right.
			carX[slot] = nextRandom() % 4096 - 4096;
		} else {
			carMass[slot] = 1120;
			carX[slot] = nextRandom() % 4096 + 4096;
		}
	}

	private static final int findFreeSlot() {
		// Returns the first slot with state 0, or -1 when all 16 are taken.
		for (int i = 0; i < 16; ++i) {
			if (slotState[i] == 0) {
				return i;
			}
		}
		return -1;
	}

	private static final void resetDrawIndex() {
		drawIndex = 0;
	}

	private static final void drawCars(Graphics graphics, int widthFactor, int centerX, int centerY, int heading, int nearSeg, int farSeg) {
		int idx;
		// Because the order runs farthest first, cars deeper than nearSeg are skipped. The loop
		// stops at the first car shallower than farSeg and keeps it in drawIndex, so the next
		// call, with a nearer band, starts there.
		for (idx = drawIndex; idx < 16; ++idx) {
			byte carSlot = drawOrder[idx];
			byte carState = slotState[carSlot];
			if (carState == 0 || carState == 2) continue;
			depth = carDepths[carSlot];
			if (depth > nearSeg) continue;
			if (depth < farSeg) break;
			screenX = centerX + (carX[carSlot] * widthFactor >> 16);
			screenY = centerY;
			spriteType = slotSpriteTypes[slotState[carSlot]];
			// Example with segmentSize 8 (stepSize 1403) and depth 5000: baseIndex = 39992 / 11224
			// = 3 and subStep = 1403 - (4999 - 4209) = 613. A smaller depth within the row pushes
			// subStep toward stepSize, and so toward the End values.
			baseIndex = segmentSize * (depth - 1) / 11224;
			// Seven glyph sets per sprite type, picked by depth bucket 0..6; reversed cars use the
			// next group of seven.
			int glyphIndex = 7 * (spriteType + (carReversed[carSlot] ? 1 : 0)) + 7 * (depth - 1) / 11224;
			subStep = stepSize - (depth - 1 - baseIndex * stepSize);
			stripCount = 3;
			int extraOffset = 0;
			if (spriteType == trafficSpriteType && carReversed[carSlot]) {
				extraOffset = 4;
			}
			int pivotRow = baseIndex + 2 * segmentSize;
			// Twice the first part's width in layer 2 serves as the car's half-width for culling
			// against the 352-pixel-wide screen. A type with imageIndex -1 has no loaded sheet and
			// is not drawn.
			int halfWidth = ((widthStart[pivotRow][0] & 0xFF) + subStep * ((widthEnd[pivotRow][0] & 0xFF) - (widthStart[pivotRow][0] & 0xFF)) / stepSize) << 1;
			if (screenX - halfWidth < 352 && screenX + halfWidth > 0 && (imageIndex[spriteType]) >= 0) {
				carSheet = sprites[imageIndex[spriteType]];
				tilt = heading;
				// Tilt is heading plus velocity scaled to ±90, then doubled. Example: heading 10
				// and velocity at half its maximum give (10 + 45) * 2 = 110, clamped below to 90.
				tilt += carVelocity[carSlot] * 90 / carMaxVel[carSlot];
				tilt <<= 1;
				if (depth < 5612) {
					// Cars nearer than half the depth span also turn by their lateral distance
					// from the player, fading to nothing at depth 11224.
					tilt += 90 * (11224 - depth) * (carX[carSlot] - carX[playerSlot]) / 11224 >> 12;
				}
				if (carReversed[carSlot]) {
					tilt *= (-1);
				}
				if (tilt < -90) {
					tilt = -90;
				} else if (tilt > 90) {
					tilt = 90;
				}
				attachMode = 0;
				bumpOffset = 0;
				// Cleared per car so that the first layer drawn records edges in partEdges and
				// the later layers join to them.
				partEdges = null;
				if (Math.abs(tilt) > 35) {
					// Example at depth 1 and tilt 45: shiftX = 5 * 11224 * 45 / 90 / 11224 = 2,
					// and screenX moves 5 against the tilt.
					shiftX = 5 * (11224 - (depth - 1)) * (90 - Math.abs(tilt)) / 90 / 11224;
					int screenXShift = 10 * (11224 - (depth - 1)) * Math.abs(tilt) / 90 / 11224;
					screenX += tilt > 0 ? -screenXShift : screenXShift;
					int side;
					if ((side = tilt < 0 ? 0 : 1) == 0) {
						// Left turn: layer 0 is squeezed and recorded from its right edges, then
						// layers 4 and 3 (or 7 with extraOffset) attach to it. The glyphs are
						// blended from layer 1 points toward layer 0 points.
						drawSegmentLayer(graphics, (byte)side, side * segmentSize + baseIndex, tilt, true);
						drawSegmentLayer(graphics, (byte)4, 4 * segmentSize + baseIndex, 0, true);
						attachMode = 2;
						drawSegmentLayer(graphics, (byte)3, baseIndex + (3 + extraOffset) * segmentSize, 0, true);
						if (spriteType != recordCarSpriteType) {
							drawSpriteGroup(graphics, carSpriteSets[glyphIndex], 1 * segmentSize + baseIndex, 0 * segmentSize + baseIndex, Math.abs(tilt));
						}
					} else {
						// Right turn mirrors this with layers 1, 5 and 2 (or 6), attaching at left
						// edges, with glyphs blended toward layer 2.
						drawSegmentLayer(graphics, (byte)side, side * segmentSize + baseIndex, tilt, false);
						drawSegmentLayer(graphics, (byte)5, 5 * segmentSize + baseIndex, 0, false);
						attachMode = 1;
						drawSegmentLayer(graphics, (byte)2, baseIndex + (2 + extraOffset) * segmentSize, 0, false);
						if (spriteType != recordCarSpriteType) {
							drawSpriteGroup(graphics, carSpriteSets[glyphIndex], 1 * segmentSize + baseIndex, 2 * segmentSize + baseIndex, Math.abs(tilt));
						}
					}
				} else {
					drawSegmentLayer(graphics, (byte)2, baseIndex + 2 * segmentSize, 0, true);
					drawSegmentLayer(graphics, (byte)3, baseIndex + 3 * segmentSize, 0, true);
					if (spriteType != recordCarSpriteType) {
						drawSpriteGroup(graphics, carSpriteSets[glyphIndex], 1 * segmentSize + baseIndex, -1, 0);
					}
				}
				// Restores the full 352x416 clip that the part drawing narrowed.
				graphics.setClip(0, 0, 352, 416);
			}
		}
		drawIndex = idx;
	}

	private static void drawSpriteGroup(Graphics graphics, short[] glyphs, int seg, int blendSeg, int blend) {
		int x;
		int y;
		// The blend is raised by 15 and capped at 90. Example: tilt 40 blends 55/90 of the way
		// toward blendSeg's x, and tilt 80 or more moves all the way. y is never blended.
		if (blend > 0) {
			blend += 15;
			if (blend > 90) {
				blend = 90;
			}
		}
		if (glyphs.length == 2) {
			// A two-glyph set reads its points, and the points it blends toward, three layers
			// further on in the point tables.
			seg += 3 * segmentSize;
			if (blendSeg > -1) {
				blendSeg += 3 * segmentSize;
			}
		}
		graphics.setClip(0, 0, 352, 416);
		int k = 0;
		while (k < glyphs.length) {
			x = spriteXStart[seg][k] + subStep * (spriteXEnd[seg][k] - spriteXStart[seg][k]) / stepSize;
			y = spriteYStart[seg][k] + subStep * (spriteYEnd[seg][k] - spriteYStart[seg][k]) / stepSize;
			if (blendSeg > -1) {
				x += (spriteXStart[blendSeg][k] + subStep * (spriteXEnd[blendSeg][k] - spriteXStart[blendSeg][k]) / stepSize - x) * blend / 90;
			}
			Sprites.drawSprite(screenX + x, screenY + y, glyphs[k], graphics);
			++k;
		}
	}

	private static void drawSegmentLayer(Graphics graphics, byte layer, int seg, int tiltVal, boolean fromLeft) {
		lastBottom = -1;
		if (drawOffsetXEnd == null) {
			return;
		}
		// Rows with a part count of 0 are stored as null by readSegmentLayers, so such a layer
		// draws nothing.
		if (drawOffsetXEnd[seg] == null) {
			return;
		}
		int width = 0;
		int anchorX = 0;
		if (drawOffsetXEnd[seg].length == 0) {
			return;
		}
		if (partEdges == null) {
			firstLayer = true;
			partEdges = new int[drawOffsetXEnd[seg].length];
		}
		for (int k = 0; k < drawOffsetXEnd[seg].length; ++k) {
			int flip = 0;
			int frameSel = seg;
			// Only the first part of an attached layer can use the two extra rows after the eight
			// layers, and only for non-trafficSpriteType types in the nearest row. That part also gets a
			// flip shift. Example: tilt 90 at depth 1 gives (-360 * 11223 / 11224) / 90 = -359 /
			// 90 = -3.
			if (k == 0 && stripCount > 1 && attachMode != 0) {
				if (spriteType != trafficSpriteType && baseIndex == 0) {
					if (attachMode == 2) {
						frameSel = leftSpriteIndex;
					} else {
						frameSel = rightSpriteIndex;
					}
				}
				flip = -tilt * 4 * (11224 - depth) / 11224 / 90;
			}
			int offsetX = (drawOffsetXStart[frameSel][k] & 0xFF) + subStep * ((drawOffsetXEnd[frameSel][k] & 0xFF) - (drawOffsetXStart[frameSel][k] & 0xFF)) / stepSize;
			int offsetY = (drawOffsetYStart[frameSel][k] & 0xFF) + subStep * ((drawOffsetYEnd[frameSel][k] & 0xFF) - (drawOffsetYStart[frameSel][k] & 0xFF)) / stepSize;
			width = (widthStart[frameSel][k] & 0xFF) + subStep * ((widthEnd[frameSel][k] & 0xFF) - (widthStart[frameSel][k] & 0xFF)) / stepSize;
			int height = (heightStart[frameSel][k] & 0xFF) + subStep * ((heightEnd[frameSel][k] & 0xFF) - (heightStart[frameSel][k] & 0xFF)) / stepSize;
			anchorX = anchorXStart[frameSel][k] + subStep * (anchorXEnd[frameSel][k] - anchorXStart[frameSel][k]) / stepSize;
			int anchorY = anchorYStart[frameSel][k] + subStep * (anchorYEnd[frameSel][k] - anchorYStart[frameSel][k]) / stepSize;
			if (firstLayer) {
				// First layer of the car: remember each part's right edge when building from the
				// left, or its left edge otherwise.
				if (fromLeft) {
					partEdges[k] = screenX - anchorX + width;
				} else {
					partEdges[k] = screenX - anchorX;
				}
			} else if (fromLeft) {
				// Moves this part's left edge onto the stored right edge by growing the width and
				// the anchor by the same delta. offsetX shifts back so the sheet pixels do not
				// slide, apart from bumpOffset.
				int delta = screenX - anchorX - partEdges[k];
				width += delta;
				anchorX += delta;
				partEdges[k] = screenX - anchorX + width;
				offsetX -= delta - bumpOffset;
			} else {
				// Trims the width so the right end lands one pixel past the previous layer's left
				// edge: right' = stored + 1.
				width -= screenX - anchorX + width - partEdges[k] - 1;
				partEdges[k] = screenX - anchorX;
			}
			if (flip == 0 && attachMode != 0) {
				width += shiftX;
				if (attachMode == 2) {
					offsetX -= shiftX;
				} else {
					offsetX += shiftX;
				}
			}
			if (lastBottom > 0) {
				// Stretches each later part so its top meets the previous part's bottom, and moves
				// offsetY so the image rows stay aligned.
				int delta = screenY - anchorY - lastBottom;
				height += delta;
				anchorY += delta;
				offsetY -= delta;
			}
			if (tiltVal != 0) {
				// turned part: drawn as strips squeezed by the tilt
				int delta = screenX - anchorX;
				int drawY = screenY - anchorY;
				byte endWidth = widthEnd[seg][k];
				int scaled = width * Math.abs(tiltVal) / 90;
				int srcStep;
				// The source advances endWidth / stripCount per strip while the screen advances
				// scaled / stripCount, both at least 1. Example: width 30 and tilt 45 give scaled
				// 15, srcStep 10 and dstStep 5, so each 5-pixel strip shows the next 10 source
				// columns.
				if ((srcStep = endWidth / stripCount) < 1) {
					srcStep = 1;
				}
				int clipLeft = delta;
				int srcLeft = screenX - anchorX;
				int dstStep;
				if ((dstStep = scaled / stripCount) < 1) {
					dstStep = 1;
				}
				if (tiltVal < 0) {
					// For a negative tilt the squeezed part is right-aligned within the unsqueezed
					// width, and the source start is moved to match.
					clipLeft += width - width * Math.abs(tiltVal) / 90;
					srcLeft = screenX - anchorX + (endWidth - scaled) - (srcStep - dstStep);
				}
				int clipRight = clipLeft + scaled;
				int tileIdx = 1;
				// Draws stripCount - 1 strips of dstStep here; the last strip below takes the
				// remainder up to clipRight.
				while (tileIdx < stripCount) {
					++tileIdx;
					graphics.setClip(clipLeft, drawY, dstStep, height);
					graphics.drawImage(carSheet, srcLeft - offsetX, drawY - offsetY, Graphics.TOP | Graphics.LEFT);
					if (debugClipRects) {
						graphics.setClip(0, 0, 352, 416);
						graphics.setColor(0xFF0000);
						graphics.drawRect(clipLeft, drawY, dstStep - 1, height - 1);
					}
					clipLeft += dstStep;
					srcLeft -= srcStep - dstStep;
				}
				graphics.setClip(clipLeft, drawY, clipRight - clipLeft, height);
				graphics.drawImage(carSheet, srcLeft - offsetX, drawY - offsetY, Graphics.TOP | Graphics.LEFT);
				if (debugClipRects) {
					graphics.setClip(0, 0, 352, 416);
					graphics.setColor(0xFF0000);
					graphics.drawRect(clipLeft, drawY, clipRight - clipLeft - 1, height - 1);
				}
			} else {
				int delta = screenX - anchorX;
				int drawY = screenY - anchorY;
				int clipX = delta;
				if (flip != 0) {
					delta -= flip;
					// A negative flip moves the image right and trims the clip from the left; a
					// positive flip moves it left and trims the width from the right.
					if (flip < 0) {
						clipX -= flip;
						width += flip;
					} else {
						width -= flip;
					}
				}
				graphics.setClip(clipX, drawY, width, height);
				graphics.drawImage(carSheet, delta - offsetX + (attachMode == 1 ? bumpOffset : 0), drawY - offsetY, Graphics.TOP | Graphics.LEFT);
				if (debugClipRects) {
					graphics.setClip(0, 0, 352, 416);
					graphics.setColor(0xFF0000);
					graphics.drawRect(clipX, drawY, width - 1, height - 1);
				}
			}
			lastBottom = screenY - anchorY + height;
		}
		firstLayer = false;
		// Layer 4's last part leaves anchorX - width and layer 5 leaves -width in bumpOffset for
		// the layer attached next.
		if (layer == 4) {
			bumpOffset = anchorX - width;
			return;
		}
		if (layer == 5) {
			bumpOffset = -width;
		}
	}

	public static void clearSpriteMap() {
	    // With -1 everywhere, drawCars treats every type as having no sheet until loadLevel fills
	    // the maps again.
	    for (int i = 0; i < slotSpriteTypes.length; i++) {
	        slotSpriteTypes[i] = -1;
	    }
	    for (int i = 0; i < imageIndex.length; i++) {
	        imageIndex[i] = -1;
	    }
	}

	private static final void initTrack() {
		piecesWrapped = false;
		finishSegment = -1;
		pieceIndex = 0;
		pieceStart = 0;
		int segment = 0;
		int index = 0;
		int pass = 0;
		// Decodes the first three piece triples; each triple's first byte is a length that moves
		// the running segment.
		while (pass < 3) {
			decodeTrackPiece(segment, index);
			segment += trackPieces[index];
			index += 3;
			++pass;
		}
		if (playMode == 2 && trialTimes[0] > -1) {
			int total = 0;
			int i = 0;
			while (i < trackPieces.length) {
				total += trackPieces[i];
				i += 3;
			}
			// Twice the sum of all triple lengths minus the lengths of the last two triples.
			// Example: lengths 10, 20, 30 and 40 give 200 - 40 - 30 = 130.
			raceLength = total * 2 - trackPieces[trackPieces.length - 3] - trackPieces[trackPieces.length - 6];
		}
		int i = 0;
		// Fills all 512 detailBits entries with fresh random values.
		while (i < 512) {
			detailBits[i] = nextRandom();
			++i;
		}
	}

	public static void loadLevel() {
		if (currentTrack >= AppMain.levelIds.length || state != 1) {
			return;
		}
		loadedCount = 0;
		boolean[] typeNeeded = new boolean[carSheetResIds.length];
		byte idx;
		for (idx = 0; idx < opponentCounts[currentTrack]; ++idx) {
			byte value;
			// Course records are four bytes long, starting at byte 3. A type that is negative or
			// past carSheetResIds is skipped; a valid one is mapped to slot state 3 + idx.
			if ((value = courseData[currentTrack][3 + (idx << 2)]) <= -1 || value >= typeNeeded.length) continue;
			slotSpriteTypes[3 + idx] = value;
			typeNeeded[value] = true;
		}
		if (trafficEnabled[currentTrack]) {
			// Slot state 1, the state spawnCar sets, draws with trafficSpriteType's sheet when the level
			// enables it.
			slotSpriteTypes[1] = trafficSpriteType;
			typeNeeded[trafficSpriteType] = true;
		}
		if (playMode == 2 && trialTimes[0] > -1) {
			slotSpriteTypes[7] = recordCarSpriteType;
			typeNeeded[recordCarSpriteType] = true;
		}
		if (currentTrack >= 8) {
			slotSpriteTypes[8] = rivalSpriteType;
			typeNeeded[rivalSpriteType] = true;
		}
		for (idx = 0; idx < typeNeeded.length; ++idx) {
			if (!typeNeeded[idx]) continue;
			++loadedCount;
		}
		// The array is sized to the exact number of distinct types needed; imageIndex maps each
		// type to its position.
		sprites = new Image[loadedCount];
		byte spriteIdx = 0;
		for (int i2 = 0; i2 < typeNeeded.length; ++i2) {
			if (!typeNeeded[i2]) continue;
			byte[] bytes;
			// The first two bytes of the type's resource form the image id in Sprites.images.
			int imageId = (bytes = (byte[])Sprites.load(carSheetResIds[i2]))[0] << 8 | bytes[1] & 0xFF;
			sprites[spriteIdx] = Sprites.images[imageId];
			imageIndex[i2] = spriteIdx;
			++spriteIdx;
			Sprites.unload(carSheetResIds[i2]);
		}
		loadTrackData();
		// The type resources are released while track data is read and loaded again afterwards.
		for (int i2 = 0; i2 < typeNeeded.length; ++i2) {
			if (!typeNeeded[i2]) continue;
			Sprites.load(carSheetResIds[i2]);
		}
	}

	private static void loadTrackData() {
		Sprites.load(1);
		byte[] firstLayerData = (byte[])Sprites.get(1);
		int offset = 1;
		// Example: a first byte of 8 gives stepSize 1403 and 66 geometry rows, the last two being
		// leftSpriteIndex and rightSpriteIndex.
		segmentSize = firstLayerData[0];
		stepSize = 11224 / segmentSize;
		int count = 8 * segmentSize;
		count += 2;
		leftSpriteIndex = (short) (count - 2);
		rightSpriteIndex = (short) (count - 1);
		drawOffsetXEnd = new byte[count][];
		drawOffsetYEnd = new byte[count][];
		widthEnd = new byte[count][];
		heightEnd = new byte[count][];
		anchorXEnd = new byte[count][];
		anchorYEnd = new byte[count][];
		drawOffsetXStart = new byte[count][];
		drawOffsetYStart = new byte[count][];
		widthStart = new byte[count][];
		heightStart = new byte[count][];
		anchorXStart = new byte[count][];
		anchorYStart = new byte[count][];
		byte b = 0;
		while (b < 6) {
			// Resource 1 holds layers 0..5 and resource 2 holds layers 6 and 7. Resource 3 holds
			// the two extra rows and resources 4 and 5 hold the glyph points. Each resource is
			// read from byte 1.
			offset = readSegmentLayers(offset, firstLayerData, b * segmentSize, (b + 1) * segmentSize);
			++b;
		}
		Sprites.unload(1);
		Sprites.load(2);
		byte[] lastLayerData = (byte[])Sprites.get(2);
		offset = 1;
		b = 6;
		while (b < 8) {
			offset = readSegmentLayers(offset, lastLayerData, b * segmentSize, (b + 1) * segmentSize);
			++b;
		}
		Sprites.unload(2);
		Sprites.load(3);
		byte[] extraRowData = (byte[])Sprites.get(3);
		int sprStart;
		int sprEnd = (sprStart = 8 * segmentSize) + 2;
		readSegmentLayers(1, extraRowData, sprStart, sprEnd);
		Sprites.unload(3);
		Sprites.load(4);
		byte[] threeGlyphPoints = (byte[])Sprites.get(4);
		int spriteCount;
		spriteXEnd = new byte[spriteCount = 6 * segmentSize][];
		spriteYEnd = new byte[spriteCount][];
		spriteXStart = new byte[spriteCount][];
		spriteYStart = new byte[spriteCount][];
		readSpriteBlocks(0, 3 * segmentSize - 1, 1, threeGlyphPoints);
		Sprites.unload(4);
		Sprites.load(5);
		byte[] twoGlyphPoints = (byte[])Sprites.get(5);
		readSpriteBlocks(3 * segmentSize, spriteCount - 1, 1, twoGlyphPoints);
		Sprites.unload(5);
	}

	/**
	 * Fills the point rows from firstRow to lastRow inclusive. Each row is a count byte, then four bytes per
	 * point in the order x1, y1, x0, y0. A count of 0 gives empty arrays, and the method returns
	 * the offset after the last row.
	 */
	private static int readSpriteBlocks(int firstRow, int lastRow, int offset, byte[] data) {
		int pointCount;
		int row = firstRow;
		while (row <= lastRow) {
			pointCount = data[offset++] & 0xFF;
			spriteXEnd[row] = new byte[pointCount];
			spriteYEnd[row] = new byte[pointCount];
			spriteXStart[row] = new byte[pointCount];
			spriteYStart[row] = new byte[pointCount];

			for (int j = 0; j < pointCount; j++) {
				spriteXEnd[row][j] = data[offset++];
				spriteYEnd[row][j] = data[offset++];
				spriteXStart[row][j] = data[offset++];
				spriteYStart[row][j] = data[offset++];
			}
			++row;
		}
		return offset;
	}

	/**
	 * Fills rows startRow up to but not including endRow. Each row is a count byte, then twelve
	 * bytes per part. Returns the next offset so that calls can chain through one resource.
	 */
	private static int readSegmentLayers(int offset, byte[] data, int startRow, int endRow) {
		int partCount;

		for (int row = startRow; row < endRow; row++) {

			if ((partCount = data[offset++] & 0xFF) == 0) {
				drawOffsetXEnd[row] = null;
				drawOffsetYEnd[row] = null;
				widthEnd[row] = null;
				heightEnd[row] = null;
				anchorXEnd[row] = null;
				anchorYEnd[row] = null;
				drawOffsetXStart[row] = null;
				drawOffsetYStart[row] = null;
				widthStart[row] = null;
				heightStart[row] = null;
				anchorXStart[row] = null;
				anchorYStart[row] = null;
			} else {
				drawOffsetXEnd[row] = new byte[partCount];
				drawOffsetYEnd[row] = new byte[partCount];
				widthEnd[row] = new byte[partCount];
				heightEnd[row] = new byte[partCount];
				anchorXEnd[row] = new byte[partCount];
				anchorYEnd[row] = new byte[partCount];
				drawOffsetXStart[row] = new byte[partCount];
				drawOffsetYStart[row] = new byte[partCount];
				widthStart[row] = new byte[partCount];
				heightStart[row] = new byte[partCount];
				anchorXStart[row] = new byte[partCount];
				anchorYStart[row] = new byte[partCount];

				for (int part = 0; part < partCount; part++) {
					drawOffsetXEnd[row][part] = data[offset++];
					drawOffsetYEnd[row][part] = data[offset++];
					widthEnd[row][part] = data[offset++];
					heightEnd[row][part] = data[offset++];
					anchorXEnd[row][part] = data[offset++];
					anchorYEnd[row][part] = data[offset++];
					drawOffsetXStart[row][part] = data[offset++];
					drawOffsetYStart[row][part] = data[offset++];
					widthStart[row][part] = data[offset++];
					heightStart[row][part] = data[offset++];
					anchorXStart[row][part] = data[offset++];
					anchorYStart[row][part] = data[offset++];
				}
			}

		}
		return offset;
	}

	// sorts the draw order by depth, farthest first
	private static final void sortByDepth(int lo, int hi) {
		// Ranges run from lo up to but not including hi, and fewer than two entries need no
		// sorting. Entries at least as deep as the pivot gather on the left, the pivot is swapped
		// into place, and each side is sorted.
		if (hi > lo + 1) {
			int pivot = carDepths[drawOrder[lo]];
			int left = lo + 1;
			int right = hi;
			while (left < right) {
				if (carDepths[drawOrder[left]] >= pivot) {
					++left;
					continue;
				}
				--right;
				swapSlots(left, right);
			}
			--left;
			swapSlots(left, lo);
			sortByDepth(lo, left);
			sortByDepth(right, hi);
		}
	}

	private static final void swapSlots(int a, int b) {
		byte tmp = drawOrder[a];
		drawOrder[a] = drawOrder[b];
		drawOrder[b] = tmp;
	}

	// copies the triples of a chunk, reversed when not driving forward
	public static void loadTrackChunk(int index) {
		Sprites.load(index);
		byte[] bs;
		// trackPieces is as long as the whole resource; bytes past the last complete triple stay
		// 0.
		trackPieces = new byte[(bs = (byte[])Sprites.get(index)).length];
		int chunk = 0;
		while (chunk < bs.length / 3) {
			int pos = chunk * 3;
			if (forward) {
				trackPieces[pos] = bs[pos];
				trackPieces[pos + 1] = bs[pos + 1];
				trackPieces[pos + 2] = bs[pos + 2];
			} else {
				// Example with 9 bytes: triple 0 lands at 6 and triple 2 at 0, each keeping its
				// inner byte order.
				int rev = bs.length - 3 - pos;
				trackPieces[rev] = bs[pos];
				trackPieces[rev + 1] = bs[pos + 1];
				trackPieces[rev + 2] = bs[pos + 2];
			}
			++chunk;
		}
		Sprites.unload(index);
	}

    /*
     * Decodes a looping list of three-byte entries into 512-slot ring arrays, loads course and bank
     * tables from resources, keeps a 128-byte settings record, and steps menu selection. loadBank must
     * run first, since decodeTrackPiece reads gameMode and the typeFlags, typeReversedRates, typeForwardRates and pieceTypes
     * arrays it fills. Each advanceTrackPiece call with the current time moves at most one entry forward
     * and decodes the entry two places ahead of it. saveSettings and loadSettings share the record "G"
     * and must keep the same field order, offsets and array lengths.
     */

   // Expands one sequence entry into the 512-slot ring buffers, starting at startSegment.
   private static void decodeTrackPiece(int startSegment, int offset) {
      // lane is the segment folded into 0..511, so segment 515 writes slot 3.
      int segment = startSegment;
      int lane = startSegment & 0x1ff;

      while(offset >= trackPieces.length) {
         offset -= trackPieces.length;
      }

      byte count = trackPieces[offset];
      // count must be nonzero or this division throws; for example, step byte 2 and count 4 give
      // -(8192)/4 = -2048.
      int step = -(trackPieces[offset + 1] << 12) / count;
      // offset is always a multiple of 3 here, so offset/3 is the entry number that selects the
      // piece type byte.
      int id = pieceTypes[offset / 3] & 255;
      int bits = typeFlags[id];
      byte reversedRate = typeReversedRates[id];
      byte forwardRate = typeForwardRates[id];
      // Shift binds after the multiply, so byte 0 gives 256 - 32 = 224, byte 127 gives 256 and
      // byte -128 gives 192, keeping height in 192..256.
      short height = (short)(256 - (64 * (128 - trackPieces[offset + 2]) >> 8));
      for(int field = 0; field < 4; ++field) {
         shapeCounters[field] = 0;
      }

      // After either reduction only bit 2 or 67108864 plus 4194304 can remain, and none of those
      // are in 402653232, so the shape loop below is skipped for such entries.
      if ((bits & 2) != 0) {
         bits = 2 | bits & 4194304;
      } else if ((bits & 67108864) != 0) {
         bits = 67108864 | bits & 4194304;
      }

      for(int i = 0; i < count; ++i) {
         int bitsOut = bits;
         int loopFlag = 0;
         if (i == 0) {
            // bitsOut was copied before this, so segment 0 keeps the 0x300 bits while every later
            // segment of the piece has them cleared.
            bits &= ~0x300;
            if ((bits & 1) != 0) {
               loopFlag = 1;
            }
         } else if (i == count - 1 && (bits & 1) != 0) {
            loopFlag = 1;
         }

         // Only after the entry list has wrapped do the first two segments of piece 0 get bit
         // 8388608, and finishSegment records the segment of the first.
         if (i < 2 && offset == 0 && piecesWrapped) {
            bitsOut |= 8388608;
            if (i == 0) {
               finishSegment = segment;
            }
         }

         // This reads the value left in this lane by an earlier pass, before it is overwritten
         // below.
         int word = detailBits[lane];
         if (gameMode != 1 && (bits & 402653232) != 0) {
            for(int field = 0; field < 4; ++field) {
               if ((bits & bitMasks[field]) != 0) {
                  // A negative counter hides the field: its mask is removed from bitsOut until the
                  // counter climbs back to zero.
                  if (shapeCounters[field] < 0) {
                     bitsOut &= ~bitMasks[field];
                  } else if (shapeCounters[field] > 3) {
                     // A field that has counted past 3 draws from word. On a zero low bit it is
                     // hidden for 6 to 13 segments and gets a new 3-bit value in shapeValues.
                     if ((word & 1) == 0) {
                        int tmp = word >> 1;
                        shapeCounters[field] = -((tmp & 7) + 6);
                        tmp >>= 3;
                        shapeValues[field] = (byte)(tmp & 7);
                        // This shift is two, not three, so the next draw overlaps the top bit of
                        // the value just taken.
                        tmp >>= 2;
                        word = tmp;
                     }

                     word >>= 1;
                  }

                  shapeCounters[field]++;
               }
            }

            // four 3-bit values packed into one short
            tileShapes[lane] = (short)(shapeValues[0] | shapeValues[1] << 3 | shapeValues[2] << 6 | shapeValues[3] << 9);
         }

         detailBits[lane] = nextRandom();
         curves[lane] = step;
         segmentHeights[lane] = height;
         reversedSpawnRates[lane] = reversedRate;
         forwardSpawnRates[lane] = forwardRate;
         effectTypes[lane] = -1;
         // A 1-in-16 test on bits 1..4 of nextRandom() adds effect 0 at offset (x & 511) - 255,
         // in -255..256.
         if ((nextRandom() >>> 1 & 15) == 0) {
            effectTypes[lane] = 0;
            effectOffsets[lane] = (nextRandom() & 511) - 255;
            if ((bits & 4194304) != 0) {
               // With bit 4194304 the offset is folded toward zero by 128; for example -200
               // becomes -72 and 256 becomes 128.
               if (effectOffsets[lane] <= -128) {
                  effectOffsets[lane] += 128;
               } else if (effectOffsets[lane] >= 128) {
                  effectOffsets[lane] -= 128;
               }
            }
         }

         // On even lanes the slot's position in each group of eight picks one of four offset
         // bands, each set by its own flag. Slot 0 gives -224..-161, slot 2 gives -96..-33, slot 4
         // gives 32..95 and slot 6 gives 160..223. Such a lane is marked effect 1, replacing any
         // effect 0 set above.
         if ((bitsOut & 122880) != 0 && (lane & 1) == 0) {
            int shaped = 0;
            if ((lane & 7) == 0 && (bitsOut & 8192) != 0) {
               effectOffsets[lane] = (nextRandom() & 63) - 256 + 64 - 32;
               shaped = 1;
            } else if ((lane & 7) == 2 && (bitsOut & 16384) != 0) {
               effectOffsets[lane] = (nextRandom() & 63) - 128 + 64 - 32;
               shaped = 1;
            } else if ((lane & 7) == 4 && (bitsOut & 32768) != 0) {
               effectOffsets[lane] = (nextRandom() & 63) + 32;
               shaped = 1;
            } else if ((lane & 7) == 6 && (bitsOut & 65536) != 0) {
               effectOffsets[lane] = (nextRandom() & 63) + 128 + 32;
               shaped = 1;
            }

            if (shaped == 1) {
               effectTypes[lane] = 1;
            }
         }

         flags[lane] = bitsOut;
         loopFlags[lane] = (byte)loopFlag;
         ++lane;
         if (lane == 512) {
            lane = 0;
         }

         ++segment;
      }

   }

   /**
    * Does nothing until segment reaches the end of the current entry (pieceStart plus its length byte).
    * Only one entry is consumed per call, even if segment is several entries ahead.
    */
   private static void advanceTrackPiece(int segment) {
      byte length = trackPieces[pieceIndex * 3];
      int pieceEnd = pieceStart + length;
      if (segment < pieceEnd) {
         return;
      }

      pieceStart = pieceEnd;
      ++pieceIndex;
      // Wrapping pieceIndex to 0 also raises piecesWrapped, which decodeTrackPiece reads for entry 0.
      if (pieceIndex == trackPieces.length / 3) {
         pieceIndex = 0;
         piecesWrapped = true;
      }

      // decode two entries ahead of the current one
      int idx = pieceIndex * 3;
      int startSegment = pieceEnd;

      // Adds the lengths of the current and next entry. For example, pieceEnd 100 with lengths 10
      // and 12 at entries 5 and 6 decodes entry 7 at startSegment 122.
      for(int n = 0; n < 2; ++n) {
         startSegment += trackPieces[idx];
         idx += 3;
         if (idx == trackPieces.length) {
            idx = 0;
         }
      }

      decodeTrackPiece(startSegment, idx);
   }

   public static void loadTables() {
      Sprites.load(0);
      byte[] data = (byte[])Sprites.get(0);

      int pos = 1;
      int count;
      // Resource 0 holds an unsigned count, then per course a visited byte (nonzero means true), a
      // length byte, and length*4 data bytes; length 3 reads 12 bytes.
      trafficEnabled = new boolean[count = data[0] & 255];
      opponentCounts = new byte[count];
      courseData = new byte[count][];

      int idx;
      for(idx = 0; idx < count; ++idx) {
         trafficEnabled[idx] = data[pos++] != 0;

         byte len = data[pos++];
         opponentCounts[idx] = len;
         courseData[idx] = new byte[len << 2];

         for(int j = 0; j < len << 2; ++j) {
            courseData[idx][j] = data[pos++];
         }
      }

      Sprites.unload(0);
   }

   public static void loadBank(int id) {
      Sprites.load(id);
      byte[] data = (byte[])Sprites.get(id);
      int pos = 0;
      ++pos;
      // Header bytes 0..3 are gameMode, trackChunkIndex, a direction byte (0 means forward) and
      // backgroundFrame; byte 4 is the piece type count.
      gameMode = data[0];
      ++pos;
      trackChunkIndex = data[1];
      ++pos;
      forward = data[2] == 0;

      ++pos;
      backgroundFrame = data[3];
      ++pos;
      byte count;
      typeFlags = new int[count = data[4]];
      typeReversedRates = new byte[count];
      typeForwardRates = new byte[count];

      int idx;
      // Each piece type record is six bytes: its flags as a big-endian int, then the reversed and the
      // forward spawn rate.
      for(idx = 0; idx < count; ++idx) {
         typeFlags[idx] = readInt(data, pos);
         pos += 4;
         typeReversedRates[idx] = data[pos++];
         typeForwardRates[idx] = data[pos++];
      }

      int seqLen;
      pieceTypes = new byte[seqLen = data[pos++] & 255];

      for(idx = 0; idx < seqLen; ++idx) {
         if (forward) {
            pieceTypes[idx] = data[pos++];
         } else {
            // A nonzero direction byte stores the sequence reversed, so the last byte read lands
            // in slot 0.
            pieceTypes[seqLen - 1 - idx] = data[pos++];
         }
      }

      Sprites.unload(id);
   }

   // big-endian 32-bit read
   private static final int readInt(byte[] data, int offset) {
      return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
   }

   public static void saveSettings() {
      byte[] data = new byte[128];
      int pos = 0;
      // data[0] holds the saveFlag value from before this save; the flag is set true only after
      // writeRecord returns.
      data[0] = (byte)(AppMain.saveFlag ? 1 : 0);
      data[1] = (byte)(metricUnits ? 1 : 0);
      data[2] = (byte)(careerCompleted ? 1 : 0);
      data[3] = (byte)tracksCleared;
      // a pending value (> -1) is stored in place of the current one
      data[4] = originalCar > -1 ? originalCar : selectedCar;

      pos = writeInt(data, 5, gold);

      // Layout after the int gold at bytes 5..8: a pair per upgrade slot, all savedTunings bytes, one
      // byte per enabled flag, four per best time, then bestBonus and bestScore; it all must fit
      // in 128 bytes.
      for(int idx = 0; idx < upgradeLevels.length; ++idx) {
         data[pos++] = keptTuning[idx] > -1 ? keptTuning[idx] : upgradeLevels[idx];
         data[pos++] = (byte)(upgradeReady[idx] ? 1 : 0);
      }

      for(int idx = 0; idx < savedTunings.length; ++idx) {
         for(int j = 0; j < savedTunings[idx].length; ++j) {
            data[pos++] = savedTunings[idx][j];
         }
      }

      for(int idx = 0; idx < enabled.length; ++idx) {
         data[pos++] = (byte)(enabled[idx] ? 1 : 0);
      }

      for(int idx = 0; idx < bestTimes.length; ++idx) {
         pos = writeInt(data, pos, bestTimes[idx]);
      }

      pos = writeInt(data, pos, bestBonus);
      pos = writeInt(data, pos, bestScore);

      try {
         GameLoop.writeRecord(data, "G");
         AppMain.saveFlag = true;
      } catch (Exception e) {
      }

   }

   // Returns whether the record store exists; deletes it afterwards when asked to.
   public static boolean probeRecordStore(String name, boolean delete) {
      RecordStore store = null;

      boolean result;
      try {
         // Passing false means a missing store is not created, so opening fails instead.
         store = RecordStore.openRecordStore(name, false);
         if (store == null) {
            return false;
         }

         return true;
      } catch (Exception e) {
         result = false;
      } finally {
         // finally runs on the true path too, so the store is closed and, when delete is set,
         // removed before true is returned. If opening threw, store is null and this close throws,
         // so the method returns false without deleting.
         try {
            store.closeRecordStore();
            if (delete) {
               RecordStore.deleteRecordStore(name);
            }
         } catch (Exception e) {
            return false;
         }

      }

      return result;
   }

   public static boolean loadSettings() {
      if (!probeRecordStore("G", false)) {
         return false;
      } else {
         // Fields are read in the order saveSettings writes them, and the arrays must already have
         // their saved lengths. An exception partway returns false but leaves the fields read so
         // far changed.
         try {
            byte[] data = GameLoop.readRecord("G");
            int pos = 0;
            ++pos;
            AppMain.saveFlag = data[0] == 1;
            ++pos;
            metricUnits = data[1] == 1;
            ++pos;
            careerCompleted = data[2] == 1;
            ++pos;
            tracksCleared = data[3];
            ++pos;
            selectedCar = data[4];
            // Clears the pending value so a later save writes the loaded selectedCar.
            originalCar = -1;
            slotSpriteTypes[2] = selectedCar;
            gold = readInt(data, 5);

            pos += 4;

            for(int idx = 0; idx < upgradeLevels.length; ++idx) {
               upgradeLevels[idx] = data[pos++];
               // No kept tuning is pending after a load.
               keptTuning[idx] = -1;
               upgradeReady[idx] = data[pos++] == 1;
            }

            for(int idx = 0; idx < savedTunings.length; ++idx) {
               for(int j = 0; j < savedTunings[idx].length; ++j) {
                  savedTunings[idx][j] = data[pos++];
               }
            }

            for(int idx = 0; idx < enabled.length; ++idx) {
               enabled[idx] = data[pos++] == 1;
            }

            for(int idx = 0; idx < bestTimes.length; ++idx) {
               bestTimes[idx] = readInt(data, pos);
               pos += 4;
            }

            bestBonus = readInt(data, pos);
            pos += 4;
            bestScore = readInt(data, pos);
            return true;
         } catch (Exception e) {
            return false;
         }
      }
   }

   // big-endian 32-bit write; returns the position after the written bytes
   private static int writeInt(byte[] data, int pos, int value) {
      data[pos++] = (byte)(value >> 24 & 255);
      data[pos++] = (byte)(value >> 16 & 255);
      data[pos++] = (byte)(value >> 8 & 255);
      data[pos++] = (byte)(value & 255);
      return pos;
   }

   /**
    * menuItems[1] is used while popupMode is nonzero; otherwise menuItems[0] is used and
    * showNextMessage is called. A stored cursorDir moves the selection one step and is then
    * cleared, so each request acts only once.
    */
   private static void advanceTime(int delta) {
      animTick += delta;
      Menu menu = menuItems[0];
      if (popupMode != 0) {
         menu = menuItems[1];
      } else {
         showNextMessage();
      }

      if (cursorDir != 0) {
         if (cursorDir < 0) {
            menu.scrollDown();
         } else {
            menu.scrollUp();
         }

         cursorDir = 0;
      }

   }

    /*
     * Builds and paints the menu screens around a race: upgrades, car choice, the rival list, the
     * results table, cup and intro messages, and the track map, all chosen by the static state byte.
     * init() reads the shared static race data (selected track and car, player time and place,
     * records, money, tuning) to build the title layout, button rows and list texts, and queues
     * messages. It ends with moveSelection(0), which lays out the one adjustable item and may shrink
     * maxPanelHeight to fit. The paint methods reuse headerBottom and the layouts set there, so init
     * must run for the current state before painting. For results, init also moves rival times, pays
     * the prize and unlocks the next track.
     */

    /**
     * Time-trial set-up, run by init before the current tuning is stored as the car's: puts back
     * the career tuning that an earlier run kept aside in keptTuning, so that loadTuning keeps it
     * aside again and saveSettings still writes it.
     */
    private static void prepareTimeTrial() {
        originalCar = -1;
        for (int idx = 0; idx < keptTuning.length; idx++) {
            if (keptTuning[idx] > -1) {
                upgradeLevels[idx] = keptTuning[idx];
            }
        }
    }

    /**
     * Rebuilds the whole screen for the current state: title, header height, button rows and item
     * arrays are reset, then the state-specific branch fills lists and queues messages, and
     * moveSelection(0) lays out the adjustable item without moving the cursor.
     */
    public final void init() {
        animTick = 0;
        String title;
        if (state == 6) {
            title = Sprites.getText(cupTitleIds[currentTrack >> 2]);
        } else if (state == 8) {
            title = Sprites.getText(AppMain.levelIds[currentTrack]);
        } else {
            title = Sprites.getText(screenTitleIds[state - 2]);
        }
        // State 2 wraps its title at 264 pixels instead of 344.
        titleLayout = new ItemLayout(title, state == 2 ? 264 : 344);
        titleLayout.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        padding = 7;
        if (titleLayout.height > 40) {
            headerBottom = titleLayout.height;
        } else {
            headerBottom = 40;
        }
        listTop = headerBottom;
        maxPanelHeight = 170;
        statsPanelWidth = 190;
        panelX = 180;
        for (int row = 0; row < 2; row++) {
            menuItems[row].reset();
        }
        menuItems[0].setPlacement(11, headerBottom);
        cursorDir = 0;
        itemTexts = null;
        buttonLabels = null;
        rowKinds = null;
        // Height left for list content below the header, with padding taken off top and bottom.
        contentHeight = getFooterY() - headerBottom - (padding << 1);
        buttonLabels = new ItemLayout[2];
        // One slot per adjustable item of this screen, sized from itemCounts.
        itemTexts = new ItemLayout[itemCounts[state - 2]];
        popupMode = 0;
        menuItems[1].setPlacement(12, 308);
        switch (state) {
            case 2:
                // State 2 posts event 27 and then runs the state 3 setup below as well.
                GameLoop.enqueue(27, this);
                // falls through
            case 3:
                menuItems[0].setPlacement(12, 308);
                // In playMode 1 only this message is queued; car and track specific setup is
                // skipped.
                if (playMode == 1) {
                    enqueue(163, 12);
                } else if (state == 3) {
                    // first car that is available
                    selectedCar = -1;
                    // Starts at -1 and stops on the first car whose status is not negative.
                    do {
                        selectedCar++;
                    } while (bannerIds[selectedCar] < 0);
                    if (playMode == 2) {
                        // Time trial: the current tuning is stored as this car's saved tuning, and
                        // the message depends on whether a record exists.
                        prepareTimeTrial();
                        for (int slot = 0; slot < upgradeLevels.length; slot++) {
                            savedTunings[selectedCar][slot] = upgradeLevels[slot];
                        }
                        if (trialTimes[0] == -1) {
                            enqueue(160, 12);
                        } else {
                            enqueue(161, 12);
                        }
                    } else if (currentTrack == 0) {
                        enqueue(169, 15);
                        enqueue(84, 15);
                    }
                } else if (state == 2) {
                    // Upgrade screen messages appear only on tracks 0, 4 and 8, the first track of
                    // each group of four.
                    switch (currentTrack) {
                        case 0:
                            enqueue(85, 12);
                            enqueue(122, 12);
                            break;
                        case 4:
                            enqueue(120, 13);
                            break;
                        case 8:
                            enqueue(121, 14);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 4:
            case 5:
                {
                    // Two buttons placed padding * 2 in from the left and right edges of the 352
                    // pixel width.
                    menuItems[0].setPlacement(14, padding << 1);
                    menuItems[0].setPlacement(12, 352 - (padding << 1));
                    if (state == 4) {
                        if (playMode == 0) {
                            if (currentTrack == 0) {
                                enqueue(168, 12);
                            } else if (currentTrack == 3) {
                                enqueue(166, 12);
                            }
                        }
                        // State 4 lists the rivals of the selected track: rank, rival name, a
                        // second text line, and the rival's icon.
                        String[] lines = new String[trackRivals[currentTrack].length];
                        short[] icons = new short[trackRivals[currentTrack].length];
                        // Two font settings in MIDP constants, bold then plain.
                        int[] fontFaces = {Font.FACE_PROPORTIONAL, Font.FACE_PROPORTIONAL};
                        int[] fontStyles = {Font.STYLE_BOLD, Font.STYLE_PLAIN};
                        int[] fontSizes = {Font.SIZE_SMALL, Font.SIZE_SMALL};
                        rowKinds = new byte[lines.length];
                        for (int row = 0; row < lines.length; row++) {
                            lines[row] = new StringBuffer().append(row + 1).append(". ")
                                    .append(Sprites.getText(rivalData[trackRivals[currentTrack][row]][0])).toString();
                            lines[row] = new StringBuffer().append(lines[row]).append("\n")
                                    .append(Sprites.getText(rivalData[trackRivals[currentTrack][row]][1])).toString();
                            icons[row] = rivalData[trackRivals[currentTrack][row]][2];
                            rowKinds[row] = 1;
                        }
                        setMenuItems(0, lines, icons, false, null, true, fontFaces, fontStyles, fontSizes, 0);
                        // Ends state 4 here; everything below in this block is the state 5 results
                        // screen.
                        break;
                    }
                    AppMain.initDone = false;
                    String[] lines;
                    int[] times;
                    // Races with rivals: one row per rival plus the player's row, with times
                    // copied from finishTimes in rival order.
                    if (playMode != 2) {
                        if (playerPlace == 0) {
                            if (playMode == 0) {
                                switch (currentTrack) {
                                    case 7:
                                        enqueue(139, 12);
                                        break;
                                    default:
                                        enqueue(157, 12);
                                        break;
                                }
                            } else {
                                enqueue(157, 12);
                            }
                        } else {
                            enqueue(95, 12);
                            if (tracksCleared > 0 && hintPending) {
                                hintPending = false;
                                enqueue(167, 12);
                            }
                        }
                        lines = new String[trackRivals[currentTrack].length + 1];
                        times = new int[trackRivals[currentTrack].length];
                        for (int row = 0; row < times.length; row++) {
                            times[row] = finishTimes[row];
                        }
                    } else {
                        // Time trial: with no record the run becomes the record and is shown
                        // alone; otherwise record and run are shown as two rows.
                        if (trialTimes[0] == -1) {
                            trialTimes[0] = raceTime;
                            lines = new String[1];
                            enqueue(162, 12);
                        } else {
                            trialTimes[1] = raceTime;
                            lines = new String[2];
                        }
                        times = new int[lines.length];
                        for (int row = 0; row < lines.length; row++) {
                            times[row] = trialTimes[row];
                        }
                    }
                    // Ascending copy of times; the original array still maps each time to its
                    // rival index.
                    int[] sorted = sortAscending(times);
                    short[] icons = new short[lines.length];
                    int[][] colors = new int[lines.length][];
                    int[] fontFaces = {Font.FACE_PROPORTIONAL, Font.FACE_PROPORTIONAL, Font.FACE_PROPORTIONAL};
                    int[] fontStyles = {Font.STYLE_BOLD, Font.STYLE_ITALIC, Font.STYLE_BOLD};
                    int[] fontSizes = {Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_SMALL};
                    rowKinds = new byte[lines.length];
                    if (playMode != 2) {
                        // spread the rival times so that they keep the player's place and differ by more than 100
                        int first = 1;
                        int last = playerPlace;
                        // Pass 0 moves rivals ahead of the player (indexes 1 to playerPlace - 1),
                        // pass 1 those from playerPlace to the end. Example: playerPlace 1,
                        // raceTime 5000, rivals 4950, 5020, 5050, random bytes 50 then 20: pass
                        // 0 does nothing, pass 1 moves 5020 to 5000 + 100 + 50 = 5150, then 5050,
                        // now within 100 of 5150, to 5150 + 100 + 20 = 5270.
                        for (int pass = 0; pass < 2; pass++) {
                            for (int pos = first; pos < last; pos++) {
                                if (pos >= playerPlace && sorted[pos] <= raceTime + 100
                                        || pos > 0 && sorted[pos] <= sorted[pos - 1] + 100) {
                                    int newTime;
                                    if (pass == 0 && pos < playerPlace) {
                                        // A rival ahead lands 100 after the one before it plus a
                                        // random step below the leftover gap shared among the
                                        // rivals still to place before the player, and never later
                                        // than raceTime - 100.
                                        if ((newTime = sorted[pos - 1] + 100
                                                + (nextRandom() & 0xff) % ((raceTime - 100 - sorted[pos - 1]) / (playerPlace - pos))) >= raceTime - 100) {
                                            newTime = raceTime - 100;
                                        }
                                    } else if (pos == playerPlace) {
                                        // The masked random value is 0 to 255, so the first rival
                                        // behind the player finishes 100 to 355 after the player.
                                        newTime = raceTime + 100 + (nextRandom() & 0xff) % 1000;
                                    } else {
                                        newTime = sorted[pos - 1] + 100 + (nextRandom() & 0xff) % 1000;
                                    }
                                    // The first equal entry in times is changed too, so times and
                                    // sorted keep holding the same set of values.
                                    for (int index = 0; index < times.length; index++) {
                                        if (times[index] == sorted[pos]) {
                                            times[index] = newTime;
                                            break;
                                        }
                                    }
                                    sorted[pos] = newTime;
                                }
                            }
                            first = playerPlace;
                            last = lines.length - 1;
                        }
                        // A player placed last whose time beats the slowest rival gets a time 100
                        // to 355 after that rival.
                        if (playerPlace == lines.length - 1 && raceTime < sorted[lines.length - 2]) {
                            raceTime = sorted[lines.length - 2] + 100 + (nextRandom() & 0xff) % 1000;
                        }
                    }
                    // Rows are filled in place order; each non-player row takes the next sorted
                    // time, looks up the first unused matching entry in times, and marks it -1 so
                    // an equal time maps to a different rival.
                    int sortedIndex = 0;
                    int entry = -1;
                    for (int row = 0; row < lines.length; row++) {
                        int time;
                        String name;
                        if (playMode == 2 || playerPlace != row) {
                            for (int index = 0; index < times.length; index++) {
                                if (sorted[sortedIndex] == times[index]) {
                                    entry = index;
                                    break;
                                }
                            }
                            time = times[entry];
                            times[entry] = -1;
                            if (playMode != 2) {
                                name = Sprites.getText(rivalData[trackRivals[currentTrack][entry]][0]);
                                rowKinds[row] = 1;
                                icons[row] = rivalData[trackRivals[currentTrack][entry]][2];
                            } else {
                                // In time trial entry 0 is the stored record and entry 1 the
                                // latest run.
                                if (entry == 0) {
                                    name = Sprites.getText(102);
                                } else {
                                    name = Sprites.getText(103);
                                }
                                icons[row] = 820;
                            }
                            colors[row] = new int[]{16777215, 16777215, 16776960};
                            sortedIndex++;
                        } else {
                            time = raceTime;
                            name = Sprites.getText(104);
                            rowKinds[row] = 2;
                            icons[row] = 820;
                            colors[row] = new int[]{16777215, 16777215, 16776960};
                        }
                        splitTime(time);
                        lines[row] = new StringBuffer().append(row + 1).append(". ").append(name).append("\n")
                                .append(timeParts[0] < 10 ? "0" : "").append(timeParts[0]).append(":")
                                .append(timeParts[1] < 10 ? "0" : "").append(timeParts[1]).append(":")
                                .append(timeParts[2] < 10 ? "0" : "").append(timeParts[2]).toString();
                        short prizeBase;
                        // Base share for the row: base 1000 at 50 percent gives 500.
                        int prize = (prizeBase = prizeBases[currentTrack / 4]) * placePercents[row] / 100;
                        // The last row never pays, even for the player. On the player's row the
                        // bonus joins the base and tuning slot 3 adds 5 points per level: base
                        // 1000, bonus 200, 50 percent and level 2 give 1200 * 60 / 100 = 720.
                        if (row == lines.length - 1) {
                            prize = 0;
                        } else if (playerPlace == row) {
                            prize = (prizeBase + bonus) * (placePercents[playerPlace] + 5 * upgradeLevels[3]) / 100;
                            if (bonus > bestBonus) {
                                bestBonus = bonus;
                            }
                        }
                        if (playMode == 0) {
                            // When tracksCleared is one less than the track count, the first row
                            // shows a fixed 1000000.
                            if (row == 0 && tracksCleared == AppMain.levelIds.length - 1) {
                                prize = 1000000;
                            }
                            lines[row] = new StringBuffer().append(lines[row]).append("\n + $").append(prize).toString();
                        } else if (playMode == 1) {
                            // playMode 1 pays half, and the halved amount is what is shown.
                            prize >>= 1;
                            lines[row] = new StringBuffer().append(lines[row]).append("\n + $").append(prize).toString();
                        }
                        // Only the player's row adds to money, and it makes every upgrade ready
                        // again.
                        if (playMode != 2 && playerPlace == row) {
                            gold += prize;
                            for (int index = 0; index < upgradeReady.length; index++) {
                                upgradeReady[index] = true;
                            }
                        }
                    }
                    setMenuItems(0, lines, icons, false, colors, true, fontFaces, fontStyles, fontSizes, 0);
                    // Winning in playMode 0 unlocks and selects the next track; unlocking the last
                    // one also unlocks car 3, sets careerCompleted and saves the current tuning for
                    // this car.
                    if (playMode == 0 && playerPlace == 0) {
                        tracksCleared++;
                        if (tracksCleared == AppMain.levelIds.length) {
                            enabled[3] = true;
                            careerCompleted = true;
                            for (int slot = 0; slot < upgradeLevels.length; slot++) {
                                savedTunings[selectedCar][slot] = upgradeLevels[slot];
                            }
                        }
                        currentTrack = tracksCleared;
                    }
                    GameLoop.enqueue(27, this);
                    break;
                }
            case 6:
                // Ids of -1 in the cup and intro message tables are gaps and are skipped.
                for (int index = 0; index < trackMessageIds[currentTrack].length; index++) {
                    if (trackMessageIds[currentTrack][index] > -1) {
                        enqueue(trackMessageIds[currentTrack][index], trackMessageSpeakers[currentTrack][index]);
                    }
                }
                break;
            case 7:
                for (int index = 0; index < introMessageIds.length; index++) {
                    if (introMessageIds[index] > -1) {
                        enqueue(introMessageIds[index], introMessageSpeakers[index]);
                    }
                }
                break;
            default:
                break;
        }
        // Step 0 rebuilds the adjustable item for the current cursor without moving it.
        moveSelection(0);
        dirty = false;
    }

    /**
     * Insertion sort into a new array, with -1 as the empty-slot marker, so inputs are expected to
     * be non-negative; equal values keep input order. Example: 300, 100, 200 gives 300, then 100
     * shifted in front, then 200 inserted between, ending 100, 200, 300.
     */
    private static int[] sortAscending(int[] values) {
        int[] sorted = new int[values.length];
        for (int index = 0; index < sorted.length; index++) {
            sorted[index] = -1;
        }
        for (int index = 0; index < values.length; index++) {
            int value = values[index];
            int pos = 0;
            while (pos < sorted.length) {
                if (sorted[pos] == -1) {
                    sorted[pos] = value;
                    break;
                }
                if (value >= sorted[pos]) {
                    pos++;
                    continue;
                }
                // The last slot is still -1 here because fewer values than slots have been placed,
                // so nothing is lost by the shift.
                for (int shift = sorted.length - 1; shift > pos; shift--) {
                    sorted[shift] = sorted[shift - 1];
                }
                sorted[pos] = value;
                break;
            }
        }
        return sorted;
    }

    /**
     * Moves the cursor of the current screen by step with wrap-around and rebuilds itemTexts[0]
     * for the new choice: state 2 walks upgrade slots, state 3 walks available cars. It then
     * lowers maxPanelHeight so header, list and panel fit in getFooterY, and recenters the
     * panel.
     */
    private void moveSelection(int step) {
        hasExtra = true;
        int width = 338;
        if (state == 2) {
            upgradeSlot += step;
            if (upgradeSlot > upgradeIcons.length - 1) {
                upgradeSlot = 0;
            } else if (upgradeSlot < 0) {
                upgradeSlot = (byte) (upgradeIcons.length - 1);
            }
            // At most two layout passes: if header, list and panel overflow after the first,
            // maxPanelHeight is cut to the space left and the text is laid out again.
            for (int attempt = 0; attempt < 2; attempt++) {
                if (hasExtra) {
                    if (bonusItems != null) {
                        width = 280;
                    } else {
                        width = 305;
                    }
                }
                String price = null;
                // Levels 0 to 3 show the next price from upgradePrices[slot][level]; level 4 and
                // above is maxed and shows text 159 on its own line instead.
                if (upgradeLevels[upgradeSlot] < 4) {
                    price = new StringBuffer().append(upgradePrices[upgradeSlot][upgradeLevels[upgradeSlot]]).toString();
                }
                StringBuffer text = new StringBuffer().append(Sprites.getText(optionTextIds[upgradeSlot]));
                StringBuffer detail;
                String suffix;
                if (upgradeLevels[upgradeSlot] >= 4) {
                    detail = new StringBuffer().append("\n");
                    suffix = Sprites.getText(159);
                } else {
                    detail = new StringBuffer().append(" ").append(price).append("$.");
                    // A slot that is not ready shows the same extra line after its price.
                    suffix = upgradeReady[upgradeSlot] ? "" : new StringBuffer().append("\n").append(Sprites.getText(159)).toString();
                }
                itemTexts[0] = new ItemLayout(text.append(detail.append(suffix).toString()).toString(), width);
                int used = headerBottom + measureListHeight(true);
                int height = getFooterY();
                if (used + maxPanelHeight <= height) {
                    break;
                }
                maxPanelHeight = height - used;
                if (used + maxPanelHeight > height) {
                    hasExtra = false;
                }
            }
        } else if (state == 3) {
            if (playMode == 2 && originalCar == -1) {
                originalCar = selectedCar;
            }
            // skip cars that are not available
            do {
                selectedCar += step;
                // Wraps over cars 0 to 3; without a non-negative bannerIds entry this loop would
                // not end.
                if (selectedCar < 0) {
                    selectedCar = 3;
                } else if (selectedCar > 3) {
                    selectedCar = 0;
                }
            } while (bannerIds[selectedCar] < 0);
            slotSpriteTypes[2] = selectedCar;
            String name;
            // Locked cars show text 158 instead of their name.
            if (enabled[selectedCar]) {
                name = Sprites.getText(carNameIds[selectedCar]);
            } else {
                name = Sprites.getText(158);
            }
            int textWidth;
            if ((textWidth = ItemLayout.defaultFont.stringWidth(name)) > 338) {
                textWidth = 338;
            }
            itemTexts[0] = new ItemLayout(name, textWidth);
            // Keeps header, panel and list inside the available height by shrinking the panel.
            if (headerBottom + maxPanelHeight + measureListHeight(false) > getFooterY()) {
                maxPanelHeight = getFooterY() - headerBottom - measureListHeight(false);
            }
        }
        // Only updated when the panel is below 170; for example maxPanelHeight 150 gives (170 -
        // 150) >> 1 = 10.
        if (170 > maxPanelHeight) {
            panelOffset = 170 - maxPanelHeight >> 1;
        }
    }

    /**
     * Draws the base map, an overlay for every cleared track, and the selected track with its last
     * sprite blinking.
     */
    private void paintTrackMap(Graphics graphics) {
        clearScreen(graphics);
        drawTopBar(graphics);
        // Centers a 160 pixel tall map below the header: available height 300 and header bottom 40
        // give 40 + (300 - 40 - 160) / 2 = 90.
        int mapY = headerBottom + (getFooterY() - headerBottom - 160 >> 1);
        // Clipping to the area below the header keeps map sprites off the title.
        graphics.setClip(0, headerBottom, 352, getFooterY() - headerBottom);
        Sprites.drawSprite(176, mapY, 623, graphics);
        // Tracks below tracksCleared count as cleared, so their overlay sprites go over the base
        // map.
        for (int track = 0; track < tracksCleared; track++) {
            for (int part = 0; part < clearedSprites[track].length; part++) {
                Sprites.drawSprite(176, mapY, clearedSprites[track][part], graphics);
            }
        }
        // the last sprite of the selected track blinks
        for (int part = 0; part < trackSprites[currentTrack].length; part++) {
            // The last sprite shows while bit 9 of animTick is set, so it toggles every 512 ticks.
            if (part < trackSprites[currentTrack].length - 1 || (animTick >> 9) % 2 == 1) {
                Sprites.drawSprite(176, mapY, trackSprites[currentTrack][part], graphics);
            }
        }
        drawPairLabels(graphics, true, 11, 6);
    }

    /**
     * Draws the car choice panel; the bars show the car's default tuning unless car 3 is unlocked
     * or a time trial runs and the saved tuning has some slot above zero.
     */
    private void paintCarSelect(Graphics graphics) {
        clearScreen(graphics);
        drawHeader(graphics);
        drawTopBar(graphics);
        byte[] levels = defaultTuning[selectedCar];
        if (enabled[3] || playMode == 2) {
            for (int slot = 0; slot < savedTunings[selectedCar].length; slot++) {
                if (savedTunings[selectedCar][slot] > 0) {
                    levels = savedTunings[selectedCar];
                    break;
                }
            }
        }
        drawStats(graphics, levels, false);
        drawCarPicture(graphics);
        drawList(graphics, -1, false);
        drawPairLabels(graphics, true, 11, -1);
    }

    private void paintEmpty(Graphics graphics) {
        clearScreen(graphics);
        drawTopBar(graphics);
        drawPairLabels(graphics, true, 11, -1);
    }

    /**
     * Draws sprite 63 at x 176, the middle of the 352 pixel width, right under the header.
     */
    private void paintBanner(Graphics graphics) {
        clearScreen(graphics);
        drawTopBar(graphics);
        Sprites.drawSprite(176, headerBottom, 63, graphics);
        drawPairLabels(graphics, true, 11, -1);
    }

    private void paintPagedList(Graphics graphics) {
        clearScreen(graphics);
        drawTopBar(graphics);
        drawMenu(0, graphics);
        // The last soft key argument is 6 only on the first page and -1 on later ones.
        drawPairLabels(graphics, true, 11, popupMode != 0 ? -1 : 6);
    }

    private void paintList(Graphics graphics) {
        clearScreen(graphics);
        drawTopBar(graphics);
        drawMenu(0, graphics);
        drawPairLabels(graphics, true, 11, -1);
    }

    /**
     * Same panel drawing as car select, but with the live tuning levels and the upgrade flag set.
     */
    private void paintUpgrades(Graphics graphics) {
        clearScreen(graphics);
        drawHeader(graphics);
        drawTopBar(graphics);
        drawStats(graphics, upgradeLevels, true);
        drawCarPicture(graphics);
        drawList(graphics, -1, true);
        drawPairLabels(graphics, true, 11, -1);
    }

    /**
     * Intersects the requested rectangle with the stored clip. Example: clip 0, 40, 352, 200 and
     * request -10, 30, 50, 300 become x 0 with width 40, then y 40 with height 290, trimmed by 90
     * to 200.
     */
    private static void setClipBounded(Graphics graphics, int x, int y, int w, int h) {
        if (x < clipX) {
            w -= clipX - x;
            x = clipX;
        }
        if (x + w > clipX + clipWidth) {
            w -= x + w - clipX - clipWidth;
        }
        if (y < clipY) {
            h -= clipY - y;
            y = clipY;
        }
        if (y + h > clipY + clipHeight) {
            h -= y + h - clipY - clipHeight;
        }
        graphics.setClip(x, y, w, h);
    }

    /**
     * Clips to the rectangle, then tiles sprite 671 every 18 pixels; tiles past the right or
     * bottom edge are cut by the clip, which stays set afterwards.
     */
    public static void fillTiledRect(int x, int y, int w, int h, Graphics g) {
        g.setClip(x, y, w, h);
        for (int px = x; px < x + w; px += 18) {
            for (int py = y; py < y + h; py += 18) {
                Sprites.drawSprite(px, py, 671, g);
            }
        }
    }

    /*
     * Draws the panels, level bars, bottom button labels and menus of a shop-like view, and runs a
     * small purchase flow and a message queue behind them. Almost all state is static: layout values
     * such as headerBottom, padding, panelX and maxPanelHeight, the per-slot levels in upgradeLevels and
     * the gold total are shared by every draw method, so they must be set before anything is drawn.
     * drawFrame is the common primitive the other methods use to box a rectangle with tiled or solid
     * edges. showUpgradePrompt fills menu 1 and sets popupMode, and confirmUpgrade then pays and
     * raises a level. enqueue, showNextMessage and dequeue feed one-line messages into the same menu
     * 1.
     */

    /**
     * Edges are enabled by bits of borderType: 1 top, 2 bottom, 4 left, 8 right, 0x10 the four
     * corners, so 31 draws a full box. The interior is filled with color last. tiles holds the
     * top, bottom, left and right edge sprites at 0 to 3, and the top-left, top-right, bottom-left
     * and bottom-right corners at 4 to 7.
     */
    public static void drawFrame(int x, int y, int width, int height, final byte borderType, final boolean solid, int tiledPercent, int color, final boolean shadow, final short tiles[], final Graphics g)
    {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        // Returns early, drawing nothing, when the whole frame lies outside the current clip.
        if(clipX > x + width || clipX + clipWidth < x || clipY > y + height || clipY + clipHeight < y)
            return;
        // Tiled edges are 7 px thick. Without tiles, the edges shrink to a 1 px outline drawn with
        // fillRect.
        int cornerSize = 7;
        boolean noTiles = false;
        if(tiles == null)
        {
            cornerSize = 1;
            noTiles = true;
            if(color == 0x1e2a42)
                g.setColor(0x9cbeff);
            else
                g.setColor(0xffff00);
        } else
        {
            g.setColor(color);
        }
        // Half the span to tile from each end. For example, width 100 at 100 percent gives 50, so
        // tiles are placed from both ends inward at offsets 0, 7, ..., 49 and meet in the middle.
        final int tiledHalfWidth = width * tiledPercent / 100 >> 1;
        // Before each edge, the strip that edge occupies is passed to setClipBounded.
        setClipBounded(g, x + cornerSize, y, width, cornerSize);
        if((borderType & 1) != 0)
            if(solid || noTiles)
            {
                g.fillRect(x + cornerSize, y, width - (cornerSize << 1), cornerSize);
            } else
            {
                int offset;
                for(offset = 0; offset < tiledHalfWidth; offset += 7)
                {
                    Sprites.drawSprite(x + 7 + offset, y, tiles[0], g);
                    Sprites.drawSprite((x + width) - 14 - offset, y, tiles[0], g);
                }

            }
        setClipBounded(g, x + cornerSize, (y + height) - cornerSize, width, cornerSize << 1);
        if((borderType & 2) != 0)
        {
            if(solid || noTiles)
            {
                g.fillRect(x + cornerSize, (y + height) - cornerSize, width - (cornerSize << 1), cornerSize);
            } else
            {
                for(int offset = 0; offset < tiledHalfWidth; offset += cornerSize)
                {
                    if(shadow)
                    {
                        Sprites.drawSprite((x + (cornerSize << 1)) + offset, y + height, 887, g);
                        Sprites.drawSprite((x + width) - cornerSize - offset, y + height, 887, g);
                    }
                    Sprites.drawSprite(x + cornerSize + offset, (y + height) - cornerSize, tiles[1], g);
                    Sprites.drawSprite((x + width) - (cornerSize << 1) - offset, (y + height) - cornerSize, tiles[1], g);
                }

            }
        }
        setClipBounded(g, x, y + cornerSize, cornerSize, height - (cornerSize << 1));
        if((borderType & 4) != 0)
            if(solid || noTiles)
            {
                g.fillRect(x, y + cornerSize, cornerSize, height - (cornerSize << 1));
            } else
            {
                for(int rowY = y + cornerSize; rowY < (y + height) - cornerSize; rowY += cornerSize)
                    Sprites.drawSprite(x, rowY, tiles[2], g);

            }
        setClipBounded(g, (x + width) - cornerSize, y + cornerSize, cornerSize << 1, height - cornerSize);
        if((borderType & 8) != 0)
            if(solid || noTiles)
            {
                g.fillRect((x + width) - cornerSize, y + cornerSize, cornerSize, height - (cornerSize << 1));
            } else
            {
                for(int rowY = y + cornerSize; rowY < (y + height) - cornerSize; rowY += cornerSize)
                {
                    if(shadow)
                        Sprites.drawSprite(x + width, rowY + cornerSize, 887, g);
                    Sprites.drawSprite((x + width) - cornerSize, rowY, tiles[3], g);
                }

            }
        // The saved clip is restored before the corners, so corner and shadow sprites are not cut
        // by the last edge strip.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if((borderType & 0x10) != 0)
        {
            if(shadow)
            {
                Sprites.drawSprite((x + width) - cornerSize, (y + height) - cornerSize, 887, g);
                Sprites.drawSprite((x + width) - cornerSize, y, 886, g);
                Sprites.drawSprite(x, (y + height) - cornerSize, 884, g);
                Sprites.drawSprite((x + width) - cornerSize, (y + height) - cornerSize, 885, g);
            }
            if(solid || noTiles)
            {
                g.fillRect(x, y, cornerSize, cornerSize);
                g.fillRect((x + width) - cornerSize, y, cornerSize, cornerSize);
                g.fillRect(x, (y + height) - cornerSize, cornerSize, cornerSize);
                g.fillRect((x + width) - cornerSize, (y + height) - cornerSize, cornerSize, cornerSize);
            } else
            {
                Sprites.drawSprite(x, y, tiles[4], g);
                Sprites.drawSprite((x + width) - cornerSize, y, tiles[5], g);
                Sprites.drawSprite(x, (y + height) - cornerSize, tiles[6], g);
                Sprites.drawSprite((x + width) - cornerSize, (y + height) - cornerSize, tiles[7], g);
            }
        }
        // The interior is filled after the edges, inset by cornerSize on every side.
        g.setColor(color);
        g.fillRect(x + cornerSize, y + cornerSize, width - (cornerSize << 1), height - (cornerSize << 1));
    }

    private static void drawHeader(final Graphics g)
    {
        // Both sprites are drawn at statsPanelWidth/2 across, except in state 3 where they sit 86 px right
        // of panelX. One is at the panel top and one at its bottom.
        int x = statsPanelWidth >> 1;
        if(state == 3)
            x = panelX + 86;
        Sprites.drawSprite(x, headerBottom, 668, g);
        Sprites.drawSprite(x, headerBottom + maxPanelHeight, 666, g);
    }

    private static void drawCarPicture(final Graphics g)
    {
        // The base sprite is clipped to the panel column and shifted up by panelOffset.
        g.setClip(panelX, listTop, 352 - panelX, maxPanelHeight);
        Sprites.drawSprite(panelX, listTop - panelOffset, 257, g);
        g.setClip(0, 0, 352, 416);
        int y = listTop - panelOffset;
        // Layers are stacked bottom to top from buttonTileIds[selectedCar], so each row needs at
        // least 11 entries. Entries 3/4 are swapped for 5/6 once upgradeLevels[2] reaches 3. Entries
        // 0, 7 and 8 to 10 appear at the thresholds on upgradeLevels[0] and upgradeLevels[3].
        if(enabled[selectedCar])
        {
            if(buttonTileIds != null)
            {
                Sprites.drawSprite(panelX, y, buttonTileIds[selectedCar][1], g);
                Sprites.drawSprite(panelX, y, buttonTileIds[selectedCar][2], g);
                int headSpriteIndex = 3;
                int capSpriteIndex = 4;
                if(upgradeLevels[2] >= 3)
                {
                    headSpriteIndex = 5;
                    capSpriteIndex = 6;
                }
                Sprites.drawSprite(panelX, y, buttonTileIds[selectedCar][headSpriteIndex], g);
                Sprites.drawSprite(panelX, y, buttonTileIds[selectedCar][capSpriteIndex], g);
                // From here on, the banner and later layers are drawn one pixel lower once
                // upgradeLevels[1] is at least 1.
                if(upgradeLevels[1] >= 1)
                    y++;
            }
            Sprites.drawSprite(panelX, y, bannerIds[selectedCar], g);
            if(buttonTileIds != null)
            {
                if(upgradeLevels[0] >= 3)
                    Sprites.drawSprite(panelX, y, buttonTileIds[selectedCar][0], g);
                if(upgradeLevels[3] >= 1)
                    Sprites.drawSprite(panelX, y, buttonTileIds[selectedCar][7], g);
                if(upgradeLevels[3] >= 4)
                {
                    for(int j = 8; j <= 10; j++)
                        Sprites.drawSprite(panelX, y, buttonTileIds[selectedCar][j], g);

                }
            }
        } else
        {
            // When selectedCar is not enabled, only sprite 278 is shown.
            Sprites.drawSprite(panelX, y, 278, g);
        }
        g.setClip(0, 0, 352, 416);
    }

    /**
     * leftTextId labels the bottom-left corner and rightTextId the bottom-right one. Passing -1 for an
     * id leaves that corner as a 16 by 10 placeholder.
     */
    public static void drawPairLabels(final Graphics g, final boolean drawEmpty, final int leftTextId, final int rightTextId)
    {
        g.setClip(0, 0, 352, 416);
        final int leftX = 0;
        if(buttonLabels == null)
            buttonLabels = new ItemLayout[2];
        int rightWidth;
        int rightHeight;
        if(rightTextId > -1)
        {
            final String s = Sprites.getText(rightTextId);
            buttonLabels[1] = new ItemLayout(s, ItemLayout.defaultFont.stringWidth(s) + 1);
            // The label box adds 14 px, which is a 7 px tiled border on each side. That is why the
            // text is drawn at an offset of 7.
            rightWidth = buttonLabels[1].width + 14;
            rightHeight = buttonLabels[1].height + 14;
        } else
        {
            rightWidth = 16;
            rightHeight = 10;
        }
        int leftWidth;
        int leftHeight;
        if(leftTextId > -1)
        {
            final String s = Sprites.getText(leftTextId);
            buttonLabels[0] = new ItemLayout(s, ItemLayout.defaultFont.stringWidth(s) + 1);
            leftWidth = buttonLabels[0].width + 14;
            leftHeight = buttonLabels[0].height + 14;
        } else
        {
            leftWidth = 16;
            leftHeight = 10;
        }
        final int rightX = 352 - rightWidth;
        final int leftY = 416 - leftHeight;
        final int rightY = 416 - rightHeight;
        // drawEmpty puts sprite 667 in an unused corner. The right placeholder appears only while
        // a left label exists.
        if(drawEmpty && leftTextId < 0)
            Sprites.drawSprite(leftX, leftY, 667, g);
        else
        if(leftTextId > -1)
        {
            drawFrame(leftX, leftY, leftWidth, leftHeight, (byte)31, false, 100, 0x1e2a42, false, borderSprites, g);
            buttonLabels[0].draw(g, leftX + 7, leftY + 7, 0xffffff, 0xffffff);
        }
        if(rightTextId > -1)
        {
            drawFrame(rightX, rightY, rightWidth, rightHeight, (byte)31, false, 100, 0x1e2a42, false, borderSprites, g);
            buttonLabels[1].draw(g, rightX + 7, rightY + 7, 0xffffff, 0xffffff);
        } else
        if(drawEmpty && leftTextId > -1)
            Sprites.drawSprite(rightX, rightY, 667, g);
        // A row of sprite 250, every 5 px across the full width, marks the footer line whenever at
        // least one label is present.
        if(rightTextId > -1 || leftTextId > -1)
        {
            final int y2 = getFooterY();
            for(int x2 = 0; x2 < 352; x2 += 5)
                Sprites.drawSprite(x2, y2, 250, g);

        }
    }

    /**
     * Returns the text height plus 22. With withIcon, the height is first raised to at least 34.
     * For example, text 20 px high gives 56 with the icon and 42 without.
     */
    private static int measureListHeight(final boolean withIcon)
    {
        int height = itemTexts[0].height;
        int minHeight = -1;
        if(withIcon)
            minHeight = 34;
        if(minHeight > height)
            height = minHeight;
        return 22 + height;
    }

    /**
     * Creates the right label lazily when it is missing, then returns 9 px above the right label
     * box. For example, label height 16 gives a box of 30, a top at 386 and a result of 377. The
     * fixed 397 applies only if the box were under 10 px.
     */
    public static int getFooterY()
    {
        if(buttonLabels != null)
        {
            if(buttonLabels[1] == null)
            {
                final String s = Sprites.getText(11);
                buttonLabels[1] = new ItemLayout(s, ItemLayout.defaultFont.stringWidth(s) + 1);
            }
        } else
        {
            buttonLabels = new ItemLayout[2];
            final String s = Sprites.getText(7);
            buttonLabels[1] = new ItemLayout(s, ItemLayout.defaultFont.stringWidth(s) + 1);
        }
        final int rightHeight = buttonLabels[1].height + 14;
        final int rightY = 416 - rightHeight;
        return 10 <= rightHeight ? rightY - 9 : 397;
    }

    /**
     * Counts decimal digits of the magnitude: 0 to 9 give 1, 1234 gives 4, and -56 gives 2.
     */
    private static int countDigits(int value)
    {
        int remaining;
        if((remaining = Math.abs(value)) < 10)
            return 1;
        int digits = 0;
        for(; remaining > 0; remaining /= 10)
            digits++;

        return digits;
    }

    /**
     * There are three outcomes. At level 4 or more, or when gold is short, a one-row notice is
     * shown with popupMode 1. Otherwise a four-row choice is shown: a cost line formatted with
     * the price, a blank row, and texts 90 and 91. That choice sets popupMode 2.
     */
    private static void showUpgradePrompt()
    {
        if(upgradeLevels[upgradeSlot] >= 4)
        {
            setMenuItems(1, new String[] {
                Sprites.getText(92)
            }, new short[] {
                805
            }, true, null, false, null, null, null, 2);
            popupMode = 1;
            return;
        }
        if(gold >= upgradePrices[upgradeSlot][upgradeLevels[upgradeSlot]])
        {
            final String args[] = {
                "" + upgradePrices[upgradeSlot][upgradeLevels[upgradeSlot]]
            };
            setMenuItems(1, new String[] {
                Sprites.formatText(upgradeTextIds[upgradeSlot][upgradeLevels[upgradeSlot]], args), " ", Sprites.getText(90), Sprites.getText(91)
            }, new short[] {
                805, -1, -1, -1
            }, true, null, false, null, null, null, 2);
            popupMode = 2;
        } else
        {
            setMenuItems(1, new String[] {
                Sprites.getText(93)
            }, new short[] {
                805
            }, true, null, false, null, null, null, 2);
            popupMode = 1;
        }
    }

    /**
     * Rebuilds menu menuIndex from scratch, one item per text. image_ids may be null, in which
     * case every row gets -1. lineColors, when given, is passed for both row arguments.
     */
    private static void setMenuItems(final int menuIndex, final String texts[], final short image_ids[], final boolean styled, final int lineColors[][], final boolean perLineFonts, final int fontFaces[], final int fontStyles[], final int fontSizes[], final int mode)
    {
        menuItems[menuIndex].clear();
        for(int row = 0; row < texts.length; row++)
        {
            short image_id = -1;
            if(image_ids != null)
                image_id = image_ids[row];
            final MenuItem item = new MenuItem(texts[row], image_id, menuItems[menuIndex], lineColors != null ? lineColors[row] : null, lineColors != null ? lineColors[row] : null, perLineFonts, fontFaces, fontStyles, fontSizes, mode);
            menuItems[menuIndex].add(item);
            // In a styled menu, rows from index 2 on are indented 16 px, and rows from index 3 on
            // also get style 12 with colour 0x9cbeff.
            if(styled)
            {
                if(row > 1)
                    item.indent = 16;
                if(row > 2)
                    menuItems[menuIndex].itemAt(row).setProperty(12, 0x9cbeff);
            }
        }

        int height;
        // The menu height is capped at contentHeight. It is stored as attribute 13 before layout()
        // runs.
        if((height = menuItems[menuIndex].totalHeight()) > contentHeight)
            height = contentHeight;
        menuItems[menuIndex].setPlacement(13, height);
        menuItems[menuIndex].layout();
    }

    /**
     * Accepts only when the purchase choice is open and row 2 (the third row) is selected. Any
     * other input just closes the prompt.
     */
    private void confirmUpgrade()
    {
        if(popupMode == 2 && menuItems[1].selectedIndex == 2)
        {
            // The cost must be taken before the level is raised, because costs is indexed by the
            // current level. Raising first would charge the next level's price.
            gold -= upgradePrices[upgradeSlot][upgradeLevels[upgradeSlot]];
            upgradeLevels[upgradeSlot]++;
            upgradeReady[upgradeSlot] = false;
            GameLoop.enqueue(27, this);
            moveSelection(0);
        }
        popupMode = 0;
    }

    private static void drawMenu(final int menuIndex, final Graphics g)
    {
        // Menu 0 is drawn only while no prompt is open, and menu 1 only while one is, so the
        // prompt replaces the list.
        if(menuIndex == 0 && popupMode != 0 || menuIndex == 1 && popupMode == 0)
            return;
        final int contentH = menuItems[menuIndex].getContentHeight();
        final int contentW = menuItems[menuIndex].getContentWidth();
        final int totalH = menuItems[menuIndex].totalHeight();
        final int viewH = menuItems[menuIndex].visibleHeight();
        final int scroll = menuItems[menuIndex].scrollPos;
        // Centred horizontally in the 352 px width. Menu 1 is also centred vertically within
        // contentHeight below the header.
        int drawX = 352 - contentW >> 1;
        int drawY = headerBottom + padding + (contentHeight - contentH >> 1);
        if(menuIndex == 0)
            drawY = headerBottom + padding;
        // In state 1, the menu sits at a fixed 118 plus padding, with no clip and no frame.
        if(state == 1)
        {
            drawY = 118 + padding;
        } else
        {
            int overflow;
            // overflow is how much the content exceeds the visible height. For example, padding 4,
            // contentH 200 and viewH 160 give overflow 40. At scroll 0 the clip is then 208 - (4 +
            // 20) = 184 tall. Mid-scroll trims both ends.
            if((overflow = contentH - viewH) < 0)
                overflow = 0;
            int clipTop = drawY - padding;
            int clipH = contentH + (padding << 1);
            if(overflow > 0)
                if(scroll == 0)
                {
                    clipH -= padding + (overflow >> 1);
                } else
                if(scroll == totalH - viewH)
                {
                    clipTop += padding + (overflow >> 1);
                    clipH -= padding + (overflow >> 1);
                } else
                {
                    clipTop += padding + (overflow >> 1);
                    clipH -= (padding << 1) + overflow;
                }
            else
                clipH += padding;
            g.setClip(0, clipTop, 352, clipH);
            if(menuIndex == 0)
            {
                // Row frames in menu 0 are laid out from the scroll offset. Each row is its height
                // plus twice the padding, and rows advance by height plus spacing 14.
                int rowY = headerBottom - scroll + (overflow >> 1);
                for(int row = 0; row < menuItems[menuIndex].size(); row++)
                {
                    final int rowH = menuItems[menuIndex].itemAt(row).height();
                    if(rowKinds[row] == 1)
                        drawFrame(0, rowY, 352, rowH + (padding << 1), (byte)31, false, 100, 0x1e2a42, false, borderSprites, g);
                    else
                    if(rowKinds[row] == 2)
                        drawFrame(0, rowY, 352, rowH + (padding << 1), (byte)31, false, 100, 0x734500, false, altBorderSprites, g);
                    rowY += rowH + menuItems[menuIndex].getPlacement(14);
                }

                drawX = padding;
                drawY = headerBottom + padding;
            } else
            if(menuItems[menuIndex].size() > 0)
                drawFrame(drawX - padding, drawY - padding - scroll + (overflow >> 1), contentW + (padding << 1), totalH + (padding << 1), (byte)31, false, 100, 0x1e2a42, true, borderSprites, g);
            else
            {
                // An empty menu 1 gets a plain box: a full rectangle in 0x9cbeff with a black
                // rectangle inset by 1 px, leaving a 1 px outline.
                g.setColor(0x9cbeff);
                g.fillRect(drawX - padding, drawY - padding - scroll + (overflow >> 1), contentW + (padding << 1), totalH + (padding << 1));
                g.setColor(0);
                g.fillRect((drawX - padding) + 1, (drawY - padding - scroll + (overflow >> 1)) + 1, contentW + (padding << 1) - 2, totalH + (padding << 1) - 2);
            }
        }
        // The full clip is reset before the items themselves are drawn.
        g.setClip(0, 0, 352, 416);
        menuItems[menuIndex].draw(g, drawX, drawY);
    }

    private static void clearScreen(final Graphics g)
    {
        g.setClip(0, 0, 352, 416);
        g.setColor(0);
        g.fillRect(0, 0, 352, 416);
    }

    private static void drawTopBar(final Graphics g)
    {
        // Sprite 672 is pushed down by however much the title exceeds 40 px. The title is then
        // centred between 0 and headerBottom, so headerBottom 60 with a title 20 px high gives y
        // 20.
        int y = titleLayout.height > 40 ? titleLayout.height - 40 : 0;
        Sprites.drawSprite(0, y, 672, g);
        y = headerBottom - titleLayout.height >> 1;
        titleLayout.draw(g, 4, y, 0xffffff, 0xffffff);
        // States 2, 3, 7 and 8 skip the tiled fill between the header and the footer line.
        if(state != 2 && state != 3 && state != 7 && state != 8)
            fillTiledRect(0, headerBottom, 352, getFooterY() - headerBottom, g);
    }

    /**
     * levels holds each slot's level from 0 to 4, which sets how full its bar is. highlight
     * marks upgradeSlot and previews its next level.
     */
    private static void drawStats(final Graphics g, final byte levels[], final boolean highlight)
    {
        if(state == 2)
        {
            // Gold is right-aligned with 12 px per digit and a 13 px right margin. For example,
            // 250 has 3 digits, so the digits start at 303 and the icon at 290.
            final int goldDigits = countDigits(gold);
            final int digitsX = (352 - goldDigits * 12) - 13;
            Sprites.drawSprite(digitsX - 13, 12, 711, g);
            drawNumber(digitsX, 14, gold, goldDigits, hudDigits, g);
        }
        int panelHeight = maxPanelHeight;
        int statsTop = headerBottom;
        // With highlight on, the panel loses 24 px of height and moves down 12, keeping its
        // centre.
        if(highlight)
        {
            panelHeight -= 24;
            statsTop += 12;
        }
        drawFrame(0, statsTop, statsPanelWidth, panelHeight, (byte)31, false, 100, 0x1e2a42, false, borderSprites, g);
        // Four rows share the panel height left after the two 7 px borders.
        final int rowH = panelHeight - 14 >> 2;
        int y = statsTop + (padding + (rowH >> 1));
        final int barW = statsPanelWidth - 38 - 9 - (padding << 1);
        for(byte slot = 0; slot < upgradeLevels.length; slot++)
        {
            if(highlight && slot == upgradeSlot)
            {
                if(fireTileIds != null)
                {
                    Sprites.drawSprite(20, y, fireTileIds[slot], g);
                } else
                {
                    drawFrame(10, y - 6, 21, 13, (byte)31, false, 100, 0x734500, false, altBorderSprites, g);
                    Sprites.drawSprite(20, y, upgradeIcons[slot], g);
                }
            } else
            {
                Sprites.drawSprite(20, y, upgradeIcons[slot], g);
            }
            // Fill is a quarter of the inner width per level. For example, barW 100 at level 2
            // gives 49 px.
            final int fillWidth = (barW - 2) * levels[slot] / 4;
            g.setColor(0x191b25);
            g.fillRect(43, y - 5, barW, 11);
            g.setColor(0x9cbeff);
            // The fill is inset 1 px inside the 11 px track. A 1 px lighter line is then drawn
            // along its top.
            g.fillRect(44, y - 5 + 1, fillWidth, 9);
            g.setColor(0xbed4ff);
            g.fillRect(44, y - 5 + 1, fillWidth, 1);
            // For the highlighted slot below level 4, a darker quarter-width segment after the
            // fill shows what the next purchase adds.
            if(highlight && slot == upgradeSlot && levels[slot] < 4)
            {
                g.setColor(0x21417d);
                g.fillRect(44 + fillWidth, y - 5 + 1, barW / 4, 9);
                g.setColor(0x6f84ab);
                g.fillRect(44 + fillWidth, y - 5 + 1, barW / 4, 1);
            }
            y += rowH;
        }

    }

    private static void drawList(final Graphics g, int y, final boolean withIcon)
    {
        int lineY = 0;
        // A negative y places the separator row just below the stats panel.
        if(y > -1)
            lineY = y;
        else
            lineY = headerBottom + maxPanelHeight;
        for(int i = 0; i < 352; i += 5)
            Sprites.drawSprite(i, lineY, 670, g);

        lineY += 18;
        y = lineY;
        // With no icon box, the text is centred on 176, the middle of the 352 px width.
        int xPos = 176 - (itemTexts[0].width >> 1);
        if(withIcon && hasExtra)
        {
            int w = 19;
            int h = 11;
            if(bonusItems != null)
            {
                w = 29;
                h = 17;
            }
            lineY += h >> 2;
            final int x = w >> 2;
            // The icon box is drawn in two passes: a solid top and bottom with shadow (bits 1 and
            // 2), then tiled sides and corners (bits 4, 8 and 16). With w 19 it is 28 wide and 22
            // tall, 4 px from the left edge.
            drawFrame(x, lineY, w + (w >> 1), h << 1, (byte)3, true, 100, 0x1e2a42, true, borderSprites, g);
            drawFrame(x, lineY, w + (w >> 1), h << 1, (byte)28, false, 100, 0x1e2a42, false, borderSprites, g);
            lineY += h;
            if(bonusItems == null)
                Sprites.drawSprite(x + (w + (w >> 1) >> 1), lineY, upgradeIcons[upgradeSlot], g);
            else
                Sprites.drawSprite(x + (w + (w >> 1) >> 1), lineY, bonusItems[upgradeSlot], g);
            // The text moves right of the icon box to x = 2w, and is aligned with the box top
            // rather than its centre.
            xPos = w << 1;
            y = lineY - h;
        }
        if(state == 2 && (!upgradeReady[upgradeSlot] || upgradeLevels[upgradeSlot] >= 4))
        {
            // the last segment is drawn in a separate colour
            itemTexts[0].draw(g, xPos, y, 0xffffff, 0xffffff, 0, itemTexts[0].segments.length - 1, false);
            itemTexts[0].draw(g, xPos, y, 0xd91a1a, 0xd91a1a, itemTexts[0].segments.length - 1, itemTexts[0].segments.length, false);
        } else
        {
            itemTexts[0].draw(g, xPos, y, 0xffffff, 0xffffff);
        }
    }

    /**
     * Discards every pending message without showing any of them.
     */
    public static void flushQueue()
    {
        while(messageCount > 0) 
            dequeue();
    }

    private static void dequeue()
    {
        if(messageCount > 0)
        {
            // Shifts all three parallel queues down by one, dropping the oldest entry at index 0.
            for(int i = 1; i < messageCount; i++)
            {
                messageTextIds[i - 1] = messageTextIds[i];
                messageIconIds[i - 1] = messageIconIds[i];
                messageSpeakers[i - 1] = messageSpeakers[i];
            }

            messageCount--;
        }
    }

    private static void showNextMessage()
    {
        if(messageCount > 0)
        {
            // The item name from rivalData is prefixed with ": " only when the entry has no icon
            // (-1). An entry with an icon shows just its text next to the icon.
            setMenuItems(1, new String[] {
                (messageIconIds[0] > -1 ? "" : Sprites.getText(rivalData[messageSpeakers[0]][0]) + ": ") + Sprites.getText(messageTextIds[0])
            }, new short[] {
                messageIconIds[0]
            }, true, null, false, null, null, null, 2);
            popupMode = 1;
            dequeue();
        }
    }

    private static void enqueue(final int textId, final int speaker)
    {
        // Writes at the current count. Once the count reaches the array length minus one it stops
        // growing, so further calls overwrite that same last slot.
        messageTextIds[messageCount] = (short)textId;
        messageIconIds[messageCount] = rivalData[speaker][2];
        messageSpeakers[messageCount] = (short)speaker;
        if(messageCount < messageTextIds.length - 1)
            messageCount++;
    }

    // barLength is in 8.8 fixed point; each lower row is wider on both sides
    private static final void drawBar(final int x, final int y, final int barLength, final int rowH, final int baseColor, final int spriteIndex, final Graphics g)
    {
        // Each row below the first is wider by a quarter of barLength on both sides. For example,
        // barLength 0x1000 (16 px) gives rows 16, 24 and 32 px wide, starting 0, 4 and 8 px left
        // of x.
        final int outlineWidth = barLength >> 2;
        final int xFixed = x << 8;
        g.setColor(shadeColor(baseColor, 0x473011));
        g.fillRect(xFixed >> 8, y, barLength >> 8, rowH);
        // The sprite is drawn at the right end of the top row only. Each of the three rows is rowH
        // px tall and uses its own shadeColor amount.
        Sprites.drawSprite((xFixed >> 8) + (barLength >> 8), y, barSprites[spriteIndex], g);
        final int midY = y + rowH;
        final int midXFixed = xFixed - outlineWidth;
        final int midLength = barLength + (outlineWidth << 1);
        g.setColor(shadeColor(baseColor, 0x392505));
        g.fillRect(midXFixed >> 8, midY, midLength >> 8, rowH);
        int bottomY = midY + rowH;
        int bottomXFixed = midXFixed - outlineWidth;
        int bottomLength = midLength + (outlineWidth << 1);
        g.setColor(shadeColor(baseColor, 0x291c06));
        g.fillRect(bottomXFixed >> 8, bottomY, bottomLength >> 8, rowH);
    }

    /*
     * Draws the in-race overlay for a 352x416 screen and keeps its per-frame particle and score state
     * in static fields. initStars seeds the star field once, and drawStars redraws it each frame,
     * scrolled by cloudOffset. drawHud draws speed, gear, lights, the balance bar and the times, and
     * calls drawRadar for the minimap built from the track curve table. Particles live in 128 fixed
     * slots, with particleOrder keeping the live ones sorted by life, so drawParticles can be called
     * once per descending life band after resetParticleCursor. Score runs as a small state machine:
     * setComboState switches state, updateScore advances it and drawScore shows it.
     */

	/* === Horizon / front === */

	private static final void drawStars( Graphics graphics )
	{
		/* --- Black sky region above horizon --- */
		int skyH;
		// Height from the top down to the raised horizon, inclusive; skipped when the horizon is
		// lifted above the top.
		if( ( skyH = horizonY - backgroundHeight + 1 ) > 0 )
		{
			graphics.setColor( 0 );
			graphics.fillRect( 0, 0, 352, skyH );
		}

		/* --- stars ---
		 * cloudOffset is in 24.8 fixed format; drop the fractional part. */
		int offset = cloudOffset >> 8;

		for( int i = 0; i < 88; i++ )
		{
			// Scroll horizontally and wrap around the screen width.
			int sx = ( starX[i] + offset ) % 352;
			int sy = starY[i];

			// Low 7 bits of sx*sy plus 128 give a gray in 128..255; e.g. sx 10, sy 5 gives 178.
			int gray = ( ( sx * sy ) & 0x7F ) + 0x80;
			graphics.setColor( gray, gray, gray );
			// sy is a height above the horizon line, so stars are plotted upward from horizonY.
			graphics.fillRect( sx, horizonY - sy, 1, 1 );
		}
	}

	private static final void initStars()
	{
		for( int i = 0; i < 88; i++ )
		{
			// The unsigned shift clears the sign bit, so the remainder is never negative.
			starX[i] = ( nextRandom() >>> 1 ) % 352;
			starY[i] = ( nextRandom() >>> 1 ) % starHeightRange;
		}
	}

	/* === Time / HUD === */

	public static void splitTime( int ms )
	{
		// E.g. 83456 ms gives 1 minute, 23 seconds, 45 hundredths.
		timeParts[ 0 ] = ms / 60000;
		ms -= timeParts[ 0 ] * 60000;
		timeParts[ 1 ] = ms / 1000;
		timeParts[ 2 ] = ( ms - timeParts[ 1 ] * 1000 ) / 10;
	}

	/**
	 * Draws a time value as a row of digit sprites with two colons.
	 * digitSprites layout: [0..9] = digit sprites, [10] = colon sprite.
	 * Format: mm:ss:cc
	 */
	private static void drawTime( int x, int y, int ms, short[] digitSprites, Graphics graphics )
	{
		final int cellW = Sprites.spriteInfo( digitSprites[ 0 ], 0 );
		final int colonW = Sprites.spriteInfo( digitSprites[ 10 ], 0 );
		// Half the row width (six digits and two colons), so x is the centre of the row.
		int dx = x - ( cellW * 2 + cellW + colonW );

		splitTime( ms );
		// Packs the parts into a decimal mmsscc; 1, 23, 45 becomes 12345 and prints as 01:23:45.
		int packed = timeParts[ 0 ] * 10000 + timeParts[ 1 ] * 100 + timeParts[ 2 ];

		int divisor = 100000;
		int halfW = cellW >> 1;

		for( int i = 0; i < 6; i++ )
		{
			if( i == 2 || i == 4 )
			{
				// Sprites are drawn centred, so dx moves half a cell to the centre, draws, then
				// moves another half to the next cell edge.
				drawCenteredSprite( dx += colonW >> 1, y, digitSprites[ 10 ], graphics );
				dx += colonW >> 1;
			}

			// Takes the most significant remaining digit, then drops the divisor by one decade.
			final int digit = packed / divisor;
			packed -= digit * divisor;
			divisor /= 10;

			drawCenteredSprite( dx += halfW, y, digitSprites[ digit ], graphics );
			dx += halfW;
		}
	}

	private static final void drawHud( Graphics graphics )
	{
		/* clip bottom hud */
		graphics.setClip( 0, 0, 352, 416 );

		/* group icon */
		drawCenteredSprite( 19, 31, 825, graphics );

		/* car position in group */
		drawCenteredSprite( 19, 17, placeSprites[ playerPlace ], graphics );

		/* lap */
		drawCenteredSprite( 19, 45, speedDigits[ carCount + 1 ], graphics );

		final int digitW = Sprites.spriteInfo( speedDigits[ 0 ], 0 );
		final int digitH = Sprites.spriteInfo( speedDigits[ 0 ], 1 );
		// Bottom of the digit row sits 2 pixels above the screen bottom.
		int y = 416 - digitH - 2;

		/* speed; scaled by 1000/1609 (km to miles) unless metricUnits */
		int scaledSpeed = speed * gripFactor >> 8;
		int shownSpeed = scaledSpeed + ( scaledSpeed >> 1 );
		if( !metricUnits )
			shownSpeed = shownSpeed * 1000 / 1609;
		drawNumber( 2, y, shownSpeed, 3, speedDigits, graphics );

		// x just right of the three speed digits.
		int nextX = 2 + digitW * 3;
		int digitBottom = y + digitH;

		if( hudDirty > 0 )
		{
			int unitSprite = 673;
			if( metricUnits )
				unitSprite = 277;
			// Aligns the unit sprite's bottom with the bottom of the digit row.
			int unitY = digitBottom - Sprites.spriteInfo( unitSprite, 1 );
			Sprites.drawSprite( nextX, unitY, unitSprite, graphics );

			nextX += Sprites.spriteInfo( unitSprite, 0 ) + 3;

			/* gear 1..6 derived from speed */
			int gear;
			// gear = speed*6/256 + 1; speed 0 gives 1, speed 200 gives 5, and 256 or more would
			// give 7 and is clamped to 6.
			if( ( gear = ( speed * 6 >> 8 ) + 1 ) > 6 )
				gear = 6;
			Sprites.drawSprite( nextX, y, speedDigits[ gear ], graphics );

			nextX += digitW;
			Sprites.drawSprite( nextX, unitY, 258, graphics );
		}

		// drawRadar leaves its own clip set, so the full-screen clip is restored right after.
		drawRadar( graphics );

		/* clip bottom hud */
		graphics.setClip( 0, 0, 352, 416 );

		/* start lights */
		if( hudDirty > 0 )
		{
			int light = 853;
			// Bits 0, 1 and 2 of readyPowerUps choose the lit sprite of the three lights.
			if( ( readyPowerUps & 1 ) != 0 )
				light = 852;

			drawCenteredSprite( 127, 18, light, graphics );
		}

		if( hudDirty > 0 )
		{
			int light = 855;
			if( ( readyPowerUps & 2 ) != 0 )
				light = 854;

			drawCenteredSprite( 161, 18, light, graphics );
		}

		if( hudDirty > 0 )
		{
			int light = 849;
			if( ( readyPowerUps & 4 ) != 0 )
				light = 848;

			drawCenteredSprite( 195, 18, light, graphics );
		}

		int lightY = 27;

		if( hudDirty > 0 )
			for( int i = 0; i < 3; i++ )
			{
				int spr;
				// Three sprites stacked 9 pixels apart, going up from y 27; the first chargesLeft
				// use sprite 2 and the rest use sprite 3.
				if( i < chargesLeft )
					spr = 2;
				else
					spr = 3;

				drawCenteredSprite( 216, lightY, spr, graphics );

				lightY -= 9;
			}

		/* balance bar */
		if( gameMode == 1 && playMode != 2 )
		{
			int offset = carDepths[ 0 ] >> 8;
			int red = 0;
			int green = 0;
			int blue = 0;

			if( offset < 0 )
			{
				offset = -offset;
				green = 255;
			}
			else
				red = 255;

			if( offset > 150 )
				offset = 150;

			// Blends linearly from (243,169,0) towards green for negative offsets or red for
			// positive ones; offset 75 to the red side gives r 249, g 84.
			int rest = 150 - offset;
			int r = red * offset + 243 * rest;
			int g = green * offset + 169 * rest;
			int b = 0 * offset + 0 * rest;

			int visible = 1;
			// Blinks while soloTime is positive: in 250 of every 700 units the outline and
			// colour are skipped, leaving the bar black.
			if( soloTime > 0 && soloTime % 700 < 250 )
				visible = 0;

			graphics.setColor( 0 );

			if( visible == 1 )
			{
				graphics.drawRect( 111, 37, 109, 6 );
				graphics.setColor( r / 150, g / 150, b / 150 );
			}

			graphics.fillRect( 112, 38, 108, 5 );

			int marker;
			if( ( marker = carDepths[ 0 ] >> 8 ) > 150 )
				marker = 150;
			else if( marker < -150 )
				marker = -150;

			// Maps -150..150 onto x 220..112 around centre 166; marker 75 gives x 139, so positive
			// values move left.
			int markerX = 166 - marker * 54 / 150;

			graphics.setColor( 0 );
			graphics.fillRect( markerX - 2, 38, 5, 5 );

			graphics.setColor( 16776960 );
			graphics.fillRect( markerX - 1, 39, 3, 3 );
		}

		/* time */
		final int rowW = Sprites.spriteInfo( hudDigits[ 0 ], 0 ) * 7;
		final int timeH = Sprites.spriteInfo( hudDigits[ 0 ], 1 );

		// drawTime centres on its x, so the seven-cell-wide time row ends 4 pixels from the right
		// edge.
		final int timeX = 352 - ( ( rowW >> 1 ) + 4 );
		int timeY = 416 - ( timeH << 1 );

		timeY += 2;
		drawTime( timeX, timeY, raceTime, hudDigits, graphics );

		/* best time */
		if( hudDirty > 0 )
		{
			int bestY = timeY + ( ( timeH >> 1 ) + 2 );
			bestY -= 3;
			// The best-time row sits about one digit height below the running time, 3 pixels
			// closer.
			int bestRowY = bestY + ( ( timeH >> 1 ) + 2 );

			int best = 0;

			// With playMode 2 the reference time is trialTimes[0], or 0 when that is negative;
			// otherwise it is the stored best time for currentTrack.
			if( playMode == 2 )
			{
				if( trialTimes[ 0 ] >= 0 )
					best = trialTimes[ 0 ];
			}
			else
				best = bestTimes[ currentTrack ];

			drawTime( timeX, bestRowY, best, bestTimeDigits, graphics );
		}
	}

	/**
	 * Top-view minimap.
	 *
	 * Walks the track ten steps of 8 segments forward and five steps
	 * backward from the camera segment, drawing a line per step and
	 * storing the step points for placing the opponents.
	 */
	private static void drawRadar( Graphics graphics )
	{
		// Everything below is clipped to the radar box until the clip is reset at the end.
		graphics.setClip( 291, 2, 59, 56 );
		drawCenteredSprite( 321, 30, 622, graphics );

		graphics.setColor( 5733311 );

		/* positions in 22.10 fixed point, starting at the radar center */
		int segment;
		// Front and back walks both start at the camera segment, one going forward and one going
		// backward.
		int backSegment = segment = cameraPos >> 8;
		int backX = 321 << 10;
		int backY = 39 << 10;
		int frontX = backX;
		int frontY = backY;
		int backEndX = backX;
		int backEndY = backY;
		int frontEndX = frontX;
		int frontEndY = frontY;
		int frontAngle = 0;
		int backAngle = 0;
		int pointCount = 4;

		for( int y = 0; y < 10; y++ )
		{
			for( int x = 0; x < 8; x++ )
			{
				int index = segment++ & 0x1FF;
				frontAngle += curves[ index ];
				// Heading >> 13 picks one of 256 directions; each table value << 2 in 22.10 adds
				// value/256 pixels per segment.
				frontEndX += sineTable[ frontAngle >> 13 & 0xFF ] << 2;
				// Negated so the track ahead runs up the screen; the back walk adds instead and
				// runs downward.
				frontEndY -= sineTable[ ( frontAngle >> 13 ) + 64 & 0xFF ] << 2;

				if( y < 5 )
				{
					backAngle += curves[ backSegment-- & 0x1FF ];
					backEndX += sineTable[ backAngle >> 13 & 0xFF ] << 2;
					backEndY += sineTable[ ( backAngle >> 13 ) + 64 & 0xFF ] << 2;
				}
			}

			// One line per eight segments, from the step's start to its end.
			graphics.drawLine( frontX >> 10, frontY >> 10, frontEndX >> 10, frontEndY >> 10 );

			if( y < 5 )
				graphics.drawLine( backX >> 10, backY >> 10, backEndX >> 10, backEndY >> 10 );

			/* marker line across the track at finishSegment */
			if( finishSegment >= 0 )
			{
				// After the inner loop, segment is one past the step, so this tests whether
				// finishSegment lies in this step's eight segments.
				if( ( segment - 8 <= finishSegment ) && ( segment > finishSegment ) )
				{
					int ldy = frontEndY - frontY >> 8;
					int ldx = frontEndX - frontX >> 8;

					// Draws through the step's start along (-dy, dx), which is perpendicular to
					// the step.
					graphics.drawLine( ( frontX >> 10 ) - ldy, ( frontY >> 10 ) + ldx, ( frontX >> 10 ) + ldy, ( frontY >> 10 ) - ldx );
				}

				if( ( y < 5 ) && ( backSegment < finishSegment ) && ( backSegment + 8 >= finishSegment ) )
				{
					int ldy = backEndY - backY >> 8;
					int ldx = backEndX - backX >> 8;

					graphics.drawLine( ( backX >> 10 ) - ldy, ( backY >> 10 ) + ldx, ( backX >> 10 ) + ldy, ( backY >> 10 ) - ldx );
				}
			}

			// Stores each step's start point; front starts go to 5..14 and back starts to 4..0.
			radarPointX[ y + 5 ] = (short)( frontX >> 10 );
			radarPointY[ y + 5 ] = (short)( frontY >> 10 );

			// Starts at 4 and ends at 14 after ten steps, which bounds the opponent point search.
			pointCount++;

			if( y < 5 )
			{
				radarPointX[ 5 - y - 1 ] = (short)( backX >> 10 );
				radarPointY[ 5 - y - 1 ] = (short)( backY >> 10 );
			}

			frontX = frontEndX;
			frontY = frontEndY;
			backX = backEndX;
			backY = backEndY;
		}

		/* opponents, placed at the stored point matching their distance */
		int carDistance = -10200;
		int point = 0;

		// point is kept across cars, so a car is never placed before the point of the car drawn
		// before it.
		for( int ic = 15; ic >= 0; ic-- )
		{
			byte car = drawOrder[ ic ];

			// Only cars with status 3..7 appear on the radar.
			if( slotState[ car ] >= 3 && slotState[ car ] < 8 )
			{
				for( ; point < pointCount && carDepths[ car ] > carDistance; carDistance += 2048, point++ )
				{
				}

				short scarX = radarPointX[ point ];
				short scarY = radarPointY[ point ];

				graphics.setColor( 0 );
				graphics.fillRect( scarX - 2, scarY - 2, 5, 5 );
				graphics.setColor( 16711680 );
				graphics.fillRect( scarX - 1, scarY - 1, 3, 3 );
			}
		}

		/* player */
		graphics.setColor( 0 );
		// The player is always the radar centre (321,39), drawn last so it sits on top.
		graphics.fillRect( 319, 37, 5, 5 );

		graphics.setColor( 16776960 );
		graphics.fillRect( 320, 38, 3, 3 );

		graphics.setClip( 0, 0, 352, 416 );
	}

	/* === Particles === */

	private static final void clearParticles()
	{
		for( int i = 0; i < 128; i++ )
			particleTypes[ i ] = 0;

		particleCount = 0;
	}

	private static final void spawnParticle( byte type, int x, int y, int life, int velX, int velY )
	{
		// Capacity is fixed at 128; a spawn is dropped when the pool is full.
		if( particleCount >= 128 )
			return;

		// Find an inactive slot.
		int idx = 0;
		for( ; idx < 128; idx++ )
		{
			if( particleTypes[ idx ] == 0 )
				break;
		}

		// The new slot is appended unsorted; the next updateParticles sorts it into place.
		particleOrder[ particleCount++ ] = (byte)idx;

		particleTypes[ idx ] = type;
		particleX[ idx ] = x;
		particleY[ idx ] = y;
		particleLife[ idx ] = life;
		particleVelX[ idx ] = velX;
		particleVelY[ idx ] = velY;
		// Subtracting a random 0..511 keeps particles from a burst from expiring on the same
		// frame.
		particleTimer[ idx ] = particleLifetimes[ type ] - ( nextRandom() & 0x1FF );
	}

	private static final void updateParticles( int dt, int lifeDecay )
	{
		// update for deaths
		for( int i = 0; i < particleCount; i++ )
		{
			int index = particleOrder[ i ] & 0xFF;

			// reduce life
			switch( particleTypes[ index ] )
			{
			default:
				particleLife[ index ] -= lifeDecay;
				break;
			case 3:
				particleLife[ index ] -= lifeDecay >> 4;
				break;
			case 2:
			case 4:
				particleLife[ index ] -= lifeDecay >> 2;
				break;
			case 6:
				particleLife[ index ] += dt - ( lifeDecay >> 1 );
				break;
			case 5:
				particleLife[ index ] -= lifeDecay << 1;
				break;
			}

			// reduce timer
			particleTimer[ index ] -= dt;

			// check deaths
			if( particleLife[ index ] <= 0 || particleTimer[ index ] <= 0 )
			{
				particleTypes[ index ] = 0;
			}
			else
			{
				// Type 5 particles keep their world position, because drawParticles projects them
				// by depth instead.
				if( particleTypes[ index ] != 5 )
				{
					// Velocity is in 1/256 units per dt; velX 512 with dt 20 moves x by 40.
					particleX[ index ] += particleVelX[ index ] * dt >> 8;
					particleY[ index ] += particleVelY[ index ] * dt >> 8;
				}
				switch( particleTypes[ index ] )
				{
				case 3:
				case 2:
					// Types 2 and 3 gain dt of downward velocity every update.
					particleVelY[ index ] += dt;
					break;
				}
			}
		}

		// delete
		// move live entries of the draw order to the front, dead ones to the back

		int pos_k = 0;
		// pos_i always stays ahead of pos_k, looking for the next live entry to swap into a dead
		// one; e.g. [dead A, live B, dead C] becomes [B, A, C] with count 1.
		int pos_i = 1;

		for( ; pos_k < particleCount; pos_k++ )
		{
			int index_k = particleOrder[ pos_k ] & 0xFF;
			if( particleTypes[ index_k ] == 0 )
			{
				for( ; pos_i < particleCount; pos_i++ )
				{
					int index_i = particleOrder[ pos_i ] & 0xFF;
					if( particleTypes[ index_i ] != 0 )
					{
						byte temp = particleOrder[ pos_k ];
						particleOrder[ pos_k ] = particleOrder[ pos_i ];
						particleOrder[ pos_i ] = temp;
						break;
					}
				}
				// No live entry remains past pos_k, so pos_k is the live count.
				if( pos_i >= particleCount )
				{
					break;
				}
			}
			pos_i++;
		}

		particleCount = pos_k;

		/* sort */
		if( pos_k > 0 )
			sortParticles( 0, pos_k );
	}

	/** Quicksort of the draw order by particleLife, largest first. */
	private static final void sortParticles( int start, int end )
	{
		// end is exclusive, so ranges of zero or one entry are already sorted.
		if( end <= start + 1 )
			return;

		int pivotLife = particleLife[ particleOrder[ start ] & 0xFF ];
		int left = start + 1;
		int right = end;

		while( left < right )
		{
			// Entries at least as long-lived as the pivot at start stay on the left; shorter ones
			// are swapped to the shrinking right end.
			if( particleLife[ particleOrder[ left ] & 0xFF ] >= pivotLife )
			{
				left++;
			}
			else
			{
				right--;
				swapParticles( left, right );
			}
		}

		left--;
		// Puts the pivot between the two halves; it is left out of both recursive calls.
		swapParticles( left, start );

		sortParticles( start, left );
		sortParticles( right, end );
	}

	/**
	 * Swap two slots in the draw-order queue.  The queue holds particle
	 * indices only (not the per-particle data), so this is just a byte
	 * exchange.
	 */
	private static final void swapParticles( int slotA, int slotB )
	{
		byte tmp = particleOrder[ slotA ];
		particleOrder[ slotA ] = particleOrder[ slotB ];
		particleOrder[ slotB ] = tmp;
	}

	private static final void resetParticleCursor()
	{
		particleCursor = 0;
	}

	private static final void drawParticles( Graphics graphics, int startDistance, int drawOffsetX, int drawOffsetY, int maxLife, int minLife, int carID )
	{
		// viewScale scales particle offsets by viewScale/4096 to get screen offsets.
		int viewScale = startDistance >> 4;

		int pos = particleCursor;

		/* falloff frame */
		int falloff;
		// falloff picks one of three sizes or frame sets from the band's lower bound, clamped to 2.
		if( ( falloff = minLife / 3741 ) > 2 )
			falloff = 2;

		int lineGray;
		// Speedline gray (8192 - maxLife)/32 clamped to 0..255; maxLife 4096 gives 128.
		if( ( lineGray = 8192 - maxLife >> 5 ) < 0 )
			lineGray = 0;
		if( lineGray > 255 )
			lineGray = 255;

		for( ; pos < particleCount; pos++ )
		{
			int index = particleOrder[ pos ] & 0xFF;

			// Particles above the band are skipped but the cursor still passes them, so later
			// bands never draw them.
			if( particleLife[ index ] > maxLife )
				continue;

			// The order is sorted by life, largest first, so the first particle below the band
			// ends it; the cursor stays here for the next call.
			if( particleLife[ index ] < minLife )
				break;

			int particleScreenX, particleScreenY;

			// convert to screen coordinates
			if( particleTypes[ index ] == 5 )
			{
				int adjustedDistance;

				// Depth is reduced by half of nearWidth; particles at or behind that point are not
				// drawn.
				if( ( adjustedDistance = ( viewScale << 4 ) - ( nearWidth >> 1 ) ) <= 0 )
					continue;

				int scale = adjustedDistance >> 3;

				particleScreenX = drawOffsetX + ( particleX[ index ] * scale >> 12 ) + ( ( scrollOffset >> 3 ) * viewScale >> 12 );
				particleScreenY = drawOffsetY + ( particleY[ index ] * scale >> 12 );
			}
			else
			{
				particleScreenX = drawOffsetX + ( particleX[ index ] * viewScale >> 12 );
				particleScreenY = drawOffsetY + ( particleY[ index ] * viewScale >> 12 );
			}

			// draw each particle + timers for color or picture
			switch( particleTypes[ index ] )
			{
			case 1:
			case 4:
				{
					/* particle(dying) bitmaps */
					int frame = particleTimer[ index ] * 6 >> 12;
					if( explosionSprites != null )
					{
						short sprite;
						if( ( sprite = explosionSprites[ falloff + frame ] ) >= 0 )
						{
							Sprites.drawSprite( particleScreenX, particleScreenY, sprite, graphics );
						}
						break;
					}

					// Without sprites, a gray square is drawn, going from shade 16 at timer 4096
					// to 96 at timer 0; e.g. frame 2 and falloff 1 give size 10.
					int shade = ( ( 4096 - particleTimer[ index ] ) * 80 >> 12 ) + 16;
					graphics.setColor( shade, shade, shade );
					int size = ( 7 - frame ) * ( 3 - falloff );
					graphics.fillRect( particleScreenX - ( size >> 1 ), particleScreenY - ( size >> 1 ), size, size );
					break;
				}
			case 2:
			case 3:
				{
					// The streak points opposite the velocity; odd slots shift one bit more, so
					// their streaks are half as long.
					int shift = 14 + ( index & 1 );
					int streakDx = -particleVelX[ index ] * viewScale >> shift;
					int streakDy = -particleVelY[ index ] * viewScale >> shift;

					int color = particleTimer[ index ] >> 2;
					graphics.setColor( color, color, 0 );
					graphics.drawLine( particleScreenX, particleScreenY, particleScreenX + streakDx, particleScreenY + streakDy );
					break;
				}
			case 5:
				{
					// Type 5 reuses its velocity fields to hold the previous frame's screen
					// position.
					int x1 = particleVelX[ index ];
					int y1 = particleVelY[ index ];

					/* store for the next frame's line */
					particleVelX[ index ] = particleScreenX;
					particleVelY[ index ] = particleScreenY;

					/* speedlines */
					if( x1 > -1000 )
					{
						int dx = x1 - particleScreenX;
						int dy = y1 - particleScreenY;
						graphics.setColor( lineGray, lineGray, lineGray );
						graphics.drawLine( particleScreenX, particleScreenY, particleScreenX + ( dx >> 1 ), particleScreenY + ( dy >> 1 ) );
					}
					break;
				}
			case 6:
				{
					short sprite;
					// Sprite chosen by carID; a negative entry draws nothing.
					if( ( sprite = bossTileIds[ carID ] ) >= 0 )
					{
						Sprites.drawSprite( particleScreenX, particleScreenY, sprite, graphics );
					}
					break;
				}
			default:
				break;
			}
		}

		particleCursor = pos;
	}

	/* === Score === */

	/** Resets the race score state. */
	private static void resetScore()
	{
		comboPoints = 0;
		bonus = 0;
		multiplier = 1;
		stateTimer = 0;
		// Idle state: updateScore does nothing for it and drawScore hides the combo row.
		comboState = 3;

		for( int i = 0; i < 2; i++ )
			popupY[ i ] = -1;

		hudY = 60;
		hudX = 350;
	}

	private static void setComboState( byte newState )
	{
		// Score changes are ignored while playMode is 2; a repeated state, or entering 0 from
		// idle or draining, is also ignored.
		if( playMode == 2 )
		{
			return;
		}
		else if( newState == comboState || ( newState == 0 && ( comboState == 3 || comboState == 2 ) ) )
			return;

		// Every accepted change restarts stateTimer, including the early return below.
		stateTimer = 0;

		// Draining from idle is refused, so the state stays 3.
		if( newState == 2 && comboState == 3 )
			return;

		// Going from banking back to accumulating keeps the comboPoints and only restarts the
		// multiplier.
		if( newState == 1 && comboState == 0 )
		{
			multiplier = 1;
			comboState = newState;
			return;
		}

		comboState = newState;

		switch( comboState )
		{
		case 2:
			multiplier = 1;
			// Rate chosen so that comboPoints drains to about zero over the 1000 timer units of state
			// 2; comboPoints 50000 gives rate 50.
			penaltyRate = comboPoints / 1000;
			break;
		case 1:
			comboPoints = 0;
			multiplier = 1;

			return;
		}
	}

	private static void updateScore( int dt )
	{
		if( playMode == 2 )
			return;

		stateTimer += dt;

		for( int i = 0; i < 2; i++ )
			if( popupY[ i ] >> 10 >= 0 )
				popupY[ i ] -= popupSpeeds[ i ] * dt;

		switch( comboState )
		{
		case 2:
			multiplier = 1;
			if( stateTimer < 1000 )
			{
				comboPoints -= penaltyRate * dt;
				return;
			}
			comboPoints = 0;
			comboState = 3;
			break;
		case 1:
			// Adds multiplier*2500 per call, not scaled by dt; since stateTimer is not reset, the
			// multiplier rises at 3000, 6000 and 9000 up to 4.
			comboPoints += multiplier * 50 * 50;
			if( multiplier < 4 && stateTimer > multiplier * 3000 )
			{
				multiplier++;
				return;
			}
			break;
		case 0:
			// After 1000 units in banking, comboPoints >> 10 is added to bonus and written into the
			// two record slots in turn, which starts that slot's float.
			if( stateTimer > 1000 )
			{
				popupScores[ nextPopup ] = comboPoints >> 10;
				bonus += popupScores[ nextPopup ];

				if( popupScores[ nextPopup ] > bestScore )
					bestScore = popupScores[ nextPopup ];

				popupSpeeds[ nextPopup ] = 276;
				popupY[ nextPopup ] = 138240;
				nextPopup = ( nextPopup + 1 ) % 2;

				comboState = 3;
				return;
			}
			break;
		}
	}

	private static void drawScore( Graphics graphics )
	{
		if( playMode == 2 )
			return;

		// Right-aligned total, 12 pixels per digit with the icon 13 pixels further left.
		int scoreDigits = countDigits( bonus );

		Sprites.drawSprite( hudX - scoreDigits * 12 - 13, hudY - 2, 711, graphics );
		drawNumber( hudX - scoreDigits * 12, hudY, bonus, scoreDigits, hudDigits, graphics );
		// Floating and combo rows are hidden while animationFrame is positive.
		if( animationFrame > 0 )
			return;

		// Two recorded scores, then the running combo distance.
		for( int i = 0; i < 3; i++ )
		{
			int animY;
			int value;

			if( i == 2 )
			{
				if( comboState == 3 )
					continue;

				animY = 135;
				value = comboPoints >> 10;
			}
			else
			{
				if( ( animY = popupY[ i ] >> 10 ) < 0 )
					continue;

				value = popupScores[ i ];
			}

			// Center the cluster (icon + digits) around x = 176.
			int digits = countDigits( value );
			// Centres digits plus one icon, each 30 pixels wide, on x 176; three digits give
			// startX 116.
			int startX = 176 - ( ( digits + 1 ) * 30 >> 1 );

			drawNumber( startX + 30, animY, value, digits, popupDigits, graphics );
			Sprites.drawSprite( startX, animY - 2, 26, graphics );

			if( i == 2 )
			{
				// Combo multiplier indicator above the row.
				Sprites.drawSprite( startX, animY - 17, 678, graphics );
				// Shows multiplier - 1 as a single digit, so multipliers 1..4 appear as 0..3.
				drawNumber( startX + 21, animY - 17, multiplier - 1, 1, multiplierDigits, graphics );
			}
		}
	}
}
