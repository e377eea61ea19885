/*
 * Draws the pieces of one track row on a scrolling screen: side blocks, badges, slot panels and
 * column tops. All of it reads the static per-row tables (baseY, rowHeight, baseX, offsetX,
 * angles, heights) and the metrics table, so these must be filled before any draw call. drawColumn
 * picks a palette and proportions from the levelIndex band (below 4, 4 to 7, 8 and up) and sets
 * the colour. It then hands sides 0 and 1 to drawShadowRow and any other side to drawCenterRow.
 * Every x position is shifted left by scrollOffset >> 8.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen
{
    public static final int DEFAULT_LEVEL;
    public static byte cursorRow;
    public static byte cursorCol;
    public static int y;
    private static int[] baseX;
    private static int[] offsetX;
    private static int[] angles;
    private static int[] heights;
    private static int[] rowHeight;
    /**
     * Bottom edge of each row's block; blocks are drawn upward from here by a scaled height.
     */
    private static short[] baseY;
    /**
     * Looked up through angles[index] >> 8 & 0x1ff, so it needs 512 entries.
     */
    private static int[] flags;
    private static int[] metrics;
    private static final int[] paletteNormal;
    private static final int[] hillColors;
    private static final int[] cloudColors;
    /**
     * Horizontal scroll in 1/256 pixel units; drawing code uses only its whole-pixel part.
     */
    private static int scrollOffset;
    /**
     * Read as row * 7 + tileIndex for three rows, so it needs at least 21 entries when tileIndex
     * is 0 to 6; a negative id means no tile.
     */
    private static short[] blockTileIds;
    public static int levelIndex;

    // Fills the block of one row; when the next row carries the mask bits, only
    // the part not covered by that row's block is drawn.
    private static final void drawShadowRow(Graphics graphics, int index, int scale, int shift, int dropShift, int sideShift, int mask, int mode)
    {
        short top = baseY[index];
        int baseHeight;
        // Example: rowHeight 64 with scale 3 and shift 5 gives height 6, and with dropShift 6 the
        // width is 1.
        int height = (baseHeight = rowHeight[index]) * scale >> shift;
        int width = baseHeight >> dropShift;
        int y = top - height;
        int xLeft = -(scrollOffset >> 8);
        // Mode 0 puts the block left of baseX, mode 1 right of offsetX, and mode 2 just inside
        // baseX. Any other mode leaves only the scroll offset. With the sideShift of 16 used by
        // all callers here, baseHeight >> sideShift is 0 unless heights reach 65536.
        switch (mode)
        {
            case 0:
                xLeft += baseX[index] - (baseHeight >> sideShift) - width;
                break;
            case 1:
                xLeft += offsetX[index] + (baseHeight >> sideShift);
                break;
            case 2:
                xLeft += baseX[index] + (rowHeight[index] >> 3) - (rowHeight[index] >> 7);
                break;
        }
        ++index;
        // The bound keeps index + 1 inside the 124-row tables, so the last row always takes the
        // plain full fill.
        if (index < 124 && (flags[angles[index] >> 8 & 0x1ff] & mask) != 0)
        {
            int nextBase = rowHeight[index];
            short nextTop = baseY[index];
            int nextHeight = nextBase * scale >> shift;
            int nextWidth = nextBase >> dropShift;
            int nextY = nextTop - nextHeight;
            int nextX = -(scrollOffset >> 8);
            switch (mode)
            {
                case 0:
                    nextX += baseX[index] - (nextBase >> sideShift) - nextWidth;
                    break;
                case 1:
                    nextX += offsetX[index] + (nextBase >> sideShift);
                    break;
                case 2:
                    nextX += baseX[index] + (rowHeight[index] >> 3) - (rowHeight[index] >> 7);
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
     * of flags anchors the shape metrics[8] inside rightX, growing leftward; otherwise it starts
     * metrics[8] right of leftX. The flags and baseY parameters hide the fields of the same name.
     */
    private static final void drawBadge(int rightX, int leftX, int flags, int color, int baseY, Graphics graphics)
    {
        int width = metrics[8];
        int height = metrics[3] - metrics[5];
        int stemWidth = metrics[5];
        int stemHeight = metrics[8];
        int notchWidth = metrics[6];
        int notchHeight = metrics[8];
        graphics.setColor(shadeColor(color, 7368816));
        if ((flags & 64) != 0)
        {
            int x = rightX - metrics[8];
            graphics.fillRect(x - width, baseY - height, width, height);
            graphics.fillRect(x - (width >> 1) - (stemWidth >> 1), baseY - height - (stemHeight >> 1), stemWidth, stemHeight);
            graphics.setColor(16777215);
            graphics.fillRect(x - (width >> 1) - (stemWidth >> 2) - (notchWidth >> 1) - (notchWidth >> 2), baseY - height - (stemHeight >> 1) + (notchHeight >> 1), notchWidth, notchHeight);
            graphics.fillRect(x - (width >> 1) + (stemWidth >> 2) - (notchWidth >> 1) + (notchWidth >> 2), baseY - height - (stemHeight >> 1) + (notchHeight >> 1), notchWidth, notchHeight);
        }
        else
        {
            int x = leftX + metrics[8];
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
    private static final void drawSlotPanel(int rightX, int leftX, int flags, int color, int baseY, int tileIndex, Graphics graphics)
    {
        int width = metrics[8];
        int height = metrics[3] - metrics[5];
        int inset = metrics[4];
        int stripHeight = metrics[8];
        int tileWidth = metrics[7];
        int tileHeight = metrics[5];
        graphics.setColor(shadeColor(color, 7368816));
        if ((flags & 256) != 0)
        {
            graphics.fillRect(rightX - width, baseY - height, width, height);
            graphics.fillRect(rightX - width, baseY - height, inset, stripHeight);
            graphics.setColor(shadeColor(color, 2105376));
            graphics.fillRect(rightX - width + inset - tileWidth - (tileWidth >> 2), baseY - height - (tileHeight >> 1), tileWidth, tileHeight);
        }
        else
        {
            graphics.fillRect(leftX, baseY - height, width, height);
            graphics.fillRect(leftX + width - inset, baseY - height, inset, stripHeight);
            graphics.setColor(shadeColor(color, 2105376));
            graphics.fillRect(leftX + width - inset + (tileWidth >> 2), baseY - height - (tileHeight >> 1), tileWidth, tileHeight);
            // Stepping by tileHeight in quarter units moves a quarter tile height per row. With
            // tileHeight 8 the tiles are drawn 2 pixels apart, starting 2 pixels below the mark's
            // top.
            int rowStep = tileHeight;
            // y is kept in quarter units while stepping down the three tile rows
            int y = (baseY - height - (tileHeight >> 1) << 2) + rowStep;
            int x = leftX + width - inset + (tileWidth >> 2) + (tileWidth >> 1);
            for (int row = 0; row < 3; ++row)
            {
                short tileId;
                // A negative id leaves that row empty, but y still advances so later rows keep
                // their spacing.
                if ((tileId = blockTileIds[row * 7 + 0 + tileIndex]) >= 0)
                {
                    Sprites.drawTile(x, y >> 2, tileId, graphics);
                }
                y += rowStep;
            }
        }
    }

    /**
     * Side 0 draws the left block, side 1 the right block, and any other value the centre piece.
     * mask is passed through to decide whether the next row's block trims this one.
     */
    private static final void drawColumn(int side, int index, int tileCode, int leftX, int rightX, int flags, int color, boolean shadow, Graphics graphics, int mask)
    {
        short top = baseY[index];
        int shift = 2;
        // Bit 22 of flags selects shift 3 instead of 2; it is only used for the centre piece.
        if ((flags & 4194304) != 0)
        {
            shift = 3;
        }
        // No black base strip is drawn for levels 4 to 7. Example with rowHeight 64: the strip is
        // 64 * 3 >> 5 = 6 pixels below level 4 and 64 >> 3 = 8 pixels from level 8.
        if (shadow && (levelIndex < 4 || levelIndex >= 8))
        {
            int ratioNum = 3;
            int ratioShift = 5;
            if (levelIndex >= 8)
            {
                ratioNum = 1;
                ratioShift = 3;
            }
            int shadowHeight = rowHeight[index] * ratioNum >> ratioShift;
            graphics.setColor(0);
            graphics.fillRect(leftX, top - shadowHeight, rightX - leftX, shadowHeight);
        }
        int[] palette;
        if (levelIndex < 4)
        {
            palette = paletteNormal;
        }
        else if (levelIndex < 8)
        {
            palette = hillColors;
        }
        else
        {
            palette = cloudColors;
        }
        // The low four bits of tileCode index the palette, so each palette needs 16 entries.
        graphics.setColor(shadeColor(color, palette[tileCode & 15]));
        if (side == 0)
        {
            if (levelIndex < 4)
            {
                drawShadowRow(graphics, index, 3, 5, 6, 16, mask, 0);
            }
            else if (levelIndex < 8)
            {
                drawShadowRow(graphics, index, 1, 5, 6, 16, mask, 0);
                // Tile code 11 adds a second-colour mark at the block's edge, worked out in 1/16
                // pixel units.
                if ((tileCode & 15) == 11)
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
                drawShadowRow(graphics, index, 1, 3, 6, 16, mask, 0);
                if ((tileCode & 15) == 11)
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
            if (levelIndex < 4)
            {
                drawShadowRow(graphics, index, 3, 5, 6, 16, mask, 1);
            }
            else if (levelIndex < 8)
            {
                drawShadowRow(graphics, index, 1, 5, 6, 16, mask, 1);
                if ((tileCode & 15) == 11)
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
                drawShadowRow(graphics, index, 1, 3, 6, 16, mask, 1);
                if ((tileCode & 15) == 11)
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
        else if (levelIndex < 4)
        {
            drawCenterRow(graphics, index, 6, shift, 3, 5, 16, mask);
            if ((tileCode & 15) == 11)
            {
                // The mark is offset from leftX by an eighth of the row's heights entry, less
                // metrics[0] sixteenths.
                int x = (leftX + (heights[index] >> 3) << 4) - metrics[0] >> 4;
                // This is (8 * top - 3 * metrics[2] + metrics[3]) >> 3, which places the mark
                // above top in eighth-pixel steps.
                int y = (top << 3) - metrics[2] * 3 + metrics[3] >> 3;
                graphics.setColor(16777215);
                graphics.fillRect(x, y, metrics[3], metrics[7]);
            }
        }
        else
        {
            if (levelIndex < 8)
            {
                // For levels 4 to 7 the centre piece draws nothing after the colour is set.
                return;
            }
            drawCenterRow(graphics, index, 6, shift, 1, 3, 16, mask);
        }
    }

}
