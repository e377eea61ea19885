/*
 * Defines a final subclass of Screen that declares no methods, only static fields that other code
 * reads and writes directly. Because every field is static, all callers share one copy of each
 * value. Nothing here sets an order of access, so the code that assigns a field decides when it is
 * ready. Image is imported for the sprite array and the background field.
 */
import javax.microedition.lcdui.Image;

/**
 * As every member is static, an instance of this class holds no values of its own, and final means
 * no class can extend it.
 */
public final class GameScreen extends Screen {

    public static final int DEFAULT_LEVEL;
    /**
     * A byte holds -128 to 127, so a larger value cast into it wraps; casting 130 stores -126.
     */
    public static byte state;
    public static byte cursorRow;
    public static byte cursorCol;
    public static byte cursorIndex;
    /**
     * Public and static, so any class can swap in a new array or change its elements; until
     * assigned it is null, and indexing it throws NullPointerException.
     */
    public static int[] chosenSlots;
    public static int playerSpeed;
    /**
     * Static booleans start as false until code sets them, so finished and hasBonus read false
     * before anything runs.
     */
    public static boolean finished;
    public static boolean hasBonus;
    /**
     * An int counter wraps to a negative value if it is incremented past 2147483647, so code that
     * compares it must allow for the sign change.
     */
    public static int frameCounter;
    private static int animTick2;
    private static int groundY;
    private static int[] curveTable2;
    private static int[] baseX;
    private static int[] offsetX;
    private static int[] angles;
    private static int[] heights;
    private static int[] rowHeight;
    /**
     * Short elements hold only -32768 to 32767, so a coordinate outside that range would be
     * truncated when stored.
     */
    private static short[] cellPositions;
    private static short[] baseY;
    private static short[] labelSprites;
    private static byte[] segmentAlpha;
    private static boolean isGameOver;
    private static int curveStep;
    private static int baseSpeed;
    private static int baseWidth;
    private static int[] detuneValues;
    private static byte[] effectTypes;
    private static int[] carIds;
    private static int[] flags;
    private static short[] beamSprites;
    private static byte[] loopFlags;
    private static byte[] envelopeIndex;
    private static byte[] rateValues;
    private static int[] metrics;
    private static int[] leftWallEnds;
    private static int[] keyStates;
    private static int[] keyTimes;
    private static int[] keyCodes;
    private static int lapTimer;
    private static int lateralPos;
    /**
     * Final fixes only which array this field refers to; its elements can still be overwritten,
     * and every reader sees the change.
     */
    private static final int[] bounceCurve;
    private static final int[] shadowColors;
    private static final int[] paletteNormal;
    private static final int[] hillColors;
    private static final int[] cloudColors;
    private static final int[] colorsStage1;
    private static final int[] colorsStage2;
    private static final int[] colorsStage3;
    private static int cameraPos;
    private static int lastPosition;
    public static int gameMode;
    private static int cameraX;
    private static int scrollOffset;
    private static int speed;
    private static int bonusEnergy;
    private static int maxDistance;
    private static int collisionFlags;
    private static int dragLevel;
    private static int leftEdgeFlag;
    private static int brakeLevel;
    private static int backMask;
    private static int highWater;
    private static int fillRateA;
    private static int bonusTime;
    private static int gripFactor;
    private static int comboLevel;
    private static int driftFactor;
    /**
     * A two-dimensional final array whose rows are separate arrays, so rows may differ in length
     * and each can be changed in place.
     */
    private static final int[][] instrumentTables;
    private static int roadRatio;
    private static int armLength;
    private static boolean autoDrive;
    private static int budget;
    public static int[] bestTimes;
    private static boolean crashed;
    private static int crashCount;
    private static int dampFactor;
    private static int cornerLevel;
    private static int boostTimer;
    private static int fireTimer;
    private static int cooldown;
    private static int invulnTimer;
    private static int activeCount;
    private static int eventFlags;
    private static int distanceCounter;
    private static int countdown;
    private static boolean paused;
    private static int countdown2;
    private static int activeMask;
    private static boolean leftHit;
    private static boolean rightHit;
    private static int bonusTimer;
    private static short[] bulletXs;
    private static short[] brickTileIds;
    private static final short[] doorTileIds;
    private static final short[] needleSprites;
    private static final short[] coinTileIds;
    private static final short[] rockTileIds;
    private static final short[] cloudTileIds;
    private static short[] digitTileIds;
    private static short[] letterTileIds;
    private static final int[] fontColors;
    private static short[] barSprites;
    private static short[] numberTileIds;
    private static short[] heroTileIdsA;
    private static short[] heroTileIdsB;
    private static final short[][] heroAnimations;
    private static final short[][] enemyAnimations;
    private static final short[] badgeSprites;
    private static short[] frameIds;
    private static short[][] frameTable;
    private static final int[] powersOfTen;
    /**
     * Three levels of nested arrays, each allocated on its own; any level left unassigned is null,
     * and indexing it throws.
     */
    private static short[][][] leftSprites;
    private static short[][] centerSprites;
    private static short[][][] bigTileFrames;
    private static short[][][] doorFrames;
    private static short[][][] bottomSprites;
    private static byte[] arcTable;
    private static byte[] curveTable3;
    /**
     * The only 64-bit field here, so it holds values beyond the int range that would wrap in the
     * other counters.
     */
    private static long lastTick;
    private static byte[] slotState;
    private static int[] carX;
    private static int[] angleOffsets;
    private static boolean[] carReversed;
    private static boolean[] carCollided;
    private static boolean[] carSteered;
    private static boolean[] channelPaused;
    private static int[] carVelocity;
    private static int[] carMaxVel;
    private static int[] carAccel;
    private static int[] carForce;
    private static int[] carMass;
    private static int[] carGrip;
    private static int[] carBoost;
    private static int[] carStun;
    private static byte[] inputBuffer;
    private static int carCount;
    private static int playerSlot;
    private static int playerUnit;
    private static int rivalSource;
    private static int[] cornerSpeeds;
    private static int activeChannels;
    private static int drawIndex;
    private static final short[] curveTable;
    public static boolean isSoundEnabled;
    private static int[] enemyXs;
    private static int[] enemyYs;
    /**
     * Both the array and each Image slot start as null, so drawing code must check for null or
     * load the images first.
     */
    private static Image[] sprites;
    private static byte currentMap;
    private static int stripCount;
    private static byte segmentSize;
    private static int baseIndex;
    private static int tilt;
    private static short leftSpriteIndex;
    private static short rightSpriteIndex;
    private static int stepSize;
    private static int bumpOffset;
    private static int subStep;
    private static int depth;
    /**
     * A single Image reference shared by every caller; replacing it affects all code that draws
     * from this field.
     */
    private static Image backgroundImage;
    private static int screenX;
    private static int screenY;
    private static int shiftX;
    private static int[] pixelBuffer;
    private static int lastBottom;
    private static boolean firstFrame;
    private static boolean isActive;
    public static byte attachMode;
    /**
     * Byte rows restrict each stored offset to -128 to 127, which covers small sprite offsets but
     * not full screen coordinates.
     */
    private static byte[][] borderSprites;
    private static byte[][] spriteY1;
    private static byte[][] spriteX0;
    private static byte[][] spriteY0;
    private static short[][] digitGlyphs;
    /**
     * Public, so input handling in any class can read or remap entries; an index past its length
     * throws ArrayIndexOutOfBoundsException.
     */
    public static int[] keyCodeTable;
    private static byte[] tempBuffer;
    private static int spriteType;
    public static int highScore;
    public static int bestTime;
    public static int totalPlayTime;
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
    private static byte[] frameTable2;
    private static int frameIndex;
    private static int frameTime;
    private static int checkpointDist;
    private static boolean frameWrapped;
    private static int[] hitCounts;
    private static final int[] critTable;
    private static byte[] channelSteps;
    private static int[] elementTable;
    private static byte[] volumes;
    private static byte[] pans;
    private static byte[] sequence;
    public static int levelIndex2;
    public static int levelIndex3;
    private static int gameMode2;
    public static int exitX;
    private static boolean forward;
    private static boolean[] enabledFlags;
    private static byte[] rawConfig;
    /**
     * Each row is an independent byte array, so rows of course data can have different lengths,
     * and a missing row stays null.
     */
    private static byte[][] courseData;
    /**
     * Public and final: other classes cannot point this field at a new array but can still write
     * its elements.
     */
    public static final short[] bannerIds;
    private static final short[] bossMoveTable;
    private static short[][] enemyPatterns;
    private static short[][] itemPatterns;
    public static short[] xpCurve;
    public static short[] goldCurve;
    private static short[][] effectPatterns;
    public static short[] projectileXs;
    public static short[] projectileYs;
    public static short[] particleXs;
    public static short[] particleYs;
    /**
     * Like the other public final tables, its length is fixed once assigned, while every slot
     * stays writable from outside.
     */
    public static final short[] hudLayout;
    public static final short[] menuLayout;
    public static final byte[] fontData;
    public static boolean isMusicOn;
    public static boolean dirty;
    public static boolean allComplete;
    public static int totalKills;
    private static int frameDelay;
    private static byte[][] spriteSheets;
    private static byte[] audioBuffer;
    private static byte[] videoBuffer;
    private static boolean[] unlockedAreas;
    private static byte[][] mapNames;
    private static final short[] gridOffsets;
    private static final short[][] tileGroups;
    private static final int[][] tileCosts;
    private static final short[] pathTable;
    private static byte[][] levelTexts;
    private static final short[][] waypoints;
    public static final short[] lookupSpeeds;
    public static final byte[] lookupBytes;
    public static final short[][] lookupGrid;
    public static final byte[][] lookupRows;
    private static final short[] comboTable;
    private static final byte[] logoData;
    private static int[] checkpointTimes;
    /**
     * Public bytes: values set from elsewhere must fit in -128 to 127 or they wrap when cast.
     */
    public static byte cupLevel;
    public static byte volume;
    private static byte currentSlot;
    public static boolean[] enabled;
    private static byte mode;
    private static byte[] itemStates;
    private static int contentWidth;
    private static int panelX;
    private static int listTop;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int maxPanelHeight;
    private static int footerY;
    private static int headerBottom;
    private static boolean hasExtra;
    private static byte cursorDir;
    private static int levelIndex;
    private static int padding;
    /**
     * TextItem and MenuItem references start as null, and array slots stay null until each entry
     * is created.
     */
    private static TextItem currentLevel;
    private static TextItem[] itemTexts;
    private static TextItem[] buttonLabels;
    private static MenuItem[] menuItems;
    public static short[] actorXs;
    public static short[] actorYs;
    public static short[] actorZs;
    public static byte actorType;
    /**
     * Final, so this limit is fixed once the class is initialized, unlike the counters declared
     * around it.
     */
    private static final int maxActors;
    private static int[] actorHp;
    private static int[] actorSpeed;
    private static int spawnIndex;
    /**
     * Also final, while spawnIndex and spawnDelay beside it stay writable.
     */
    private static final int maxSpawns;
    private static int spawnDelay;
    private static final short[] spawnXs;
    public static int pauseCount;
    private static int inputDelay;
    private static int inputRepeat;
    public static int[] scoreTable;
    public static int recordScore;
    private static int recordTime;
    private static short[] uiXs;
    private static short[] uiYs;
    private static short[] uiWidths;
    private static short[] uiHeights;
    /**
     * A raw byte buffer whose values range from -128 to 127; reading one as an unsigned value
     * needs masking with 0xFF, which turns -1 into 255.
     */
    private static byte[] uiBuffer;
    private static int[] slotXs;
    private static int[] slotYs;
    private static int[] slotWidths;
    private static int[] slotHeights;
    private static int[] slotAlpha;
    private static int[] slotFlags;
    private static byte[] cacheBuffer;
    private static int cacheHits;
    private static int cacheMisses;
    /**
     * The reference is final but the slots are not, so entries can change while the table stays
     * the same length.
     */
    private static final int[] hashTable;
    private static int hashSeed;
    private static int hashCount;
    private static int hashMask;
    private static int hashShift;
    private static int hashLimit;
    /**
     * A byte mode value, limited to -128 to 127 like the other byte flags.
     */
    private static byte hashMode;
    private static int retryCount;
    private static int retryLimit;
    private static int[] queueItems;
    private static int[] queueTimes;
    private static int[] queuePriorities;
    private static int sessionId;
    /**
     * Public counters that any class can reset or raise; each wraps past 2147483647.
     */
    public static int loadCount;
    public static int saveTotal;

}
