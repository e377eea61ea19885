/*
 * Keeps the state and lookup tables of a game screen as static fields, so every GameScreen
 * instance reads and writes the same data. Most of it is fixed tile-id and colour tables, many
 * grouped into nested arrays whose dimensions line up with one another. The rest is groups of
 * parallel arrays, with one index shared across each group: 16 engine slots, 124 segments, 128
 * particles and 512-entry buffers. Static initialisers and static blocks run once, in the order
 * they appear, so a field may only be read by initialisers placed below it. The constructor only
 * triggers expandSineTable; everything else is set up at class load.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen {

    /**
     * Public, static and final with a literal value, so other classes compile the value 200
     * directly into their own code; after changing it they have to be recompiled too.
     */
    public static final int BUFFER_SIZE = 200;
    public static byte flagByteA = 0;
    public static byte cursorRow = 0;
    public static byte cursorCol = 0;
    public static byte cursorIndex = 0;
    /**
     * Two entries, so only indices 0 and 1 are valid; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] chosenSlots = new int[2];
    public static boolean finished = false;
    public static boolean hasBonus = true;
    public static int frameCounter = 0;

    /**
     * screenBottom and horizonY further down read this during class initialisation and keep 416 -
     * 112 = 304; assigning groundY later does not change those two finals.
     */
    private static int groundY = 112;
    /**
     * Ten arrays share the length 512: this one plus labelSprites, detuneValues, effectTypes,
     * carIds, flags, beamSprites, loopFlags, envelopeIndex and rateValues. Any index below 512 is
     * valid in all of them.
     */
    private static int[] curveTable2 = new int[512];
    /**
     * baseX through segmentAlpha have 124 entries each, so one index from 0 to 123 reaches the
     * matching entry in every one. Resizing one of them without the others breaks that pairing.
     */
    private static int[] baseX = new int[124];
    private static int[] offsetX = new int[124];
    private static int[] angles = new int[124];
    private static int[] heights = new int[124];
    private static int[] rowHeight = new int[124];
    private static short[] cellPositions = new short[124];
    private static short[] baseY = new short[124];
    private static short[] labelSprites = new short[512];
    private static byte[] segmentAlpha = new byte[124];
    private static boolean isGameOver = false;
    private static int curveStep = 6;
    private static int[] detuneValues = new int[512];
    private static byte[] effectTypes = new byte[512];
    private static int[] carIds = new int[512];
    private static int[] flags = new int[512];
    private static short[] beamSprites = new short[512];
    private static byte[] loopFlags = new byte[512];
    private static byte[] envelopeIndex = new byte[512];
    private static byte[] rateValues = new byte[512];
    private static int[] metrics = new int[10];
    private static int[] leftWallEnds = new int[4];
    /**
     * keyStates, keyTimes and keyCodes have the same eight entries as keyCodeTable, so each index
     * lines up with one listed code.
     */
    private static int[] keyStates = new int[8];
    private static int[] keyTimes = new int[8];
    private static int[] keyCodes = new int[8];
    private static int lapTimer = 24;
    private static int lateralPos = 0;
    /**
     * Nine values symmetric about the middle: 128 at both ends, down to 25 at index 4. Walking
     * from index 0 to 8 goes down and back up to the starting value.
     */
    private static final int[] bounceCurve = {128, 89, 64, 38, 25, 38, 64, 89, 128};

    static {
        // unused colour table
        int[] glowColors = {16758025, 16768919, 16768919, 0};
    }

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

    private static int cameraX = 0;
    private static int scrollOffset = 0;
    private static int maxDistance = 1280000;
    /**
     * dragLevel, leftEdgeFlag, brakeLevel and backMask start as 1, 2, 4 and 8. Each is a distinct
     * single bit, so OR-ing their starting values never overlaps.
     */
    private static int dragLevel = 1;
    private static int leftEdgeFlag = 2;
    private static int brakeLevel = 4;
    private static int backMask = 8;
    private static int fillRateA = 1500;
    private static int bonusTime = 1100;
    /**
     * Three rows of six. Row 0 climbs by 20 from 100 to 200, row 1 falls by 150 from 1200 to 450,
     * and row 2 falls from 25 to 9. One column index from 0 to 5 picks a matching triple.
     */
    private static final int[][] instrumentTables = {
            {100, 120, 140, 160, 180, 200},
            {1200, 1050, 900, 750, 600, 450},
            {25, 22, 19, 16, 12, 9}};
    private static int roundIndex = 0;
    /**
     * Twelve entries, the same count as the rows of itemIndexes, leftTileIds, levelSprites,
     * bulletTileSets and bulletColors.
     */
    public static int[] bestTimes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // ── Tile sets ─────────────────────────────────────────────────────────────
    private static short[] blockTileIds = {
            915, 914, 913, 912, 911, 910, 909,
            929, 928, 927, 926, 925, 924, 923,
            901, 900, 899, 898, 897, 896, 895,
            908, 907, 906, 905, 904, 903, 902,
            922, 921, 920, 919, 918, 917, 916,
            894, 893, 892, 891, 890, 889, 888
    };
    private static short[] brickTileIds = {679, 680, 681, 682, 683, 684, 685, 686, 687, 688};
    private static final short[] doorTileIds = {821, 822, 823, 824};
    /**
     * needleSprites and coinTileIds each hold eleven consecutive ids. rockTileIds also has eleven
     * entries but skips 26 before its last, so its last entry cannot be derived from its first id.
     */
    private static final short[] needleSprites = {689, 690, 691, 692, 693, 694, 695, 696, 697, 698, 699};
    private static final short[] coinTileIds = {700, 701, 702, 703, 704, 705, 706, 707, 708, 709, 710};
    private static final short[] rockTileIds = {16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 27};
    private static final short[] cloudTileIds = {674, 675, 676, 677, 678};
    private static final short[] flashSprites = {66, 67, 65, 165};

    // ── Font tiles ────────────────────────────────────────────────────────────
    private static short[] digitTileIds = {55, 54, 53, 52, 51, 50, 49};
    /**
     * Seven ids counting down from 62 to 56, just above digitTileIds' run from 55 to 49. Seven is
     * the same width as fontColors, barSprites and the hero tables.
     */
    private static short[] letterTileIds = {62, 61, 60, 59, 58, 57, 56};
    private static final int[] fontColors = {2235929, 1907222, 1578514, 1249551, 920843, 657671, 328708};
    private static short[] barSprites = {720, 719, 718, 717, 716, 715, 714};
    /**
     * Twenty-one ids counting down by one from 48, so entry i equals 48 - i; for example, index 20
     * gives 28.
     */
    private static short[] numberTileIds = {48, 47, 46, 45, 44, 43, 42, 41, 40, 39, 38, 37, 36, 35, 34, 33, 32, 31, 30, 29, 28};

    // ── Character tile sets ───────────────────────────────────────────────────
    private static short[] heroTileIdsA = {847, 846, 845, 844, 843, 842, 841};
    /**
     * Counts down from 833 but jumps from 828 to 826, so the last entry is not one less than the
     * one before it.
     */
    private static short[] heroTileIdsB = {833, 832, 831, 830, 829, 828, 826};
    /**
     * Holds references to the two arrays above, not copies, so writes to heroTileIdsA or
     * heroTileIdsB show through here. Declaring it above them would be an illegal forward
     * reference.
     */
    private static final short[][] heroAnimations = {heroTileIdsA, heroTileIdsB};
    /**
     * Four rows of seven. In each row the first four ids count down and the last three count up
     * from one past the first. Each row is the previous row plus 15, e.g. 724 then 739.
     */
    private static final short[][] enemyAnimations = {
            {724, 723, 722, 721, 725, 726, 727},
            {739, 738, 737, 736, 740, 741, 742},
            {754, 753, 752, 751, 755, 756, 757},
            {769, 768, 767, 766, 770, 771, 772}};
    private static final short[] badgeSprites = {260, 821, 822, 823};

    /**
     * Forty-two entries: twelve ids, eighteen -1 entries, then twelve more ids. -1 is the only
     * negative value, so it cannot be mistaken for any of the ids.
     */
    private static short[] frameIds = {
            790, 791, 792, 787, 788, 789, 784, 785, 786, 781, 782, 783,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            798, 797, 796, 795, 794, 793, 804, 803, 802, 801, 800, 799
    };
    /**
     * Four rows of fourteen, the same row count as enemyAnimations. Positions 4 to 9 hold -1 in
     * every row, and each row's ids are the previous row's plus 15.
     */
    private static short[][] frameTable = {
            {733, 729, 732, 728, -1, -1, -1, -1, -1, -1, 734, 730, 735, 731},
            {748, 744, 747, 743, -1, -1, -1, -1, -1, -1, 749, 745, 750, 746},
            {763, 759, 762, 758, -1, -1, -1, -1, -1, -1, 764, 760, 765, 761},
            {778, 774, 777, 773, -1, -1, -1, -1, -1, -1, 779, 775, 780, 776}
    };

    /**
     * Ten powers, from 10^0 at index 0 to 10^9 at index 9. 10^9 is the largest power of ten that
     * fits in an int, so a tenth entry would overflow.
     */
    private static final int[] powersOfTen = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};
    /**
     * leftSprites, centerSprites, bigTileFrames, doorFrames and bottomSprites all take a first
     * index from 0 to 2, and every innermost row has seven ids. The same first index therefore
     * picks a matching set in each table.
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
    private static byte[] arcTable = {0, 1, 3, 4, 6, 7, 9, 10, 12, 14, 15, 17, 18, 20, 21, 23, 24, 25, 27, 28, 30, 31, 32, 34, 35, 36, 38, 39, 40, 41, 42, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 54, 55, 56, 57, 57, 58, 59, 59, 60, 60, 61, 61, 62, 62, 62, 63, 63, 63, 63, 63, 63, 63, 63};

    // ── Engine fields ─────────────────────────────────────────────────────────
    private static byte[] curveTable3 = new byte[256];
    /**
     * Set when the class is initialised, so the first interval measured against it starts at class
     * load, not at the first frame.
     */
    private static long lastTick = System.currentTimeMillis();
    /**
     * This array and the fifteen declared after it, through channelWaveforms, all have 16 entries
     * and share one slot index from 0 to 15. Adding a slot means resizing every one of them
     * together.
     */
    private static byte[] slotState = new byte[16];
    private static int[] carX = new int[16];
    private static int[] angleOffsets = new int[16];
    private static boolean[] carReversed = new boolean[16];
    private static boolean[] carCollided = new boolean[16];
    private static boolean[] carSteered = new boolean[16];
    private static boolean[] channelPaused = new boolean[16];
    private static int[] carVelocity = new int[16];
    private static int[] carMaxVel = new int[16];
    private static int[] carAccel = new int[16];
    private static int[] carForce = new int[16];
    private static int[] carMass = new int[16];
    private static int[] carGrip = new int[16];
    private static int[] carBoost = new int[16];
    private static int[] carStun = new int[16];
    private static byte[] channelWaveforms = new byte[16];
    private static int activeChannels = 0;
    private static final short[] curveTable = {0x0000, 0x15EC, 0x1000, 0x1189, 0x1000, 0x057B};
    public static boolean isSoundEnabled = false;
    private static int[] enemyXs = new int[9];
    private static int[] enemyYs = new int[9];
    /**
     * Both start null and remain so until assigned; reading an element from either before that
     * throws NullPointerException.
     */
    private static Image[] sprites = null;
    private static int[] pixelBuffer = null;
    /**
     * Rows differ in length: the first forty-two have three ids and the last fourteen have two.
     * The length of a row has to be taken from that row.
     */
    private static short[][] digitGlyphs = {
            {124, 131, 138}, {123, 130, 137}, {122, 129, 136}, {121, 128, 135}, {120, 127, 134},
            {119, 126, 133}, {118, 125, 132}, {145, 152, 159}, {144, 151, 158}, {143, 150, 157}, {142, 149, 156},
            {141, 148, 155}, {140, 147, 154}, {139, 146, 153}, {167, 174, 181}, {166, 173, 180}, {165, 172, 179},
            {164, 171, 178}, {163, 170, 177}, {162, 169, 176}, {161, 168, 175}, {189, 196, 203}, {188, 195, 202},
            {187, 194, 201}, {186, 193, 200}, {185, 192, 199}, {184, 191, 198}, {183, 190, 197}, {211, 218, 225},
            {210, 217, 224}, {209, 216, 223}, {208, 215, 222}, {207, 214, 221}, {206, 213, 220}, {205, 212, 219},
            {233, 240, 247}, {232, 239, 246}, {231, 238, 245}, {230, 237, 244}, {229, 236, 243}, {228, 235, 242},
            {227, 234, 241}, {75, 82}, {74, 81}, {73, 80}, {72, 79}, {71, 78}, {70, 77}, {69, 76}, {89, 96},
            {88, 95}, {87, 94}, {86, 93}, {85, 92}, {84, 91}, {83, 90}};
    public static int[] keyCodeTable = {37, 38, 39, 40, 41, 42, 34, 49};
    /**
     * Sized from keyCodeTable.length, which is 8. This works only because keyCodeTable is
     * initialised on the line above; moving this line higher would be an illegal forward
     * reference.
     */
    private static byte[] imageIndex = new byte[keyCodeTable.length];

    // ── Player / state ────────────────────────────────────────────────────────
    public static int playerRow = 6;
    public static int opponentSpriteType = 7;
    public static int extraSpriteType = 0;
    private static int[] envelopeStates = new int[4];
    /**
     * Four single-bit masks, 16, 32, 2^27 and 2^28, the same count as the four-entry
     * envelopeStates and channelSteps arrays.
     */
    private static final int[] bitMasks = {
            0x1 << 4,
            0x1 << 5, 0x1 << 27, 0x1 << 28};
    private static byte[] channelSteps = new byte[4];
    public static final short[] bannerIds = {67, 66, 65, 64};
    /**
     * leftTileIds and levelSprites both have twelve rows, and their row lengths match row by row:
     * two, two, two, then one, repeated three times.
     */
    private static short[][] leftTileIds = {
            {624, 633}, {625, 637}, {626, 638}, {639}, {627, 640}, {628, 641}, {629, 642}, {643},
            {630, 644}, {631, 634}, {632, 635}, {636}};
    private static short[][] levelSprites = {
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
    public static short[] leftObstacles = {170, 171, 172, 173};
    public static short[] menuTileIds = {174, 175, 176, 177, 178};
    public static final short[] cursorFrames = {0x3a6, 0x3a8, 0x3aa, 0x3ac};
    /**
     * Each price is double the one before it.
     */
    public static final short[] basePrices = {2000, 4000, 8000};
    /**
     * Halves twice, from 100 to 25, then drops to 0 for the fourth entry.
     */
    public static final byte[] priceMultipliers = {100, 50, 25, 0};
    public static boolean isMusicOn = true;
    public static boolean dirty = true;
    public static boolean allComplete = false;

    private static byte[][] cellStates = new byte[4][4];
    private static byte[] channelIds = new byte[4];
    private static byte[] backupLane = new byte[4];
    private static boolean[] cellFlags = new boolean[4];
    /**
     * Has a 1 on the diagonal for the first three rows only; row 3 is all zero.
     */
    private static byte[][] defaultLanes = {
            {1, 0, 0, 0},
            {0, 1, 0, 0},
            {0, 0, 1, 0},
            {0, 0, 0, 0}};
    private static final short[] sparkSprites = {86, 87, 88, 89};
    /**
     * Sixteen consecutive ids laid out row by row, so the entry at row r, column c is 68 + 4r + c;
     * for example, row 2, column 1 gives 77.
     */
    private static final short[][] ladderTileIds = {
            {68, 69, 70, 71},
            {72, 73, 74, 75},
            {76, 77, 78, 79},
            {80, 81, 82, 83}
    };
    /**
     * Every row doubles across its four columns. Row 0 starts at 5000, and rows 1 to 3 are
     * identical, starting at 3000.
     */
    private static final int[][] costs = {
            {5000, 10000, 20000, 40000},
            {3000, 6000, 12000, 24000},
            {3000, 6000, 12000, 24000},
            {3000, 6000, 12000, 24000}
    };
    private static final short[] gateSprites = {60, 94, 96, 97, 98, 101};
    /**
     * Twelve rows with values from 0 to 11. Each row lists its own index first, then counts down
     * through the lower indices of its group of four, e.g. {2, 1, 0}.
     */
    private static byte[][] itemIndexes = {
            {0}, {1, 0}, {2, 1, 0},
            {3}, {4}, {5, 4}, {6, 5, 4},
            {7}, {8}, {9, 8}, {10, 9, 8},
            {11}
    };
    /**
     * Sixteen rows of three. Only rows 12 to 15 hold -1 in the middle column.
     */
    private static final short[][] itemData = {
            {106, 124, 806}, {107, 125, 809}, {108, 126, 816}, {109, 152, 815},
            {110, 132, 817}, {111, 133, 810}, {112, 134, 812}, {113, 153, 811},
            {114, 143, 819}, {115, 146, 818}, {116, 147, 813}, {117, 154, 814},
            {105, -1, 805}, {118, -1, 808}, {119, -1, 807}, {104, -1, 820}
    };
    public static final short[] cellIds = {155, 156};
    public static final byte[] cellCounts = {12, 15};
    /**
     * Twelve entries, paired by index with bulletColors. Every non-empty row here has the same
     * length as its bulletColors row (1, 1, 4, 3, 3, 2, 4), so the two must be edited together.
     */
    public static final short[][] bulletTileSets = {
            {0x7b}, {}, {}, {0x7f}, {0x80, 0x81, 0x82, 0x83}, {}, {}, {0x87, 0x88, 0x89}, {0x8c, 0x8d, 0x8e}, {0x90, 0x91}, {}, {0x94, 0x95, 0x96, 0x97}
    };
    public static final byte[][] bulletColors = {
            {0xc}, {}, {}, {3}, {0xc, 0xd, 0xf, 0xc}, {}, {}, {0xc, 0xc, 0xf}, {0xc, 0xe, 0xc}, {0xc, 0xf}, {}, {0xb, 0xf, 0xb, 0xf}
    };
    private static final short[] comboSprites = {98, 99, 100};
    /**
     * Seven entries: six of 2, then a final 0.
     */
    private static final byte[] explosionTimes = {2, 2, 2, 2, 2, 2, 0};
    private static int[] checkpointTimes = new int[4];
    public static byte lastKey = -1;
    private static byte currentSlot = 0;
    /**
     * Four flags; only the last starts false.
     */
    public static boolean[] enabled = {true, true, true, false};
    private static byte[] itemStates = null;
    private static int levelIndex = 0;
    private static ItemLayout currentLevel = null;
    private static ItemLayout[] itemTexts = null;
    private static ItemLayout[] buttonLabels = null;
    private static Menu[] menuItems = new Menu[2];
    static {
        // The array is allocated by its field initialiser just above, and this block fills it.
        // Both entries are non-null Menu objects once class initialisation finishes.
        menuItems[0] = new Menu();
        menuItems[1] = new Menu();
    }
    public static short[] ammoCounts = new short[6];
    public static short[] healthValues = new short[6];
    public static short[] powerValues = new short[6];
    private static final int screenBottom = 416 - groundY;
    private static int[] noteFrequencies = new int[88];
    private static int[] noteDurations = new int[88];
    /**
     * Identical to screenBottom: both are fixed at 304 from groundY's initial value.
     */
    private static final int horizonY = 416 - groundY;
    private static final short[] particleSprites = {251, 252, 253, 254, 255, 256};
    public static int[] timeParts = new int[3];
    private static int animationFrame = 0;
    private static short[] radarXs = new short[32];
    private static short[] radarYs = new short[32];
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
    private static byte[] particleTypes = new byte[128];
    private static int[] particleX = new int[128];
    private static int[] particleY = new int[128];
    private static int[] particleLife = new int[128];
    private static int[] particleVelX = new int[128];
    private static int[] particleVelY = new int[128];
    private static int[] particleTimer = new int[128];

    static {
        // Runs once at class initialisation, after the particle arrays above are allocated. dualX,
        // dualY and dualSpeed get two entries each.
        particleFrames = new byte[128];
        fixedPointParams = new int[]{0, 4096, 1023, 1023, 4096, 10240, 1024};
        dualX = new int[2];
        dualY = new int[2];
        dualSpeed = new int[2];
    }

    private static int hudRefresh = 0;

    /**
     * All the tables above are static and set up once per class load, whereas this call runs on
     * every construction.
     */
    public GameScreen() {
        expandSineTable();
    }

}
