/*
 * Runs one game screen as a small state machine held in static fields. handleKey, onKeyReleased
 * and setSpeed all branch on state: value 1 runs the in-race logic, and values 2 to 8 are menu
 * steps that only advance time. In menu states, key presses move cursors, open popups through
 * hoverState, or call setState. setState either switches at once through screen 8 or parks the
 * target in cursorRow and passes through screen 15. During a race, handleFireKey turns keys into
 * held bits in frameCounter and into crash, arm and power-up changes, while hitTargets and
 * settleRound cut speed and bonusEnergy. The particle helpers and drawIndicator derive effects and
 * a pose from cornerLevel, camera position and random jitter.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen {

    public static final int BUFFER_SIZE;
    /**
     * Current mode. Only 1 routes keys to handleFireKey and frames to updatePhysics, values 2 to 8
     * route frames to advanceTime, and setState writes 0 while a deferred switch is pending.
     */
    public static byte state;
    /**
     * Besides serving as the menu cursor, a deferred setState stores its target state here and the
     * previous state in cursorCol.
     */
    public static byte cursorRow;
    public static byte cursorCol;
    public static byte cursorIndex;
    public static int[] chosenSlots;
    public static boolean finished;
    public static boolean optionFlag;
    /**
     * Bitmask of held race keys: 1 for keys 1/12, 2 for 2/18, 4 for 3/14, 8 for 4/16 and 16 for
     * 7/15. handleFireKey sets the bits and releaseKey clears them.
     */
    public static int frameCounter;
    private static int animTick2;
    private static int[] curveTable2;
    private static int[] heights;
    private static short[] cellPositions;
    private static short[] baseY;
    private static int[] detuneValues;
    private static byte[] effectTypes;
    private static int[] carIds;
    private static short[] beamSprites;
    private static int[] keyCodes;
    private static int cameraPos;
    public static int gameMode;
    private static int cameraX;
    private static int speed;
    private static int bonusEnergy;
    private static int maxDistance;
    private static int dragLevel;
    private static int leftEdgeFlag;
    private static int brakeLevel;
    private static int backMask;
    private static int highWater;
    private static int fillRateA;
    private static int bonusTime;
    private static int gripFactor;
    private static int comboLevel;
    private static int armOffset;
    private static int armLength;
    private static boolean crashed;
    /**
     * Holds 0, 3 or 4. Values 3 and 4 are set by keys 3/14 and 4/16 in handleFireKey, and
     * drawIndicator maps 3 to pose 0 and any other nonzero value to pose 6.
     */
    private static int crashCount;
    /**
     * Displayed pose index. drawIndicator moves it one step per call toward a target from 0 to 6,
     * and it also indexes cornerSpeeds and the animation tables.
     */
    private static int cornerLevel;
    private static int boostTimer;
    private static int fireTimer;
    private static int cooldown;
    private static int invulnTimer;
    private static int activeCount;
    private static int eventFlags;
    private static int countdown;
    /**
     * Set by the first key press during the pre-race countdown so that later presses in the
     * countdown are ignored.
     */
    private static boolean paused;
    private static int countdown2;
    private static final short[][] enemyAnimations;
    private static short[] frameIds;
    private static short[][] frameTable;
    private static byte[] slotState;
    private static int[] angleOffsets;
    private static int carCount;
    private static int playerUnit;
    private static int rivalSource;
    private static int[] cornerSpeeds;
    private static Image backgroundImage;
    public static int startY;
    private static int idleTimer;
    public static boolean dirty;
    public static boolean touchEnabled;
    private static byte[][] cellStates;
    private static byte[] channelIds;
    private static byte[] backupLane;
    private static boolean[] cellFlags;
    private static byte[][] defaultLanes;
    public static final short[][] bulletTileSets;
    public static byte quality;
    private static byte currentSlot;
    public static boolean[] enabled;
    /**
     * 0 when no popup is open. Values 1 and 2 select the two popup key handlers in handleKey, and
     * setState resets it to 0 on any change of state.
     */
    private static byte hoverState;
    /**
     * Only written in this code: +1 for keys 1/12 and -1 for keys 2/18.
     */
    private static byte cursorDir;
    private static Menu[] menuItems;
    public static byte actorType;
    public static int bonusTimer2;

    /**
     * Spawns type-3 particles on both sides of the camera, with val tested against four masks.
     * backMask enables slots 0 to 1, brakeLevel enables slots 2 to 3, and dragLevel and
     * leftEdgeFlag enable the positive and negative side. With both slot bits set the loop covers
     * slots 0 to 3, giving four particles per enabled side; with neither set it runs zero times.
     */
    private static final void drawWaves(int val) {
        int startSlot;
        if ((val & backMask) == 0) {
            startSlot = 2;
        } else {
            startSlot = 0;
        }
        int endSlot;
        if ((val & brakeLevel) == 0) {
            endSlot = 2;
        } else {
            endSlot = 4;
        }
        // Particle positions are built from one eighth of cameraX, so the bursts follow the
        // camera.
        int offsetX = GameScreen.cameraX >> 3;
        if ((val & dragLevel) != 0) {
            int lx1 = offsetX + 256;
            for (int lw = startSlot; lw < endSlot; lw++) {
                int _ox;
                int _oy;
                // Slots 0 and 1 start 384 units further out at height 256. Slots 2 and 3 start at
                // height -512 and are pushed out another 512 unless cornerLevel is 3.
                if (lw < 2) {
                    _ox = lx1 + 256 + 128;
                    _oy = 256;
                } else {
                    _ox = lx1;
                    _oy = -512;
                    if (cornerLevel != 3) {
                        _ox += 512;
                    }
                }
                // When idleTimer is 1 the horizontal start is scaled to 80%, e.g. 1024 becomes 819
                // by integer division.
                if (idleTimer == 1) {
                    _ox = _ox * 80 / 100;
                }
                // Each particle gets 0 to 255 units of random jitter on both axes. Its last two
                // arguments range from 512 to 767 (pointing away from the camera) and from -64 to
                // -127.
                spawnParticle((byte) 3, _ox + (nextRandom() & 0xff), _oy + (nextRandom() & 0xff), 512, 512 + (nextRandom() & 0xff), -64 - (nextRandom() & 0x3f));
            }
        }
        if ((val & leftEdgeFlag) != 0) {
            int rx1 = offsetX - 256;
            for (int rw = startSlot; rw < endSlot; rw++) {
                int _ox;
                int _oy;
                if (rw < 2) {
                    _ox = rx1 - 256 - 128;
                    _oy = 256;
                } else {
                    _ox = rx1;
                    _oy = -512;
                    if (cornerLevel != 3) {
                        _ox += 512;
                    }
                }
                if (idleTimer == 1) {
                    _ox = _ox * 80 / 100;
                }
                // Mirrors the loop above, with the start position and the horizontal argument
                // negated.
                spawnParticle((byte) 3, _ox - (nextRandom() & 0xff), _oy + (nextRandom() & 0xff), 512, -512 - (nextRandom() & 0xff), -64 - (nextRandom() & 0x3f));
            }
        }
    }

    /**
     * Spawns type-4 particles in pairs on both sides. val selects the wide layout: offset 1536
     * plus an extra pair at ±512 placed higher. Otherwise the offset is 640 when cornerLevel is 3
     * and 896 elsewhere.
     */
    private static final void drawGuardrails(boolean val) {
        int offset = 1536;

        if (!val) {
            if (cornerLevel == 3) {
                offset = 640;
            } else {
                offset = 896;
            }
        }
        // With idleTimer 1 the offset shrinks to 80%, e.g. 896 becomes 716; the extra pair at 512
        // is not scaled.
        if (idleTimer == 1) {
            offset = offset * 80 / 100;
        }
        int offsetX = cameraX >> 3;

        int lx1 = offsetX + offset;
        for (int w = 0; w < 2; w++) {
            // The horizontal argument stays within 64..191, pointing away from the camera on each
            // side.
            spawnParticle((byte) 4, lx1 + (nextRandom() & 0xff), -128 + (nextRandom() & 0xff), 512, 64 + (nextRandom() >>> 1 & 0x7f), -64);
        }
        int rx1 = offsetX - offset;
        for (int w = 0; w < 2; w++) {
            spawnParticle((byte) 4, rx1 - (nextRandom() & 0xff), -128 + (nextRandom() & 0xff), 512, -64 - (nextRandom() >>> 1 & 0x7f), -64);
        }
        if (val) {
            int lx2 = offsetX + 512;
            for (int w = 0; w < 2; w++) {
                spawnParticle((byte) 4, lx2 + (nextRandom() & 0xff), -384 + (nextRandom() & 0xff), 512, 64 + (nextRandom() >>> 1 & 0x7f), -64);
            }
            int rx2 = offsetX - 512;
            for (int w = 0; w < 2; w++) {
                spawnParticle((byte) 4, rx2 - (nextRandom() & 0xff), -384 + (nextRandom() & 0xff), 512, -64 - (nextRandom() >>> 1 & 0x7f), -64);
            }
        }
    }

    /**
     * Scans cells from cameraPos >> 8 up to 1726 units ahead. A type-1 cell counts as hit when its
     * detuneValues entry lies between cameraX minus and plus cornerSpeeds[cornerLevel] << 3, both
     * compared after >> 8. Indices wrap with & 0x1ff, so these tables are read as a 512-entry
     * ring.
     */
    private static final void hitTargets() {
        int st = GameScreen.cameraPos >> 8;
        int ed = GameScreen.cameraPos + 1726 >> 8;
        for (int hx = st, idx = cornerSpeeds[cornerLevel]; hx < ed; hx++) {
            int cx = hx & 0x1ff;
            if (effectTypes[cx] == 1) {
                int cx1 = cameraX - (idx << 3) >> 8;
                int cx2 = cameraX + (idx << 3) >> 8;
                if (cx1 <= detuneValues[cx] && cx2 >= detuneValues[cx]) {
                    // Marking the cell -1 stops it from counting again on the next frame while it
                    // is still in range.
                    effectTypes[cx] = -1;
                    // Above combo 50 a type-6 particle is thrown. Its horizontal argument grows
                    // with the cell's distance from the camera, and both arguments grow with
                    // comboLevel.
                    if (comboLevel > 50) {
                        int imp = comboLevel;
                        GameScreen.spawnParticle((byte) 6, detuneValues[cx] << 5, -256, 3452, (detuneValues[cx] - (cameraX >> 8)) * imp, -512 - (imp << 2));
                    }
                    // Losing a sixth uses integer division, so 600 drops to 500 but any value
                    // below 6 is left unchanged. The clamp only matters if the value was already
                    // negative.
                    speed -= speed / 6;
                    if (speed < 0) {
                        speed = 0;
                    }
                    bonusEnergy -= bonusEnergy / 6;
                    if (bonusEnergy < 0) {
                        bonusEnergy = 0;
                    }
                }
            }
        }
    }

    /**
     * Ends a combo, with ct choosing the scoring factor and the penalty. With ct, speed 512 and
     * fillRateA 128 give 512*128>>8 = 256 points, and speed falls to 128. Without ct, bonusTime is
     * the factor and speed and bonusEnergy lose a sixth. highWater keeps the largest result, which
     * drawIndicator uses as shake strength, and boostTimer is cleared.
     */
    private static final void settleRound(boolean ct) {
        setComboState((byte) 2);
        int _pt = 0;
        if (ct) {
            _pt = speed * fillRateA >> 8;
            speed >>= 2;
            bonusEnergy >>= 2;
        } else {
            _pt = speed * bonusTime >> 8;
            speed -= speed / 6;
            if (speed < 0) {
                speed = 0;
            }
            bonusEnergy -= bonusEnergy / 6;
            if (bonusEnergy < 0) {
                bonusEnergy = 0;
            }
        }
        if (highWater < _pt) {
            highWater = _pt;
        }
        boostTimer = 0;
    }

    private static final void drawIndicator(Graphics g) {
        int tg_use = 0;
        // With crashCount 0 the range -armLength..armLength is cut into five bands, and armOffset
        // picks pose 1 to 5. For example, armLength 500 gives bands 200 wide; armOffset 0 passes
        // the -300 and -100 bounds and stops at pose 3.
        if (crashCount == 0) {
            int bndSt = -armLength;
            int bnds = (armLength << 1) / 5;
            bndSt += bnds;
            tg_use = 1;
            while (tg_use < 5 && armOffset >= bndSt) {
                bndSt += bnds;
                tg_use++;
            }
        } else if (crashCount != 3) {
            tg_use = 6;
        } else {
            tg_use = 0;
        }
        // Stepping only one level per call makes pose changes play out over several frames.
        if (cornerLevel < tg_use) {
            cornerLevel += 1;
        } else if (cornerLevel > tg_use) {
            cornerLevel -= 1;
        }

        int ox = 176;
        int oy = 416;
        ox += 0;
        oy -= 10;
        int jit = 0;
        int px;
        int py;
        // Shake amplitude grows by one for every 256 of highWater. For example, highWater 512
        // gives jit 3 and offsets of nextRandom() % 3 on each axis.
        if (highWater > 0) {
            jit = (highWater >> 8) + 1;
            px = 176 + nextRandom() % jit;
            py = 406 + nextRandom() % jit;
        } else {
            px = ox;
            py = oy;
        }
        Sprites.drawFrame(px, py, enemyAnimations[quality][cornerLevel], g);
        int vi = cornerLevel * 6;
        short[] cf = frameTable[quality];
        // While bonusEnergy is positive the overlays cycle through three frames. The period llt is
        // 100 plus (maxDistance - bonusEnergy) >> 11, so the cycle slows as that gap grows.
        if (bonusEnergy > 0) {
            int llt = (maxDistance - bonusEnergy >> 11) + 100;
            vi += GameScreen.animTick2 / llt % 3;
        }
        // There are two overlay slots, frameIds[vi] and frameIds[vi + 3]. Each is shifted by
        // values 2 and 3 of this pose's entry in frameTable, and a negative id means no overlay.
        for (int im = 0; im < 2; im++) {
            short fid = frameIds[vi];
            if (fid >= 0) {
                short rgb = cf[(cornerLevel << 1) + im];
                Sprites.drawFrame(px - Sprites.getFrameValue(rgb, 2), py - Sprites.getFrameValue(rgb, 3), fid, g);
            }
            vi += 3;
        }
    }

    /**
     * Switches to state ns. With s true it applies the change now and opens screen 8. With s false
     * it parks the change (target in cursorRow, previous state in cursorCol, state 0) and opens
     * screen 15. upd also resets the cursors and the queue. Reasserting the current state is
     * ignored unless s is true and screenState is neither 1 nor 2; this is how key 6, and confirm
     * in state 7, reopen the current screen.
     */
    private static final void setState(byte ns, boolean s, boolean upd) {
        if (ns != state) {
            hoverState = 0;
        } else if (!s || AppMain.instance.screenState == 1 || AppMain.instance.screenState == 2) {
            return;
        }
        if (upd) {
            cursorRow = 0;
            cursorCol = 0;
            dirty = true;
            cursorIndex = 0;
            flushQueue();
            AppMain.initDone = false;
        }
        if (s) {
            state = ns;
            ScreenManager.open(8, null);
        } else {
            dirty = true;
            cursorCol = state;
            cursorRow = ns;
            state = 0;
            flushQueue();
            ScreenManager.open(15, null);
        }
    }

    /**
     * Fills channelIds for the current quality, from defaultLanes when backup is true or from
     * cellStates otherwise. It copies channelIds.length entries, so both sources must be at least
     * that long.
     */
    private void loadLane(boolean backup) {
        if (backup) {
            for (int lll = 0; lll < channelIds.length; lll++) {
                channelIds[lll] = defaultLanes[quality][lll];
            }
        } else {
            for (int rrr = 0; rrr < channelIds.length; rrr++) {

                // With cursorIndex 2 the previous lanes are kept in backupLane before being
                // overwritten.
                if (cursorIndex == 2) {
                    backupLane[rrr] = channelIds[rrr];
                }
                channelIds[rrr] = cellStates[quality][rrr];
            }
        }

        // cursorIndex 2 goes straight on to state 1 through a deferred switch; any other value
        // opens screen 27 and defers to state 6.
        if (cursorIndex != 2) {
            ScreenManager.open(27, this);
            setState((byte) 6, false, false);
        } else {
            AppMain.initDone = false;
            setState((byte) 1, false, false);
        }

    }

    /**
     * Routes a key press in order: first the generic key 6, then an open popup (hoverState 1 or
     * 2), then the handler for the current state.
     */
    public final void handleKey(int keyCode) {
        SoundManager.keyPressed();
        // Key 6 reopens the current state except in state 1, and except in states 4 and 8 when no
        // popup is open, since those two use key 6 to step back.
        if (state != 1 && (hoverState != 0 || state != 4 && state != 8)) {

            int ds = keyCode;
            switch (ds) {
                case 6:
                    setState(state, true, false);
                    return;
                default:
                    break;

            }
        }
        if (state != 1 && hoverState == 1) {
            switch (keyCode) {
                case 7:
                case 15:
                case 5: {
                    confirmUpgrade();
                    // After a confirm in state 6 with actorType 0 the flow moves on to state 2; in
                    // other cases the state stays.
                    if (state == 6 && actorType == 0) {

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
        } else if (hoverState == 2) {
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
                        loadLane(menuItems[1].menuMode == 2);
                    }
                }
                return;
                case 1:
                case 12:
                    // Up moves the selection from mode 3 to mode 2 and recolors entry 3. When the
                    // mode is already 2 it only sets cursorDir.
                    if (menuItems[1].menuMode == 3) {
                        menuItems[1].getItem(3).setProperty(12, 0x9cbeff);
                        menuItems[1].setMode(2);
                    } else {
                        cursorDir = 1;

                    }
                    return;
                case 2:
                case 18:
                    // Down moves mode 2 to mode 3, and cursorDir is set either way.
                    if (menuItems[1].menuMode == 2) {
                        menuItems[1].getItem(2).setProperty(12, 0x9cbeff);
                        menuItems[1].setMode(3);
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
                            if (!enabled[quality]) {
                                enqueue(158, 12);

                            } else {
                                // idso becomes 1 when any saved cell for this quality is positive,
                                // meaning there is data to restore.
                                int idso = 0;
                                for (int ll = 0; ll < cellStates[quality].length; ll++) {
                                    if (cellStates[quality][ll] > 0) {
                                        idso = 1;
                                        break;
                                    }
                                }
                                // With cursorIndex 0, touchEnabled and saved data, a choice popup
                                // opens (hoverState 2); otherwise the defaults load directly. Any
                                // other cursorIndex loads the saved cells.
                                if (cursorIndex == 0) {
                                    if (!touchEnabled || idso == 0) {
                                        loadLane(true);
                                        break;
                                    } else {
                                        setMenuItems(1, new String[]{
                                                    Sprites.getText(164), " ", Sprites.getText(8), Sprites.getText(9)
                                                }, new short[]{
                                                    805, -1, -1, -1
                                                }, true, (int[][]) null, false, null, null, null, 2);

                                        hoverState = 2;

                                        break;
                                    }
                                } else {
                                    loadLane(false);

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
                            // Keys 7/15 open the upgrade prompt only for a slot whose cellFlags
                            // entry is set, and key 5 moves on to state 8.
                            if (cellFlags[currentSlot]) {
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
                    int jes = keyCode;
                    switch (jes) {
                        case 6:
                            break;
                        case 5:
                        case 7:
                        case 15: {
                            // On confirm, state 6 goes to state 2, state 7 reopens itself, and
                            // state 5 branches on cursorIndex. For example, cursorIndex 0 in
                            // gameMode 0 goes to state 6 when bulletTileSets[startY] is non-empty
                            // and to state 2 when it is empty. Once startY reaches the length of
                            // levelIds it goes to state 7.
                            if (state == 6) {
                                setState((byte) 2, false, false);
                            } else if (state == 7) {
                                setState(state, true, false);
                            } else if (cursorIndex == 2) {
                                // cursorIndex 2 returns to state 3 while chosenSlots[1] is still
                                // -1; otherwise it restarts at state 0 with a full reset.
                                if (chosenSlots[1] == -1) {
                                    setState((byte) 3, false, false);
                                } else {
                                    setState((byte) 0, true, true);
                                }
                            } else if (cursorIndex == 0) {

                                if (gameMode == 0) {
                                    if (startY < AppMain.levelIds.length) {
                                        if (bulletTileSets[startY].length > 0) {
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
                    int ds = keyCode;

                    switch (ds) {
                        case 6:
                            break;
                        case 5:
                            setState(state, true, false);
                            return;
                    }
                }
                // Once the countdown has run out, every key goes to the race controls.
                if (countdown <= 0) {
                    handleFireKey(keyCode);
                    return;
                }
                // only the first key press during the countdown counts
                if (!paused) {
                    paused = true;
                    if (keyCode == 1 || keyCode == 12) {
                        // Pressing up (1/12) within the last 500 of the countdown grants a start
                        // boost: bonusEnergy 640000, speed 128 and countdown2 1000. A press
                        // earlier than that still sets paused, which forfeits the boost.
                        if (countdown < 500 + 1) {
                            bonusEnergy = 800 * 800;
                            speed = 128;
                            countdown2 = 1000;
                        }
                    }
                }
                return;
            }
        }

    }

    /**
     * Applies a race key. _ct is speed scaled by gripFactor (>> 8), and _pi is the absolute curve
     * value of the current cell, taken from curveTable2 >> 8. The side keys only set crashed when
     * _pi >= 8 and _ct >= 124; for example, speed 200 with gripFactor 160 gives 125 and qualifies.
     */
    private static void handleFireKey(int keyCode) {
        int _ct = speed * gripFactor >> 8;
        int _pi = -curveTable2[cameraPos >> 8 & 0x1ff] >> 8;
        if (_pi < 0) {
            _pi = -_pi;
        }
        switch (keyCode) {
            case 3:
            case 14:
                // While crashed, this key clears the state set by keys 4/16 and resets the arm.
                // From crashCount 0 it enters state 3 with armOffset at minus half of armLength.
                // Pressing it again while at 3 changes nothing.
                if (crashed) {
                    if (crashCount == 4) {
                        crashed = false;
                        armOffset = 0;
                        crashCount = 0;
                        setComboState((byte) 0);

                    } else if (crashCount == 0) {
                        setComboState((byte) 1);

                        crashCount = 3;
                        armOffset = -armLength >> 1;
                    }
                } else if (_pi >= 8 && _ct >= 124) {
                    crashed = true;
                    crashCount = 3;
                    armOffset = -armLength >> 1;
                }
                // Sets held bit 4 and clears bit 8, so only one side key counts as held at a time.
                GameScreen.frameCounter |= 4;
                GameScreen.frameCounter &= -9;
                return;
            case 4:
            case 16:
                if (crashed) {
                    if (crashCount == 3) {
                        crashed = false;
                        armOffset = 0;
                        crashCount = 0;
                        setComboState((byte) 0);

                    } else if (crashCount == 0) {
                        setComboState((byte) 1);

                        crashCount = 4;
                        armOffset = armLength >> 1;
                    }
                } else if (_pi >= 8 && _ct >= 124) {
                    crashed = true;
                    crashCount = 4;
                    armOffset = armLength >> 1;
                }
                // Sets held bit 8 and clears bit 4, mirroring the branch above.
                GameScreen.frameCounter |= 8;
                GameScreen.frameCounter &= -5;
                return;
            case 7:
            case 15:
                // Keys 7/15 reset crashCount, switch crashed off if it was set, otherwise switch
                // it on when _ct is at least 100, and set held bit 16.
                crashCount = 0;
                if (crashed) {
                    crashed = false;
                    setComboState((byte) 0);

                } else if (_ct >= 100) {
                    crashed = true;
                }
                GameScreen.frameCounter |= 16;
                return;
            case 11:
                return;
            case 1:
            case 12:
                // Uses one stored item (activeCount) unless invulnTimer is still running. Each use
                // sets invulnTimer to 10000, and eventFlags bits 1, 2 and 4 pick its effects.
                if (invulnTimer <= 0 && GameScreen.activeCount > 0) {
                    GameScreen.bonusTimer2 = 1;
                    if ((GameScreen.eventFlags & 1) != 0) {
                        GameScreen.boostTimer = 5000;
                    }
                    if ((GameScreen.eventFlags & 2) != 0) {
                        GameScreen.fireTimer = 5000;
                    }
                    // Bit 4 needs cooldown to have run out and the player's angleOffsets entry to
                    // be at least 11224 or at most 0. It then picks the unit with the smallest
                    // positive angleOffsets value whose slotState is not 7 or 8, starting from the
                    // sentinel 100000000.
                    if ((GameScreen.eventFlags & 4) != 0 && GameScreen.cooldown <= 0 && (GameScreen.angleOffsets[GameScreen.playerUnit] >= 11224 || GameScreen.angleOffsets[GameScreen.playerUnit] <= 0)) {
                        int mm = 100000000;
                        rivalSource = -1;
                        for (int ki = 0; ki < GameScreen.carCount; ki++) {
                            if (GameScreen.slotState[ki] != 7 && GameScreen.slotState[ki] != 8 && GameScreen.angleOffsets[ki] > 0 && GameScreen.angleOffsets[ki] < mm) {
                                rivalSource = ki;
                                mm = GameScreen.angleOffsets[ki];
                            }
                        }
                        if (rivalSource > -1) {
                            System.out.println(new StringBuffer().append("Game.gameKeyPressed() blocker target:").append(rivalSource).toString());
                            // When a unit is found, the player's entry is set to 11224 and
                            // cooldown to 10000. With no candidate, rivalSource stays -1 and
                            // neither value changes.
                            GameScreen.angleOffsets[GameScreen.playerUnit] = 11224;
                            GameScreen.cooldown = 10000;
                        }
                    }
                    GameScreen.invulnTimer = 10000;
                    GameScreen.activeCount--;
                }
                GameScreen.frameCounter |= 1;
                return;
            case 2:
            case 18:
                GameScreen.frameCounter |= 2;
                return;
            case 6:
                return;

            default:
                return;
        }
    }

    /**
     * Only state 1 tracks held keys, so releases in other states are ignored.
     */
    public final void onKeyReleased(int keyCode) {
        switch (state) {
            case 1:
                releaseKey(keyCode);
                return;
        }
    }

    /**
     * Clears the held bit that handleFireKey set for the same key: -17, -5, -9, -2 and -3 are the
     * complements of 16, 4, 8, 1 and 2.
     */
    private static final void releaseKey(int keyCode) {
        switch (keyCode) {
            case 7:
            case 15:
                GameScreen.frameCounter &= -17;
                return;
            case 3:
            case 14:
                GameScreen.frameCounter &= -5;
                return;
            case 4:
            case 16:
                GameScreen.frameCounter &= -9;
                return;
            case 1:
            case 12:
                GameScreen.frameCounter &= -2;
                return;
            case 2:
            case 18:
                GameScreen.frameCounter &= -3;
                return;
            case 6:
            default:
                return;
        }
    }

    /**
     * Per-frame tick with elapsed time spd, clamped to 1..300 (for example, 0 becomes 1 and 450
     * becomes 300). It does nothing once finished is set, or in state 0. State 1 calls
     * updatePhysics and then buildSegments; the menu states only call advanceTime.
     */
    public final void setSpeed(int spd) {
        if (finished) {
            return;
        }
        if (spd < 1) {
            spd = 1;
        }
        if (spd > 300) {
            spd = 300;
        }
        switch (state) {
            case 1:
                updatePhysics(spd);
                buildSegments();
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                advanceTime(spd);
                return;
        }
    }
}
