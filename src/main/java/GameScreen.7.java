/*
 * Draws one horizontal row slot of a scrolling scene, then resets the stored game progress. Each
 * slot has a size, a bottom line and two edge x positions. drawTileRow, fillTileColumn and
 * fillRowBand turn these into a rectangle that is shifted left by the scroll position. When the
 * next slot is flagged by the caller's flagMask, they fill only the part the next slot leaves
 * uncovered. An uncovered tile then gets details decoded from a packed int per row; each detail
 * uses a sprite set chosen by levelIndex2 >> 2, or the small fill helpers when no frame exists.
 * All state is static and shared, so the arrays must be filled before any drawing call.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen {
    /**
     * resetProgress copies this into gold, so it must be set before that call.
     */
    public static int INITIAL_GOLD;
    public static byte cursorRow;
    public static byte cursorCol;
    public static int frameCounter;
    /**
     * Per-slot arrays indexed by slotId. Side 0 tiles are placed left of spriteYs, and side 1
     * tiles start right of spriteFrames. Bits 8 to 16 of spriteStates select an entry of flags.
     */
    private static int[] spriteYs, spriteFrames, spriteStates;
    /**
     * Per-slot size in 1/16 px steps; every width, height and detail offset is derived from it by
     * shifts. For example, 1024 gives a 64 px wide tile in drawTileRow.
     */
    private static int[] rowHeight;
    /**
     * Per-slot bottom line; each rectangle's top is this value minus its height.
     */
    private static short[] baseY;
    /**
     * Per-row packed detail bits that drawTileRow consumes lowest bit first.
     */
    private static int[] carIds;
    /**
     * Indexed by a 9-bit value taken from spriteStates, so it needs 512 entries to cover every
     * index; each drawing call tests it against its own flagMask.
     */
    private static int[] flags;
    /**
     * Per-row packed shapes; drawTileRow reads a 3-bit field at shapeShift, so several fields can
     * share one short.
     */
    private static short[] beamSprites;
    /**
     * Horizontal scroll stored with 8 fraction bits; only the whole part moves drawing.
     */
    private static int scrollOffset;
    public static int[] bestTimes;
    /**
     * Frame tables indexed [set][variant][frameIndex]; centerSprites has no variant level. A null
     * table or a negative entry makes drawTileRow fall back to the fill helpers.
     */
    private static short[][][] leftSprites;
    private static short[][] centerSprites;
    private static short[][][] bigTileFrames, doorFrames;
    private static short[][][] bottomSprites;
    /**
     * Its value >> 2 picks both the sprite set and the fallback palette, so values 0 to 3 share
     * set 0 and 4 to 7 share set 1.
     */
    public static int levelIndex2;
    public static int levelIndex3;
    public static boolean allComplete;
    /**
     * Cleared by clearCells.
     */
    public static boolean dirty;
    private static int gold;
    private static byte[][] cellStates;
    private static byte[] channelIds;
    private static boolean[] cellFlags;
    public static byte cupLevel;
    public static boolean[] enabled;
    public static int bestBonus, bestScore;

    /**
     * Fills one slot's tile in g's current color and, when nothing overlaps it, draws its details.
     * Width and height come from the slot size per shape. The tile sits left of spriteYs for side
     * 0 or right of spriteFrames for side 1, pushed out by size >> offsetShift; any other side
     * keeps only the scroll offset. rowIndex selects both the shape field and the detail bits, and
     * frameIndex picks the animation column in every sprite table. Fallback helpers leave g set to
     * their own color.
     */
    private static final void drawTileRow(Graphics g, int slotId, int rowIndex, int frameIndex, int offsetShift, int flagMask, int side, int shapeShift) {
        int size = rowHeight[slotId];
        int w = 0;
        int h = 0;
        short base = baseY[slotId];
        // A 3-bit shape in the range 0 to 7. For example, a field value of 0x28 with shapeShift 3
        // gives shape 5.
        int shape = beamSprites[rowIndex] >> shapeShift & 7;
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
            x += spriteYs[slotId] - (size >> offsetShift) - w;
        } else if (side == 1) {
            x += spriteFrames[slotId] + (size >> offsetShift);
        }
        // Slot ids stop at 123, so the last slot never checks a successor. The next slot covers
        // this one only when its flags entry shares a bit with flagMask. slotId stays incremented
        // from here on, so the code below reads the next slot.
        if (++slotId < 124 && (flags[spriteStates[slotId] >> 8 & 511] & flagMask) != 0) {
            int nextSize = rowHeight[slotId];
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
                nx += spriteYs[slotId] - (nextSize >> offsetShift) - nw;
            } else if (side == 1) {
                nx += spriteFrames[slotId] + (nextSize >> offsetShift);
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
            // Every four values of levelIndex2 share one set; for example, 6 >> 2 selects set 1.
            int com = levelIndex2 >> 2;
            // slotId was already incremented, so this holds only for the last slot, which gets the
            // bare rectangle. Details are therefore drawn only when a next slot exists and lacks
            // the flag.
            if (slotId >= 124) return;
            // the row's details are packed into these bits, lowest first
            int bits = carIds[rowIndex];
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
                    if (bigTileFrames != null && bigTileFrames[com][pegFrame][frameIndex] >= 0) {
                        Sprites.drawFrame(pegX >> 4, pegY >> 4, bigTileFrames[com][pegFrame][frameIndex], g);
                    } else {
                        drawPeg(pegX >> 4, pegY >> 4, size, g);
                    }
                    // The second peg sits half a size lower, 32 px for size 1024.
                    pegY += size >> 1;
                    pegFrame = (bits & 1) + 4;
                    bits >>= 1;
                    if (bigTileFrames != null && bigTileFrames[com][pegFrame][frameIndex] >= 0) {
                        Sprites.drawFrame(pegX >> 4, pegY >> 4, bigTileFrames[com][pegFrame][frameIndex], g);
                    } else {
                        drawPeg(pegX >> 4, pegY >> 4, size, g);
                    }
                    if (doorFrames != null && doorFrames[com][0][frameIndex] >= 0) {
                        short d = doorFrames[com][0][frameIndex];
                        // Doors sit three fifths across the tile: with w 64, 1024 * 3 / 5 is 614
                        // sixteenths, 38 px in. They are drawn at three heights: near the top, the
                        // same distance up from the bottom, and at mid height.
                        int doorX = fx + (w << 4) * 3 / 5;
                        Sprites.drawFrame(doorX >> 4, (fy + (size >> 2) + (size >> 4)) >> 4, d, g);
                        Sprites.drawFrame(doorX >> 4, (fy + (h << 4) - (size >> 2) - (size >> 4)) >> 4, d, g);
                        Sprites.drawFrame(doorX >> 4, (fy + (h << 3)) >> 4, d, g);
                    }
                    // Bars sit size >> 3 in from the right edge. The upper bar always uses the
                    // narrow type 3, and the lower bar uses the type given by the bits.
                    int barX = fx + (w << 4) - (size >> 3);
                    int barY = fy + (size >> 2) + (size >> 5);
                    if (leftSprites != null && leftSprites[com][3][frameIndex] >= 0) {
                        Sprites.drawFrame(barX >> 4, barY >> 4, leftSprites[com][3][frameIndex], g);
                    } else {
                        drawBar(barX >> 4, barY >> 4, 3, size, g);
                    }
                    barY += size >> 1;
                    int barType = bits & 1;
                    bits >>= 1;
                    if (leftSprites != null && leftSprites[com][barType][frameIndex] >= 0) {
                        Sprites.drawFrame(barX >> 4, barY >> 4, leftSprites[com][barType][frameIndex], g);
                    } else {
                        drawBar(barX >> 4, barY >> 4, barType, size, g);
                    }
                    // A clear bit draws the dot at the top center of the tile.
                    if ((bits & 1) == 0) {
                        int dotX = fx + (w << 3);
                        if (centerSprites != null && centerSprites[com][frameIndex] >= 0) {
                            Sprites.drawFrame(dotX >> 4, fy >> 4, centerSprites[com][frameIndex], g);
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
                        if (bottomSprites != null && bottomSprites[com][blockType][frameIndex] >= 0) {
                            Sprites.drawFrame(blockX >> 4, blockY >> 4, bottomSprites[com][blockType][frameIndex], g);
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
                    if (bigTileFrames != null && bigTileFrames[com][pegFrame][frameIndex] >= 0) {
                        Sprites.drawFrame(pegX >> 4, pegY >> 4, bigTileFrames[com][pegFrame][frameIndex], g);
                    } else {
                        drawPeg(pegX >> 4, pegY >> 4, size, g);
                    }
                    if (doorFrames != null && doorFrames[com][0][frameIndex] >= 0) {
                        short d = doorFrames[com][0][frameIndex];
                        int doorX = fx + (w << 4) * 3 / 5;
                        Sprites.drawFrame(doorX >> 4, (fy + (size >> 2) + (size >> 4)) >> 4, d, g);
                        Sprites.drawFrame(doorX >> 4, (fy + (h << 4) - (size >> 2) - (size >> 4)) >> 4, d, g);
                    }
                    int barType = bits & 1;
                    bits >>= 1;
                    int barX = fx + (w << 4) - (size >> 3);
                    int barY = fy + (size >> 2) + (size >> 5);
                    if (leftSprites != null && leftSprites[com][barType][frameIndex] >= 0) {
                        Sprites.drawFrame(barX >> 4, barY >> 4, leftSprites[com][barType][frameIndex], g);
                    } else {
                        drawBar(barX >> 4, barY >> 4, barType, size, g);
                    }
                    if ((bits & 1) == 0) {
                        int dotX = fx + (w << 3);
                        if (centerSprites != null && centerSprites[com][frameIndex] >= 0) {
                            Sprites.drawFrame(dotX >> 4, fy >> 4, centerSprites[com][frameIndex], g);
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
                        if (bigTileFrames != null && bigTileFrames[com][pegFrame][frameIndex] >= 0) {
                            Sprites.drawFrame(pegX >> 4, pegY >> 4, bigTileFrames[com][pegFrame][frameIndex], g);
                        } else {
                            drawPeg(pegX >> 4, pegY >> 4, size, g);
                        }
                        pegY += size >> 3;
                    }
                    if (doorFrames != null && doorFrames[com][0][frameIndex] >= 0) {
                        short d = doorFrames[com][0][frameIndex];
                        // The doors are centered between the two peg columns.
                        int doorX = fx + (w << 3);
                        Sprites.drawFrame(doorX >> 4, (fy + (size >> 2) + (size >> 4)) >> 4, d, g);
                        Sprites.drawFrame(doorX >> 4, (fy + (h << 4) - (size >> 2) - (size >> 4)) >> 4, d, g);
                        Sprites.drawFrame(doorX >> 4, (fy + (h << 3)) >> 4, d, g);
                    }
                    // The right column is inset from the right edge by the same amount the left
                    // column is inset from the left.
                    pegX = fx + (w << 4) - (size >> 2) - (size >> 5);
                    pegY = fy + (size >> 2);
                    for (int i = 0; i < 5; i++) {
                        int pegFrame = bits & 3;
                        bits >>= 2;
                        if (bigTileFrames != null && bigTileFrames[com][pegFrame][frameIndex] >= 0) {
                            Sprites.drawFrame(pegX >> 4, pegY >> 4, bigTileFrames[com][pegFrame][frameIndex], g);
                        } else {
                            drawPeg(pegX >> 4, pegY >> 4, size, g);
                        }
                        pegY += size >> 3;
                    }
                    if ((bits & 1) == 0) {
                        int dotX = fx + (w << 3);
                        if (centerSprites != null && centerSprites[com][frameIndex] >= 0) {
                            Sprites.drawFrame(dotX >> 4, fy >> 4, centerSprites[com][frameIndex], g);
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
                        if (bigTileFrames != null && bigTileFrames[com][pegFrame][frameIndex] >= 0) {
                            Sprites.drawFrame(pegX >> 4, pegY >> 4, bigTileFrames[com][pegFrame][frameIndex], g);
                        } else {
                            drawPeg(pegX >> 4, pegY >> 4, size, g);
                        }
                        pegY += size >> 3;
                    }
                    if (doorFrames != null && doorFrames[com][0][frameIndex] >= 0) {
                        short d = doorFrames[com][0][frameIndex];
                        int doorX = fx + (w << 4) - (w >> 2);
                        Sprites.drawFrame(doorX >> 4, (fy + (size >> 2) + (size >> 4)) >> 4, d, g);
                        Sprites.drawFrame(doorX >> 4, (fy + (h << 4) - (size >> 2) - (size >> 4)) >> 4, d, g);
                        Sprites.drawFrame(doorX >> 4, (fy + (h << 3)) >> 4, d, g);
                    }
                    if ((bits & 1) == 0) {
                        int dotX = fx + (w << 3);
                        if (centerSprites != null && centerSprites[com][frameIndex] >= 0) {
                            Sprites.drawFrame(dotX >> 4, fy >> 4, centerSprites[com][frameIndex], g);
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
                            if (leftSprites != null && leftSprites[com][3][frameIndex] >= 0) {
                                Sprites.drawFrame(barX >> 4, barY >> 4, leftSprites[com][3][frameIndex], g);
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
                            if (leftSprites != null && leftSprites[com][barType][frameIndex] >= 0) {
                                Sprites.drawFrame(barX >> 4, barY >> 4, leftSprites[com][barType][frameIndex], g);
                            } else {
                                drawBar(barX >> 4, barY >> 4, barType, size, g);
                            }
                        }
                        barType = bits & 3;
                        bits >>= 2;
                        if (barType < 3) {
                            if (leftSprites != null && leftSprites[com][barType][frameIndex] >= 0) {
                                Sprites.drawFrame(barX >> 4, barY >> 4, leftSprites[com][barType][frameIndex], g);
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
                        if (bottomSprites != null && bottomSprites[com][blockType][frameIndex] >= 0) {
                            Sprites.drawFrame(blockX >> 4, blockY >> 4, bottomSprites[com][blockType][frameIndex], g);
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
                            if (leftSprites != null && leftSprites[com][3][frameIndex] >= 0) {
                                Sprites.drawFrame(barX >> 4, barY >> 4, leftSprites[com][3][frameIndex], g);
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
                            if (leftSprites != null && leftSprites[com][barType][frameIndex] >= 0) {
                                Sprites.drawFrame(barX >> 4, barY >> 4, leftSprites[com][barType][frameIndex], g);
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
                            if (leftSprites != null && leftSprites[com][3][frameIndex] >= 0) {
                                Sprites.drawFrame(barX >> 4, barY >> 4, leftSprites[com][3][frameIndex], g);
                            } else {
                                drawBar(barX >> 4, barY >> 4, 3, size, g);
                            }
                        }
                        barY += (size >> 1) - (size >> 3);
                    }
                    if ((bits & 1) == 0) {
                        int dotX = fx + (w << 3);
                        if (centerSprites != null && centerSprites[com][frameIndex] >= 0) {
                            Sprites.drawFrame(dotX >> 4, fy >> 4, centerSprites[com][frameIndex], g);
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
     * With unit 1024, each is 12 by 21 px, at x - 8 and x + 8. The color depends on levelIndex2 >>
     * 2 and stays set on g.
     */
    private static final void drawPeg(int x, int y, int unit, Graphics g) {
        int com = levelIndex2 >> 2;
        if (com == 0) {
            g.setColor(11184810);
        } else if (com == 1) {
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
        int com = levelIndex2 >> 2;
        if (com == 0) {
            g.setColor(11184810);
        } else if (com == 1) {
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
     * has its own palette, also picked by levelIndex2 >> 2.
     */
    private static final void drawBlock(int x, int y, int unit, Graphics g) {
        int com = levelIndex2 >> 2;
        if (com == 0) {
            g.setColor(43520);
        } else if (com == 1) {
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
        int size = rowHeight[slotId];
        int height = size >> heightShift;
        int width = size >> widthShift;
        int top = base - (size * heightMul >> heightDivShift);
        int left = -(scrollOffset >> 8) + spriteYs[slotId] - (size >> offsetShift);
        // This is the same successor test as drawTileRow. Slot 123 and unflagged successors get
        // the full rect.
        if (++slotId < 124 && (flags[spriteStates[slotId] >> 8 & 511] & flagMask) != 0) {
            int nextSize = rowHeight[slotId];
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
        int size = rowHeight[slotId];
        int height = size >> heightShift;
        int top = base - (size * heightMul >> heightDivShift);
        if (++slotId < 124 && (flags[spriteStates[slotId] >> 8 & 511] & flagMask) != 0) {
            int nextSize = rowHeight[slotId];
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
     * Restores the start state. gold comes from INITIAL_GOLD, every channel id is zeroed and every
     * cell flag set, the cup level and both level indices are zeroed, and allComplete is set. The
     * loop bound is cellFlags.length and also indexes channelIds, so channelIds must be at least
     * as long.
     */
    public static void resetProgress() {
        gold = INITIAL_GOLD;
        for (int i = 0; i < cellFlags.length; i++) {
            channelIds[i] = 0;
            cellFlags[i] = true;
        }
        cupLevel = 0;
        levelIndex3 = 0;
        levelIndex2 = 0;
        allComplete = true;
    }

    /**
     * Zeroes every cell using each row's own length, so rows may differ in size. It also clears
     * dirty and turns off enabled[3], so enabled must have at least four entries.
     */
    public static void clearCells() {
        enabled[3] = false;
        dirty = false;
        for (int i = 0; i < cellStates.length; i++) {
            for (int j = 0; j < cellStates[i].length; j++) {
                cellStates[i][j] = 0;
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
}
