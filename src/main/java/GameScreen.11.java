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
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen {
    public static final int DEFAULT_LEVEL;
    /**
     * Screen id; init indexes screenTitleIds and itemCounts with state - 2, so values below 2 are
     * not supported, and states 6 and 8 take their title from the cup and track tables instead.
     */
    public static byte state;
    public static byte previousState;
    public static byte returnState;
    public static byte gameMode;
    /**
     * Slot 0 holds the stored time-trial record and slot 1 the latest run; -1 in slot 0 means no
     * record yet, which the results screen checks before writing either slot.
     */
    public static int[] recordTimes;
    public static boolean recordBroken;
    public static int frameCount;
    private static int[] layoutValues;
    private static short[] spriteIds;
    private static short[] spriteFrames;
    private static int[] positionsX;
    private static int[] positionsY;
    private static int[] speeds;
    /**
     * Zero-based finishing place of the player; on the results screen it is the row where the
     * player's own line goes, with rivals filling the other rows in time order.
     */
    public static int playerPlace;
    private static final int[][] layoutTable;
    /**
     * Player's race time, split into three fields by splitTime; the results screen may raise it so
     * a last-placed player stays behind the slowest rival.
     */
    private static int playerTime;
    private static short[][][] frameSets;
    private static long lastTime;
    private static int[] selections;
    private static Image backgroundImage;
    public static int selectedTrack;
    public static int unlockedTracks;
    /**
     * A negative entry marks a car that cannot be chosen; both car selection loops skip such
     * entries, so at least one entry must be non-negative.
     */
    public static final short[] carStatus;
    private static final short[] carNameIds;
    private static short[][] trackSprites;
    private static short[][] clearedSprites;
    public static short[] bonusItems;
    public static final short[] upgradeIcons;
    /**
     * Base prize per group of four tracks, indexed with selectedTrack / 4.
     */
    public static final short[] prizeBases;
    /**
     * Share of the base prize, in percent, for each finishing row.
     */
    public static final byte[] placePercents;
    public static boolean hintPending;
    public static boolean needsRefresh;
    public static boolean gameCompleted;
    public static int animTick;
    private static int money;
    /**
     * Tuning levels stored per car, copied from tuning when a time trial starts or the last track
     * is won; car select shows them only if some slot is above zero.
     */
    private static byte[][] savedTuning;
    /**
     * Current upgrade level per slot; levels below 4 can still be bought, and slot 3 also adds 5
     * percentage points per level to the player's prize.
     */
    private static byte[] tuning;
    /**
     * Per upgrade slot flag; when false the upgrade line gets an extra text line, and a paid
     * result row for the player sets all of them back to true.
     */
    private static boolean[] upgradeReady;
    private static byte[][] defaultTuning;
    private static final short[] optionTextIds;
    private static final int[][] upgradePrices;
    private static final short[] screenTitleIds;
    private static byte[][] trackRivals;
    private static final short[][] rivalData;
    public static final short[] introMessageIds;
    public static final byte[] introMessageStyles;
    public static final short[][] cupMessageIds;
    public static final byte[][] cupMessageStyles;
    private static final short[] cupTitleIds;
    /**
     * Number of item layouts per screen, indexed by state - 2; moveSelection writes itemTexts[0],
     * so states 2 and 3 need at least one.
     */
    private static final byte[] itemCounts;
    /**
     * Rival times in the same order as trackRivals[selectedTrack], so entry i belongs to rival i.
     */
    private static int[] rivalTimes;
    public static byte selectedCar;
    /**
     * Car that was selected when time-trial car selection first moved; written only while it is
     * -1.
     */
    public static byte originalCar;
    private static byte upgradeCursor;
    public static boolean[] carUnlocked;
    private static byte pageIndex;
    private static byte[] rowKinds;
    private static int contentHeight;
    private static int footerY;
    private static int headerBottomCopy;
    /**
     * Rectangle that setClipBounded intersects every requested clip with.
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
    private static int listTop;
    /**
     * Bottom edge of the title area: the title height, but never less than 40.
     */
    private static int headerBottom;
    private static boolean adjustWidth;
    private static byte cursorIndex;
    /**
     * Half of how far the panel fell short of 170, used to center a shrunk panel.
     */
    private static int panelOffset;
    private static int padding;
    private static ItemLayout titleLayout;
    private static ItemLayout[] itemTexts;
    private static ItemLayout[] sceneCache;
    private static ButtonRow[] buttonRows;
    /**
     * Filled by splitTime with the three fields of a time; the results screen prints each
     * zero-padded to two digits.
     */
    public static int[] timeParts;
    /**
     * Added to the base prize before the player's percentage is applied; bestBonus keeps the
     * largest value seen on a paid player row.
     */
    private static int bonus;
    public static int bestBonus;

    /**
     * Rebuilds the whole screen for the current state: title, header height, button rows and item
     * arrays are reset, then the state-specific branch fills lists and queues messages, and
     * moveSelection(0) lays out the adjustable item without moving the cursor.
     */
    public final void init() {
        animTick = 0;
        String title;
        if (state == 6) {
            title = Sprites.getText(cupTitleIds[selectedTrack >> 2]);
        } else if (state == 8) {
            title = Sprites.getText(RaceData.trackNameIds[selectedTrack]);
        } else {
            title = Sprites.getText(screenTitleIds[state - 2]);
        }
        // State 2 wraps its title at 264 pixels instead of 344.
        titleLayout = new ItemLayout(title, state == 2 ? 264 : 344);
        // MIDP constants: proportional face, bold style, small size.
        titleLayout.font = Font.getFont(64, 1, 8);
        padding = 1;
        padding = 7;
        headerBottom = 1 + titleLayout.height;
        // The earlier 1 + height value is always replaced here.
        if (titleLayout.height > 40) {
            headerBottom = 0 + titleLayout.height;
        } else {
            headerBottom = 40;
        }
        headerBottomCopy = headerBottom;
        maxPanelHeight = 170;
        listTop = 190;
        footerY = 180;
        for (int row = 0; row < 2; row++) {
            buttonRows[row].reset();
        }
        buttonRows[0].add(11, headerBottom - 0);
        cursorIndex = 0;
        itemTexts = null;
        sceneCache = null;
        rowKinds = null;
        // Height left for list content below the header, with padding taken off top and bottom.
        contentHeight = availableHeight() - headerBottom - (padding << 1);
        sceneCache = new ItemLayout[2];
        // One slot per adjustable item of this screen, sized from itemCounts.
        itemTexts = new ItemLayout[itemCounts[state - 2]];
        for (int index = 0; index < itemTexts.length; index++) {
            itemTexts[index] = null;
        }
        for (int index = 0; index < sceneCache.length; index++) {
            sceneCache[index] = null;
        }
        pageIndex = 0;
        buttonRows[1].add(12, 308);
        switch (state) {
            case 2:
                // State 2 posts event 27 and then runs the state 3 setup below as well.
                ScreenManager.postEvent(27, this);
                // falls through
            case 3:
                buttonRows[0].add(12, 308);
                // In gameMode 1 only this message is queued; car and track specific setup is
                // skipped.
                if (gameMode == 1) {
                    queueMessage(163, 12);
                } else if (state == 3) {
                    // first car that is available
                    selectedCar = -1;
                    // Starts at -1 and stops on the first car whose status is not negative.
                    do {
                        selectedCar++;
                    } while (carStatus[selectedCar] < 0);
                    if (gameMode == 2) {
                        // Time trial: the current tuning is stored as this car's saved tuning, and
                        // the message depends on whether a record exists.
                        prepareTimeTrial();
                        for (int slot = 0; slot < tuning.length; slot++) {
                            savedTuning[selectedCar][slot] = tuning[slot];
                        }
                        if (recordTimes[0] == -1) {
                            queueMessage(160, 12);
                        } else {
                            queueMessage(161, 12);
                        }
                    } else if (selectedTrack == 0) {
                        queueMessage(169, 15);
                        queueMessage(84, 15);
                    }
                } else if (state == 2) {
                    // Upgrade screen messages appear only on tracks 0, 4 and 8, the first track of
                    // each group of four.
                    switch (selectedTrack) {
                        case 0:
                            queueMessage(85, 12);
                            queueMessage(122, 12);
                            break;
                        case 4:
                            queueMessage(120, 13);
                            break;
                        case 8:
                            queueMessage(121, 14);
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
                    buttonRows[0].add(14, padding << 1);
                    buttonRows[0].add(12, 352 - (padding << 1));
                    if (state == 4) {
                        if (gameMode == 0) {
                            if (selectedTrack == 0) {
                                queueMessage(168, 12);
                            } else if (selectedTrack == 3) {
                                queueMessage(166, 12);
                            }
                        }
                        // State 4 lists the rivals of the selected track: rank, rival name, a
                        // second text line, and the rival's icon.
                        String[] lines = new String[trackRivals[selectedTrack].length];
                        short[] icons = new short[trackRivals[selectedTrack].length];
                        // Two font settings in MIDP constants, bold then plain.
                        int[] fontFaces = {64, 64};
                        int[] fontStyles = {1, 0};
                        int[] fontSizes = {8, 8};
                        rowKinds = new byte[lines.length];
                        for (int row = 0; row < lines.length; row++) {
                            lines[row] = new StringBuffer().append("").append(row + 1).append(". ")
                                    .append(Sprites.getText(rivalData[trackRivals[selectedTrack][row]][0])).toString();
                            lines[row] = new StringBuffer().append(lines[row]).append("\n")
                                    .append(Sprites.getText(rivalData[trackRivals[selectedTrack][row]][1])).toString();
                            icons[row] = rivalData[trackRivals[selectedTrack][row]][2];
                            rowKinds[row] = 1;
                        }
                        setListItems(0, lines, icons, false, (int[][]) null, true, fontFaces, fontStyles, fontSizes, 0);
                        // Ends state 4 here; everything below in this block is the state 5 results
                        // screen.
                        break;
                    }
                    RaceData.pending = false;
                    String[] lines;
                    int[] times;
                    // Races with rivals: one row per rival plus the player's row, with times
                    // copied from rivalTimes in rival order.
                    if (gameMode != 2) {
                        if (playerPlace == 0) {
                            if (gameMode == 0) {
                                switch (selectedTrack) {
                                    case 7:
                                        queueMessage(139, 12);
                                        break;
                                    default:
                                        queueMessage(157, 12);
                                        break;
                                }
                            } else {
                                queueMessage(157, 12);
                            }
                        } else {
                            queueMessage(95, 12);
                            if (unlockedTracks > 0 && hintPending) {
                                hintPending = false;
                                queueMessage(167, 12);
                            }
                        }
                        lines = new String[trackRivals[selectedTrack].length + 1];
                        times = new int[trackRivals[selectedTrack].length];
                        for (int row = 0; row < times.length; row++) {
                            times[row] = rivalTimes[row];
                        }
                    } else {
                        // Time trial: with no record the run becomes the record and is shown
                        // alone; otherwise record and run are shown as two rows.
                        if (recordTimes[0] == -1) {
                            recordTimes[0] = playerTime;
                            lines = new String[1];
                            queueMessage(162, 12);
                        } else {
                            recordTimes[1] = playerTime;
                            lines = new String[2];
                        }
                        times = new int[lines.length];
                        for (int row = 0; row < lines.length; row++) {
                            times[row] = recordTimes[row];
                        }
                    }
                    // Ascending copy of times; the original array still maps each time to its
                    // rival index.
                    int[] sorted = sortAscending(times);
                    short[] icons = new short[lines.length];
                    int[][] colors = new int[lines.length][];
                    int[] fontFaces = {64, 64, 64};
                    int[] fontStyles = {1, 2, 1};
                    int[] fontSizes = {8, 8, 8};
                    rowKinds = new byte[lines.length];
                    if (gameMode != 2) {
                        // spread the rival times so that they keep the player's place and differ by more than 100
                        int first = 1;
                        int last = playerPlace;
                        // Pass 0 moves rivals ahead of the player (indexes 1 to playerPlace - 1),
                        // pass 1 those from playerPlace to the end. Example: playerPlace 1,
                        // playerTime 5000, rivals 4950, 5020, 5050, random bytes 50 then 20: pass
                        // 0 does nothing, pass 1 moves 5020 to 5000 + 100 + 50 = 5150, then 5050,
                        // now within 100 of 5150, to 5150 + 100 + 20 = 5270.
                        for (int pass = 0; pass < 2; pass++) {
                            for (int pos = first; pos < last; pos++) {
                                if (pos >= playerPlace && sorted[pos] <= playerTime + 100
                                        || pos > 0 && sorted[pos] <= sorted[pos - 1] + 100) {
                                    int newTime;
                                    if (pass == 0 && pos < playerPlace) {
                                        // A rival ahead lands 100 after the one before it plus a
                                        // random step below the leftover gap shared among the
                                        // rivals still to place before the player, and never later
                                        // than playerTime - 100.
                                        if ((newTime = sorted[pos - 1] + 100
                                                + (nextRandom() & 0xff) % ((playerTime - 100 - sorted[pos - 1]) / (playerPlace - pos))) >= playerTime - 100) {
                                            newTime = playerTime - 100;
                                        }
                                    } else if (pos == playerPlace) {
                                        // The masked random value is 0 to 255, so the first rival
                                        // behind the player finishes 100 to 355 after the player.
                                        newTime = playerTime + 100 + (nextRandom() & 0xff) % 1000;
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
                        if (playerPlace == lines.length - 1 && playerTime < sorted[lines.length - 2]) {
                            playerTime = sorted[lines.length - 2] + 100 + (nextRandom() & 0xff) % 1000;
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
                        if (gameMode == 2 || playerPlace != row) {
                            for (int index = 0; index < times.length; index++) {
                                if (sorted[sortedIndex] == times[index]) {
                                    entry = index;
                                    break;
                                }
                            }
                            time = times[entry];
                            times[entry] = -1;
                            if (gameMode != 2) {
                                name = Sprites.getText(rivalData[trackRivals[selectedTrack][entry]][0]);
                                rowKinds[row] = 1;
                                icons[row] = rivalData[trackRivals[selectedTrack][entry]][2];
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
                            time = playerTime;
                            name = Sprites.getText(104);
                            rowKinds[row] = 2;
                            icons[row] = 820;
                            colors[row] = new int[]{16777215, 16777215, 16776960};
                        }
                        splitTime(time);
                        lines[row] = new StringBuffer().append("").append(row + 1).append(". ").append(name).append("\n")
                                .append(timeParts[0] < 10 ? "0" : "").append(timeParts[0]).append(":")
                                .append(timeParts[1] < 10 ? "0" : "").append(timeParts[1]).append(":")
                                .append(timeParts[2] < 10 ? "0" : "").append(timeParts[2]).toString();
                        short prizeBase;
                        // Base share for the row: base 1000 at 50 percent gives 500.
                        int prize = (prizeBase = prizeBases[selectedTrack / 4]) * placePercents[row] / 100;
                        // The last row never pays, even for the player. On the player's row the
                        // bonus joins the base and tuning slot 3 adds 5 points per level: base
                        // 1000, bonus 200, 50 percent and level 2 give 1200 * 60 / 100 = 720.
                        if (row == lines.length - 1) {
                            prize = 0;
                        } else if (playerPlace == row) {
                            prize = (prizeBase + bonus) * (placePercents[playerPlace] + 5 * tuning[3]) / 100;
                            if (bonus > bestBonus) {
                                bestBonus = bonus;
                            }
                        }
                        if (gameMode == 0) {
                            // When unlockedTracks is one less than the track count, the first row
                            // shows a fixed 1000000.
                            if (row == 0 && unlockedTracks == RaceData.trackNameIds.length - 1) {
                                prize = 1000000;
                            }
                            lines[row] = new StringBuffer().append(lines[row]).append("\n + $").append(prize).toString();
                        } else if (gameMode == 1) {
                            // gameMode 1 pays half, and the halved amount is what is shown.
                            prize >>= 1;
                            lines[row] = new StringBuffer().append(lines[row]).append("\n + $").append(prize).toString();
                        }
                        // Only the player's row adds to money, and it makes every upgrade ready
                        // again.
                        if (gameMode != 2 && playerPlace == row) {
                            money += prize;
                            for (int index = 0; index < upgradeReady.length; index++) {
                                upgradeReady[index] = true;
                            }
                        }
                    }
                    setListItems(0, lines, icons, false, colors, true, fontFaces, fontStyles, fontSizes, 0);
                    // Winning in gameMode 0 unlocks and selects the next track; unlocking the last
                    // one also unlocks car 3, sets gameCompleted and saves the current tuning for
                    // this car.
                    if (gameMode == 0 && playerPlace == 0) {
                        unlockedTracks++;
                        if (unlockedTracks == RaceData.trackNameIds.length) {
                            carUnlocked[3] = true;
                            gameCompleted = true;
                            for (int slot = 0; slot < tuning.length; slot++) {
                                savedTuning[selectedCar][slot] = tuning[slot];
                            }
                        }
                        selectedTrack = unlockedTracks;
                    }
                    ScreenManager.postEvent(27, this);
                    break;
                }
            case 6:
                // Ids of -1 in the cup and intro message tables are gaps and are skipped.
                for (int index = 0; index < cupMessageIds[selectedTrack].length; index++) {
                    if (cupMessageIds[selectedTrack][index] > -1) {
                        queueMessage(cupMessageIds[selectedTrack][index], cupMessageStyles[selectedTrack][index]);
                    }
                }
                break;
            case 7:
                for (int index = 0; index < introMessageIds.length; index++) {
                    if (introMessageIds[index] > -1) {
                        queueMessage(introMessageIds[index], introMessageStyles[index]);
                    }
                }
                break;
            default:
                break;
        }
        // Step 0 rebuilds the adjustable item for the current cursor without moving it.
        moveSelection(0);
        needsRefresh = false;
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
     * lowers maxPanelHeight so header, list and panel fit in availableHeight, and recenters the
     * panel.
     */
    private void moveSelection(int step) {
        adjustWidth = true;
        int width = 338;
        if (state == 2) {
            upgradeCursor += step;
            if (upgradeCursor > upgradeIcons.length - 1) {
                upgradeCursor = 0;
            } else if (upgradeCursor < 0) {
                upgradeCursor = (byte) (upgradeIcons.length - 1);
            }
            // At most two layout passes: if header, list and panel overflow after the first,
            // maxPanelHeight is cut to the space left and the text is laid out again.
            for (int attempt = 0; attempt < 2; attempt++) {
                if (adjustWidth) {
                    if (bonusItems != null) {
                        width = 280;
                    } else {
                        width = 305;
                    }
                }
                String price = null;
                // Levels 0 to 3 show the next price from upgradePrices[slot][level]; level 4 and
                // above is maxed and shows text 159 on its own line instead.
                if (tuning[upgradeCursor] < 4) {
                    price = new StringBuffer().append("").append(upgradePrices[upgradeCursor][tuning[upgradeCursor]]).toString();
                }
                ItemLayout[] texts = itemTexts;
                StringBuffer text = new StringBuffer().append(Sprites.getText(optionTextIds[upgradeCursor]));
                StringBuffer detail;
                String suffix;
                if (tuning[upgradeCursor] >= 4) {
                    detail = new StringBuffer().append("\n");
                    suffix = Sprites.getText(159);
                } else {
                    detail = new StringBuffer().append(" ").append(price).append("$.");
                    // A slot that is not ready shows the same extra line after its price.
                    suffix = upgradeReady[upgradeCursor] ? "" : new StringBuffer().append("\n").append(Sprites.getText(159)).toString();
                }
                texts[0] = new ItemLayout(text.append(detail.append(suffix).toString()).toString(), width);
                int used = headerBottom + measureListHeight(true);
                int height = availableHeight();
                if (used + maxPanelHeight <= height) {
                    break;
                }
                maxPanelHeight = height - used;
                if (used + maxPanelHeight > height) {
                    adjustWidth = false;
                }
            }
        } else if (state == 3) {
            if (gameMode == 2 && originalCar == -1) {
                originalCar = selectedCar;
            }
            // skip cars that are not available
            do {
                selectedCar += step;
                // Wraps over cars 0 to 3; without a non-negative carStatus entry this loop would
                // not end.
                if (selectedCar < 0) {
                    selectedCar = 3;
                } else if (selectedCar > 3) {
                    selectedCar = 0;
                }
            } while (carStatus[selectedCar] < 0);
            selections[2] = selectedCar;
            String name;
            // Locked cars show text 158 instead of their name.
            if (carUnlocked[selectedCar]) {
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
            if (headerBottom + maxPanelHeight + measureListHeight(false) > availableHeight()) {
                maxPanelHeight = availableHeight() - headerBottom - measureListHeight(false);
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
        drawBackground(graphics);
        drawTitle(graphics);
        // Centers a 160 pixel tall map below the header: available height 300 and header bottom 40
        // give 40 + (300 - 40 - 160) / 2 = 90.
        int mapY = headerBottom + (availableHeight() - headerBottom - 160 >> 1);
        // Clipping to the area below the header keeps map sprites off the title.
        graphics.setClip(0, headerBottom, 352, availableHeight() - headerBottom);
        Sprites.drawSprite(176, mapY, 623, graphics);
        // Tracks below unlockedTracks count as cleared, so their overlay sprites go over the base
        // map.
        for (int track = 0; track < unlockedTracks; track++) {
            for (int part = 0; part < clearedSprites[track].length; part++) {
                Sprites.drawSprite(176, mapY, clearedSprites[track][part], graphics);
            }
        }
        // the last sprite of the selected track blinks
        for (int part = 0; part < trackSprites[selectedTrack].length; part++) {
            // The last sprite shows while bit 9 of animTick is set, so it toggles every 512 ticks.
            if (part < trackSprites[selectedTrack].length - 1 || (animTick >> 9) % 2 == 1) {
                Sprites.drawSprite(176, mapY, trackSprites[selectedTrack][part], graphics);
            }
        }
        drawSoftKeys(graphics, true, 11, 6);
    }

    /**
     * Draws the car choice panel; the bars show the car's default tuning unless car 3 is unlocked
     * or a time trial runs and the saved tuning has some slot above zero.
     */
    private void paintCarSelect(Graphics graphics) {
        drawBackground(graphics);
        drawPanelFrame(graphics);
        drawTitle(graphics);
        byte[] levels = defaultTuning[selectedCar];
        if (carUnlocked[3] || gameMode == 2) {
            for (int slot = 0; slot < savedTuning[selectedCar].length; slot++) {
                if (savedTuning[selectedCar][slot] > 0) {
                    levels = savedTuning[selectedCar];
                    break;
                }
            }
        }
        drawTuningBars(graphics, levels, false);
        drawPanelContents(graphics);
        drawTuningValues(graphics, -1, false);
        drawSoftKeys(graphics, true, 11, -1);
    }

    private void paintEmpty(Graphics graphics) {
        drawBackground(graphics);
        drawTitle(graphics);
        drawSoftKeys(graphics, true, 11, -1);
    }

    /**
     * Draws sprite 63 at x 176, the middle of the 352 pixel width, right under the header.
     */
    private void paintBanner(Graphics graphics) {
        drawBackground(graphics);
        drawTitle(graphics);
        Sprites.drawSprite(176, headerBottom, 63, graphics);
        drawSoftKeys(graphics, true, 11, -1);
    }

    private void paintPagedList(Graphics graphics) {
        drawBackground(graphics);
        drawTitle(graphics);
        drawList(0, graphics);
        // The last soft key argument is 6 only on the first page and -1 on later ones.
        drawSoftKeys(graphics, true, 11, pageIndex != 0 ? -1 : 6);
    }

    private void paintList(Graphics graphics) {
        drawBackground(graphics);
        drawTitle(graphics);
        drawList(0, graphics);
        drawSoftKeys(graphics, true, 11, -1);
    }

    /**
     * Same panel drawing as car select, but with the live tuning levels and the upgrade flag set.
     */
    private void paintUpgrades(Graphics graphics) {
        drawBackground(graphics);
        drawPanelFrame(graphics);
        drawTitle(graphics);
        drawTuningBars(graphics, tuning, true);
        drawPanelContents(graphics);
        drawTuningValues(graphics, -1, true);
        drawSoftKeys(graphics, true, 11, -1);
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
}
