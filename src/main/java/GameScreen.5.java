/*
 * Renders one frame of a scrolling road scene from static per-row tables: a tiled backdrop above
 * the horizon, then up to 124 projected road rows, each with its ground band, markings and
 * roadside objects, and finally the HUD, a turn arrow, the start countdown and the score.
 * paintWorld is the single entry point; it clears the link-state arrays (leftWallEnds, keyStates,
 * keyTimes) once per frame and then carries them from row to row, so posts, crossbars and ladder
 * pieces can be joined by lines to the ones drawn before. The row tables must hold at least 124
 * entries. flags, loopFlags, effectTypes, detuneValues and carIds are indexed by a 9-bit track
 * number taken from angles. Colors pass through shadeColor so rows dim with their index.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen {
    public static final int BUFFER_SIZE;
    public static byte flagByteB;
    public static byte flagByteC;
    public static int frameCounter;
    private static int[] curveTable2;
    private static int[] baseX;
    private static int[] offsetX;
    /**
     * Each entry is a depth compared against cameraPos, and its bits 8 to 16 give the track index
     * (0..511) used for flags, loopFlags, effectTypes, detuneValues, carIds and the color tables.
     */
    private static int[] angles;
    private static int[] heights;
    private static int[] rowHeight;
    private static short[] cellPositions;
    private static short[] baseY;
    private static short[] labelSprites;
    private static byte[] segmentAlpha;
    private static int baseWidth;
    private static int[] detuneValues;
    private static byte[] effectTypes;
    private static int[] carIds;
    /**
     * Per-track bit set read once per row; each bit enables one kind of ground color, marking or
     * roadside object in paintWorld.
     */
    private static int[] flags;
    private static byte[] loopFlags;
    /**
     * Scratch filled for every drawn row: entry k holds that row's width shifted right by k, never
     * below 1, so the drawing code and helpers can read fixed fractions without recomputing them.
     */
    private static int[] metrics;
    /**
     * Last post tops for the 1024 and 2048 posts: slots 0-1 hold the left x and y, slots 2-3 the
     * right; a negative y means no earlier post this frame.
     */
    private static int[] leftWallEnds;
    /**
     * Previous crossbar end points for drawBarSegment, as x,y pairs: slots 0-3 for the left side,
     * 4-7 for the right; a negative y means no link is drawn.
     */
    private static int[] keyStates;
    /**
     * Previous ladder corners, two x values in slots 0 and 2 and two y values in slots 1 and 3; a
     * y of -1000 marks that no ladder piece has been drawn yet this frame.
     */
    private static int[] keyTimes;
    /**
     * Current ladder corners in the same layout as keyTimes, copied into keyTimes after linking.
     */
    private static int[] keyCodes;
    private static int lateralPos;

    private static final int[] bounceCurve;
    private static final int[] shadowColors;
    private static final int[] colorsStage1;
    private static final int[] colorsStage2;
    private static final int[] colorsStage3;

    private static int cameraPos;
    private static int scrollOffset;
    private static int countdown;
    private static short[] digitTileIds;
    private static short[] letterTileIds;
    private static final int[] fontColors;
    private static short[] numberTileIds;
    private static final short[][] heroAnimations;
    private static final short[] badgeSprites;
    private static int checkpointDist;
    public static int levelIndex2;
    private static int gameMode;
    private static final int horizonY;
    private static int cameraShift;
    private static final short[] backgroundFrames;
    public static int backgroundFrame;
    private static int rumbleRange;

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
        int firstDepth;
        // When the first row's depth is not ahead of the camera the method returns here, so no
        // road, HUD, arrow, countdown or score is drawn this frame.
        if ((firstDepth = GameScreen.angles[0] - GameScreen.cameraPos) <= 0) {
            return;
        }
        boolean darkenFirstRow;
        // Starts true when the first segment's track has bit 0x4000000, or has bit 2 outside
        // levels 4 to 7; it is cleared after the first row that is drawn, so it only affects that
        // row.
        darkenFirstRow = ((GameScreen.flags[GameScreen.angles[0] >> 8 & 0x1FF] & 67108864) != 0 || (GameScreen.flags[GameScreen.angles[0] >> 8 & 0x1FF] & 2) != 0 && (GameScreen.levelIndex2 < 4 || GameScreen.levelIndex2 >= 8)) ? true : false;
        // The backdrop tiles are clipped so they cannot spill below the black fill.
        g.setClip(0, 0, 352, clipBottom - 0);
        // The tile run starts left of center by half the tile count and moves with cameraShift in
        // 8.8 fixed point; rumbleRange is the tile pitch and must be nonzero. With a pitch of 64:
        // 352/64 = 5, (5+3)>>1 = 4, so the run starts at 176 - 256 = -80 plus the shift, and 9
        // tiles reach 496, past the right edge.
        int bgX = 176 + (GameScreen.cameraShift >> 8) - GameScreen.rumbleRange * ((352 / GameScreen.rumbleRange + 2 + 1 >> 1));
        for (int tile = 0; tile < 352 / GameScreen.rumbleRange + 2 + 2; ++tile) {
            Sprites.drawSprite(bgX, GameScreen.horizonY, GameScreen.backgroundFrames[GameScreen.backgroundFrame], g);
            bgX += GameScreen.rumbleRange;
        }
        g.setClip(0, 0, 352, 416);
        // Seeds the depth range handed to drawSpriteStrip and drawParticles for the first row; the
        // same constant is the base of the look-ahead after the loop.
        int prevDepth = 11224;
        int prevTrack = -1;
        int ladderOpen = 0;
        int lastRowY = -1;
        // These negative y values and -1000 are the sentinels that stop the first post, crossbar
        // or ladder piece of this frame from being linked to one left over from the previous
        // frame.
        GameScreen.leftWallEnds[1] = -1;
        GameScreen.leftWallEnds[3] = -1;
        GameScreen.keyStates[1] = -1;
        GameScreen.keyStates[3] = -1;
        GameScreen.keyStates[5] = -1;
        GameScreen.keyStates[7] = -1;
        GameScreen.keyTimes[1] = -1000;
        GameScreen.keyTimes[3] = -1000;
        GameScreen.keyTimes[5] = -1000;
        GameScreen.keyTimes[7] = -1000;
        // Rows whose left edge is not left of their right edge draw nothing, but prevTrack and
        // prevDepth still advance, so the next drawn row's depth span starts at the skipped row.
        for (int seg = 0; seg < 124; ++seg) {
            // The horizontal scroll is held in 8.8 fixed point, so only its whole-pixel part moves
            // the row.
            final int left = GameScreen.baseX[seg] - (GameScreen.scrollOffset >> 8);
            final int right = GameScreen.offsetX[seg] - (GameScreen.scrollOffset >> 8);
            final int depth = GameScreen.angles[seg] - GameScreen.cameraPos;
            final int track = GameScreen.angles[seg] >> 8 & 0x1FF;
            if (left < right) {
                final int width = GameScreen.rowHeight[seg];
                final short rowY = GameScreen.baseY[seg];
                final byte frame = GameScreen.segmentAlpha[seg];
                // The center sits heights>>3 right of the left edge while the road fill is
                // heights>>2 wide, so the fill spans twice that distance, centered on it. With
                // heights 800 the center is left+100 and the fill is 200 pixels wide.
                final int center = left + (GameScreen.heights[seg] >> 3);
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
                    lastRowY = rowY + 1 - 1;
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
                        if (GameScreen.levelIndex2 < 4) {
                            array = GameScreen.colorsStage1;
                        }
                        else if (GameScreen.levelIndex2 < 8) {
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
                    g.fillRect(left, rowY, GameScreen.heights[seg] >> 2, 1);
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
                        final int nextEdge = GameScreen.baseX[seg + 1] - (GameScreen.scrollOffset >> 8);
                        if (left < nextEdge) {
                            g.setColor(shadeColor(shade, 4206592));
                            g.fillRect(left, rowY, nextEdge - left, 416 - rowY);
                        }
                    }
                    if (right < 352 && (segFlags & 0x8) != 0 && seg + 1 < 124) {
                        final int nextEdge = GameScreen.offsetX[seg + 1] - (GameScreen.scrollOffset >> 8);
                        if (right > nextEdge) {
                            g.setColor(shadeColor(shade, 4206592));
                            g.fillRect(nextEdge, rowY, right - nextEdge, 416 - rowY);
                        }
                    }
                }
                byte effect;
                // Roadside effects are drawn once per run of rows sharing a track, and an effect
                // type of -1 means none. Their x is offset from center by width*detune/2048.
                if (track != prevTrack && (effect = GameScreen.effectTypes[track]) != -1) {
                    final int effectX = center + (width * GameScreen.detuneValues[track] >> 11);
                    // Types without an animation are drawn as plain rectangles; types with one
                    // pick the sprite by the row's frame, and a negative entry skips the draw.
                    if (GameScreen.heroAnimations[effect] == null) {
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
                        if ((effectSprite = GameScreen.heroAnimations[effect][frame]) >= 0) {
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
                        // The low two bits of carIds pick the tile group, clamped to 2, so values
                        // 0 to 3 give 0,1,2,2 here, while the right side uses 3 minus them and
                        // gets 2,2,1,0. Each group holds seven tiles indexed by frame.
                        int signalIndex = GameScreen.carIds[track] & 0x3;
                        if (signalIndex > 2) {
                            signalIndex = 2;
                        }
                        Sprites.drawSprite(left - GameScreen.metrics[5], rowY, GameScreen.numberTileIds[signalIndex * 7 + frame], g);
                    }
                    // gameMode 1 draws a strip and, on every fourth track, a digit tile; other
                    // modes draw tile rows for bits 0x8000000 and 16. The last argument of
                    // drawStrip and the seventh of drawTileRow give the side, 0 left and 1 right.
                    if (GameScreen.gameMode == 1) {
                        if ((segFlags & 16) != 0) {
                            g.setColor(GameScreen.fontColors[frame]);
                            drawStrip(g, seg, 1, 2, 4, 6, 16, 0);
                            if ((track & 0x3) == 0x0 && prevTrack != track) {
                                Sprites.drawSprite(left - (width >> 6) - (width >> 6 + (GameScreen.carIds[track] & 0x3)), rowY, GameScreen.digitTileIds[frame], g);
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
                        drawStrip(g, seg, 3, 5, 6, 16, 67108864, 0);
                    }
                }
                if (right < 352) {
                    if ((segFlags & 1073741824) != 0 && (track & 0xF) == 0x9 && prevTrack != track) {
                        drawBar(right + GameScreen.metrics[4], rowY - GameScreen.metrics[4], GameScreen.metrics[1], GameScreen.metrics[4] / 3, shade, frame, g);
                    }
                    if ((segFlags & 524288) != 0 && (track & 0x7) == 0x5 && prevTrack != track) {
                        int signalIndex = 3 - (GameScreen.carIds[track] & 0x3);
                        if (signalIndex > 2) {
                            signalIndex = 2;
                        }
                        Sprites.drawSprite(right + GameScreen.metrics[5], rowY, GameScreen.numberTileIds[signalIndex * 7 + frame], g);
                    }
                    if (GameScreen.gameMode == 1) {
                        if ((segFlags & 32) != 0) {
                            g.setColor(GameScreen.fontColors[frame]);
                            drawStrip(g, seg, 1, 2, 4, 6, 32, 1);
                            if ((track & 0x3) == 0x0 && prevTrack != track) {
                                Sprites.drawSprite(right + (width >> 6) + (width >> 6 + (GameScreen.carIds[track] & 0x3)), rowY, GameScreen.letterTileIds[frame], g);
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
                        drawStrip(g, seg, 3, 5, 6, 16, 67108864, 1);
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
                // whose height is bounceCurve[step-1] * metrics[2] / 256. For track 115: 115 % 50
                // = 15, 15 % 5 = 0, step 3, so bounceCurve[2] is used.
                if ((segFlags & 131072) != 0) {
                    boolean connect = false;
                    int step;
                    if ((step = (GameScreen.angles[seg] >> 8) % 50) % 5 == 0) {
                        step /= 5;
                        g.setColor(shadeColor(shade, 8392736));
                        if (step == 0) {
                            ladderOpen = 1;
                            drawStrip(g, seg, 1, 2, 7, 16, 131072, 0);
                            drawStrip(g, seg, 1, 2, 7, 16, 131072, 1);
                        }
                        else if (prevTrack != track) {
                            final int rungWidth = GameScreen.metrics[8];
                            final int rungHeight = GameScreen.bounceCurve[step - 1] * GameScreen.metrics[2] >> 8;
                            g.fillRect(left - rungWidth, rowY - rungHeight, rungWidth, rungHeight);
                            g.fillRect(right, rowY - rungHeight, rungWidth, rungHeight);
                            GameScreen.keyCodes[0] = left - (rungWidth >> 1);
                            GameScreen.keyCodes[1] = rowY - rungHeight + rungWidth;
                            GameScreen.keyCodes[2] = right + (rungWidth >> 1);
                            GameScreen.keyCodes[3] = rowY - GameScreen.metrics[8];
                            connect = true;
                        }
                    }
                    else if (ladderOpen == 1) {
                        final int railWidth = GameScreen.metrics[7];
                        final int railHeight = GameScreen.metrics[2];
                        g.setColor(shadeColor(shade, 8392736));
                        ladderOpen = 0;
                        drawStrip(g, seg, 1, 2, 7, 16, 0, 0);
                        drawStrip(g, seg, 1, 2, 7, 16, 0, 1);
                        final int barHeight = GameScreen.metrics[5];
                        final int barY = rowY - railHeight;
                        g.fillRect(left - railWidth, barY, (railWidth << 1) + (GameScreen.heights[seg] >> 2), barHeight);
                        final int nextBarY = barY + (barHeight << 1);
                        g.fillRect(left - railWidth, nextBarY, (railWidth << 1) + (GameScreen.heights[seg] >> 2), barHeight);
                        g.fillRect(left - railWidth, nextBarY + (barHeight << 1), (railWidth << 1) + (GameScreen.heights[seg] >> 2), barHeight);
                        GameScreen.keyCodes[0] = left - (railWidth >> 1);
                        GameScreen.keyCodes[1] = rowY - railHeight + railWidth;
                        GameScreen.keyCodes[2] = right + (railWidth >> 1);
                        GameScreen.keyCodes[3] = rowY - railWidth;
                        connect = true;
                    }
                    // Joins this structure's corners to the previous one's.
                    if (connect) {
                        // Only a piece already drawn this frame leaves keyTimes[1] above the -1000
                        // sentinel; the first piece just stores its corners.
                        if (GameScreen.keyTimes[1] > -1000) {
                            g.drawLine(GameScreen.keyCodes[0], GameScreen.keyCodes[1], GameScreen.keyTimes[0], GameScreen.keyTimes[1]);
                            g.drawLine(GameScreen.keyCodes[2], GameScreen.keyCodes[1], GameScreen.keyTimes[2], GameScreen.keyTimes[1]);
                            g.drawLine(GameScreen.keyCodes[0], GameScreen.keyCodes[3], GameScreen.keyTimes[0], GameScreen.keyTimes[3]);
                            g.drawLine(GameScreen.keyCodes[2], GameScreen.keyCodes[3], GameScreen.keyTimes[2], GameScreen.keyTimes[3]);
                        }
                        GameScreen.keyTimes[0] = GameScreen.keyCodes[0];
                        GameScreen.keyTimes[1] = GameScreen.keyCodes[1];
                        GameScreen.keyTimes[2] = GameScreen.keyCodes[2];
                        GameScreen.keyTimes[3] = GameScreen.keyCodes[3];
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
                    if (GameScreen.leftWallEnds[1] >= 0) {
                        g.drawLine(topX, topY, GameScreen.leftWallEnds[0], GameScreen.leftWallEnds[1]);
                    }
                    GameScreen.leftWallEnds[0] = topX;
                    GameScreen.leftWallEnds[1] = topY;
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
                    if (GameScreen.leftWallEnds[3] >= 0) {
                        g.drawLine(topX, topY, GameScreen.leftWallEnds[2], GameScreen.leftWallEnds[3]);
                    }
                    GameScreen.leftWallEnds[2] = topX;
                    GameScreen.leftWallEnds[3] = topY;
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
                        final int wallHeight = GameScreen.rowHeight[seg] * 3 >> 5;
                        g.setColor(0);
                        g.fillRect(left, rowY - wallHeight, right - left, wallHeight);
                    }
                    g.setColor(shadeColor(shade, 6316128));
                    // When fillRowSpan returns true and this is not the last row, a sign is placed
                    // on top of a wall of the same 3/32 height, its own height above that.
                    if (fillRowSpan(g, seg, 7, 3, 5, 67108864) && seg < 123) {
                        final int signHeight = GameScreen.metrics[6];
                        final int signWidth = GameScreen.metrics[1];
                        final int signX = center + (GameScreen.lateralPos >> 8) * GameScreen.metrics[0] >> 8;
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
                drawSpriteStrip(g, GameScreen.metrics[0], center, rowY, GameScreen.cellPositions[seg], prevDepth, depth);
                drawParticles(g, GameScreen.metrics[0], center, rowY, prevDepth, depth, frame);
                darkenFirstRow = false;
            }
            // The indicator is drawn at row 122 whether or not that row is visible, so it lies
            // over the rows before it and under the last row.
            if (seg == 122) {
                drawIndicator(g);
            }
            // Updated for every row, drawn or not, so once-per-track checks compare with the row
            // just before.
            prevTrack = track;
            prevDepth = depth;
        }
        drawHud(g);
        // The turn arrow shows only after the countdown, and while no checkpoint is set (negative)
        // or the camera has not reached it.
        if (GameScreen.countdown <= 0 && (GameScreen.checkpointDist < 0 || GameScreen.cameraPos >> 8 < GameScreen.checkpointDist)) {
            // Looks ahead of the camera in 8.8 units, taking the sum before the shift, and wraps
            // to 512 track entries.
            final int lookAhead = GameScreen.cameraPos + 11224 + 5612 >> 8;
            int curve;
            // Curves within 2000 either way show no arrow; beyond 4000 the stronger sprite is
            // chosen. For -3000 the sprite is 850, for 4500 it is 857; exactly -4000 or 4000 still
            // pick the weaker one.
            if ((curve = GameScreen.curveTable2[lookAhead & 0x1FF]) < -2000 || curve > 2000) {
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
            // badgeSprites must be long enough for the largest countdown/501.
            final int countIndex = GameScreen.countdown / 501;
            drawCenteredSprite(176, 208, GameScreen.badgeSprites[countIndex], g);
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
            // previous left post in keyStates slots 0-3; the first post of the frame finds y -1
            // and only records its ends.
            final int nearX = left - (postWidth >> 1) - (barWidth >> 1) + barHeight;
            final int lineY = rowY - postHeight + barHeight;
            if (GameScreen.keyStates[1] >= 0) {
                g.drawLine(nearX, lineY, GameScreen.keyStates[0], GameScreen.keyStates[1]);
            }
            GameScreen.keyStates[0] = nearX;
            GameScreen.keyStates[1] = lineY;
            final int farX = left - (postWidth >> 1) + (barWidth >> 1) - barHeight;
            if (GameScreen.keyStates[3] >= 0) {
                g.drawLine(farX, lineY, GameScreen.keyStates[2], GameScreen.keyStates[3]);
            }
            GameScreen.keyStates[2] = farX;
            GameScreen.keyStates[3] = lineY;
            return;
        }
        // The right side mirrors the left, using keyStates slots 4-7.
        g.fillRect(right, rowY - postHeight, postWidth, postHeight);
        g.fillRect(right + (postWidth >> 1) - (barWidth >> 1), rowY - postHeight + barHeight, barWidth, barHeight);
        final int nearX = right + (postWidth >> 1) - (barWidth >> 1) + barHeight;
        final int lineY = rowY - postHeight + barHeight;
        if (GameScreen.keyStates[5] >= 0) {
            g.drawLine(nearX, lineY, GameScreen.keyStates[4], GameScreen.keyStates[5]);
        }
        GameScreen.keyStates[4] = nearX;
        GameScreen.keyStates[5] = lineY;
        final int farX = right + (postWidth >> 1) + (barWidth >> 1) - barHeight;
        if (GameScreen.keyStates[7] >= 0) {
            g.drawLine(farX, lineY, GameScreen.keyStates[6], GameScreen.keyStates[7]);
        }
        GameScreen.keyStates[6] = farX;
        GameScreen.keyStates[7] = lineY;
    }
}
