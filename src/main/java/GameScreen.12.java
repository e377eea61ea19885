/*
 * Draws the panels, level bars, bottom button labels and menus of a shop-like view, and runs a
 * small purchase flow and a message queue behind them. Almost all state is static: layout values
 * such as headerBottom, padding, panelX and maxPanelHeight, the per-slot levels in channelIds and
 * the gold total are shared by every draw method, so they must be set before anything is drawn.
 * drawFrame is the common primitive the other methods use to box a rectangle with tiled or solid
 * edges. showUpgradePrompt fills menu 1 and sets hoverState, and confirmUpgrade then pays and
 * raises a level. enqueue, showNextMessage and dequeue feed one-line messages into the same menu
 * 1.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen
{
    public static final int DEFAULT_LEVEL;
    public static byte state;
    public static byte subState;
    public static int frameCounter;
    private static int animTick;
    private static int animTick2;
    private static int valueTable[];
    private static short shortTable[];
    private static short altShortTable[];
    private static int xValues[];
    private static int yValues[];
    private static int extraValues[];
    private static short spriteTable[];
    private static int counterTable[];
    private static final short coinTileIds[];
    private static short barSprites[];
    private static final short spriteGroups[][];
    private static short leftSprites[][][];
    private static long lastTick;
    public static final short bannerIds[];
    public static short borderSprites[];
    public static short altBorderSprites[];
    private static short buttonTileIds[][];
    public static short fireTileIds[];
    public static short bonusItems[];
    public static final short cursorFrames[];
    private static int gold;
    /**
     * Per-slot level, raised by one in confirmUpgrade. showUpgradePrompt offers no purchase at 4
     * or above. drawStatus reads it to choose which overlay sprites to stack.
     */
    private static byte channelIds[];
    private static boolean cellFlags[];
    private static final short ladderTileIds[][];
    /**
     * Indexed as [slot][current level], so each row is read at levels 0 to 3 only.
     */
    private static final int costs[][];
    private static final short itemData[][];
    public static byte cupLevel;
    private static byte currentSlot;
    public static boolean enabled[];
    /**
     * 0 shows the list in menu 0. 1 shows a single-row message in menu 1. 2 shows the purchase
     * choice that confirmUpgrade will accept.
     */
    private static byte hoverState;
    /**
     * Frame style per row of menu 0: 1 and 2 pick two different bordered frames, and any other
     * value draws no frame.
     */
    private static byte itemStates[];
    /**
     * Used as the most height menu 1 may take, and as the space it is centred in vertically.
     */
    private static int contentWidth;
    private static int panelX;
    private static int listTop;
    /**
     * Caller's clip rectangle, saved by drawFrame so it can be restored. Each drawFrame call
     * overwrites these.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int maxPanelHeight;
    private static int footerY;
    private static int headerBottom;
    private static boolean hasExtra;
    private static int levelIndex;
    private static int padding;
    private static ItemLayout currentLevel;
    private static ItemLayout itemTexts[];
    /**
     * Index 0 is the bottom-left label and index 1 the bottom-right one. getFooterY sizes the
     * footer line from index 1.
     */
    private static ItemLayout buttonLabels[];
    private static Menu menuItems[];
    /**
     * ammoCounts, healthValues and powerValues are parallel queues of text id, icon id and item
     * index, with index 0 the oldest entry.
     */
    public static short ammoCounts[];
    public static short healthValues[];
    public static short powerValues[];
    /**
     * Number of queued messages. enqueue never raises it past the array length minus one.
     */
    public static byte lastResult;

    /**
     * Edges are enabled by bits of borderType: 1 top, 2 bottom, 4 left, 8 right, 0x10 the four
     * corners, so 31 draws a full box. The interior is filled with color last. tiles holds the
     * top, bottom, left and right edge sprites at 0 to 3, and the top-left, top-right, bottom-left
     * and bottom-right corners at 4 to 7.
     */
    public static void drawFrame(int x, int y, int width, int height, final byte borderType, final boolean solid, int gradientPercent, int color, final boolean shadow, final short tiles[], final Graphics g)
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
        final int gradientWidth = width * gradientPercent / 100 >> 1;
        // Before each edge, the strip that edge occupies is passed to setClipBounded.
        setClipBounded(g, x + cornerSize, y, width, cornerSize);
        if((borderType & 1) != 0)
            if(solid || noTiles)
            {
                g.fillRect(x + cornerSize, y, width - (cornerSize << 1), cornerSize);
            } else
            {
                int offset;
                for(offset = 0; offset < gradientWidth; offset += 7)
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
                for(int offset = 0; offset < gradientWidth; offset += cornerSize)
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
                        Sprites.drawSprite((x + width) - cornerSize + cornerSize, rowY + cornerSize, 887, g);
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
        // Both sprites are drawn at footerY/2 across, except in state 3 where they sit 86 px right
        // of panelX. One is at the panel top and one at its bottom.
        int x = 0 + (footerY >> 1);
        final int y = headerBottom;
        if(state == 3)
            x = panelX + 86;
        Sprites.drawSprite(x, headerBottom, 668, g);
        Sprites.drawSprite(x, y + maxPanelHeight, 666, g);
    }

    private static void drawStatus(final Graphics g)
    {
        // The base sprite is clipped to the panel column and shifted up by levelIndex.
        g.setClip(panelX, listTop, 352 - panelX, maxPanelHeight);
        Sprites.drawSprite(panelX, listTop - levelIndex, 257, g);
        g.setClip(0, 0, 352, 416);
        int y = listTop - levelIndex;
        // Layers are stacked bottom to top from buttonTileIds[cupLevel], so each row needs at
        // least 11 entries. Entries 3/4 are swapped for 5/6 once channelIds[2] reaches 3. Entries
        // 0, 7 and 8 to 10 appear at the thresholds on channelIds[0] and channelIds[3].
        if(enabled[cupLevel])
        {
            if(buttonTileIds != null)
            {
                Sprites.drawSprite(panelX, y, buttonTileIds[cupLevel][1], g);
                Sprites.drawSprite(panelX, y, buttonTileIds[cupLevel][2], g);
                int headSpriteIndex = 3;
                int capSpriteIndex = 4;
                if(channelIds[2] >= 3)
                {
                    headSpriteIndex = 5;
                    capSpriteIndex = 6;
                }
                Sprites.drawSprite(panelX, y, buttonTileIds[cupLevel][headSpriteIndex], g);
                Sprites.drawSprite(panelX, y, buttonTileIds[cupLevel][capSpriteIndex], g);
                // From here on, the banner and later layers are drawn one pixel lower once
                // channelIds[1] is at least 1.
                if(channelIds[1] >= 1)
                    y++;
            }
            Sprites.drawSprite(panelX, y, bannerIds[cupLevel], g);
            if(buttonTileIds != null)
            {
                if(channelIds[0] >= 3)
                    Sprites.drawSprite(panelX, y, buttonTileIds[cupLevel][0], g);
                if(channelIds[3] >= 1)
                    Sprites.drawSprite(panelX, y, buttonTileIds[cupLevel][7], g);
                if(channelIds[3] >= 4)
                {
                    for(int j = 8; j <= 10; j++)
                        Sprites.drawSprite(panelX, y, buttonTileIds[cupLevel][j], g);

                }
            }
        } else
        {
            // When cupLevel is not enabled, only sprite 278 is shown.
            Sprites.drawSprite(panelX, y, 278, g);
        }
        g.setClip(0, 0, 352, 416);
    }

    /**
     * currentId labels the bottom-left corner and lastId the bottom-right one. Passing -1 for an
     * id leaves that corner as a 16 by 10 placeholder.
     */
    public static void drawPairLabels(final Graphics g, final boolean drawEmpty, final int currentId, final int lastId)
    {
        g.setClip(0, 0, 352, 416);
        final int x0 = 0;
        if(buttonLabels == null)
            buttonLabels = new ItemLayout[2];
        int tw1;
        int th1;
        if(lastId > -1)
        {
            final String s = Sprites.getText(lastId);
            buttonLabels[1] = new ItemLayout(s, ItemLayout.font.stringWidth(s) + 1);
            // The label box adds 14 px, which is a 7 px tiled border on each side. That is why the
            // text is drawn at an offset of 7.
            tw1 = buttonLabels[1].width + 14;
            th1 = buttonLabels[1].height + 14;
        } else
        {
            tw1 = 16;
            th1 = 10;
        }
        int tw0;
        int th0;
        if(currentId > -1)
        {
            final String s = Sprites.getText(currentId);
            buttonLabels[0] = new ItemLayout(s, ItemLayout.font.stringWidth(s) + 1);
            tw0 = buttonLabels[0].width + 14;
            th0 = buttonLabels[0].height + 14;
        } else
        {
            tw0 = 16;
            th0 = 10;
        }
        final int tx1 = 352 - tw1;
        final int ty0 = 416 - th0;
        final int ty1 = 416 - th1;
        // drawEmpty puts sprite 667 in an unused corner. The right placeholder appears only while
        // a left label exists.
        if(drawEmpty && currentId < 0)
            Sprites.drawSprite(x0, ty0, 667, g);
        else
        if(currentId > -1)
        {
            drawFrame(x0, ty0, tw0, th0, (byte)31, false, 100, 0x1e2a42, false, borderSprites, g);
            buttonLabels[0].draw(g, x0 + 7, ty0 + 7, 0xffffff, 0xffffff);
        }
        if(lastId > -1)
        {
            drawFrame(tx1, ty1, tw1, th1, (byte)31, false, 100, 0x1e2a42, false, borderSprites, g);
            buttonLabels[1].draw(g, tx1 + 7, ty1 + 7, 0xffffff, 0xffffff);
        } else
        if(drawEmpty && currentId > -1)
            Sprites.drawSprite(tx1, ty1, 667, g);
        // A row of sprite 250, every 5 px across the full width, marks the footer line whenever at
        // least one label is present.
        if(lastId > -1 || currentId > -1)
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
                buttonLabels[1] = new ItemLayout(s, ItemLayout.font.stringWidth(s) + 1);
            }
        } else
        {
            buttonLabels = new ItemLayout[2];
            final String s1 = Sprites.getText(7);
            buttonLabels[1] = new ItemLayout(s1, ItemLayout.font.stringWidth(s1) + 1);
        }
        final int th1 = buttonLabels[1].height + 14;
        final int ty1 = 416 - th1;
        return 10 <= th1 ? ty1 - 9 : 397;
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
     * shown with hoverState 1. Otherwise a four-row choice is shown: a cost line formatted with
     * the price, a blank row, and texts 90 and 91. That choice sets hoverState 2.
     */
    private static void showUpgradePrompt()
    {
        if(channelIds[currentSlot] >= 4)
        {
            setMenuItems(1, new String[] {
                Sprites.getText(92)
            }, new short[] {
                805
            }, true, null, false, null, null, null, 2);
            hoverState = 1;
            return;
        }
        if(gold >= costs[currentSlot][channelIds[currentSlot]])
        {
            final String args[] = {
                "" + costs[currentSlot][channelIds[currentSlot]]
            };
            setMenuItems(1, new String[] {
                Sprites.formatText(ladderTileIds[currentSlot][channelIds[currentSlot]], args), new String(" "), Sprites.getText(90), Sprites.getText(91)
            }, new short[] {
                805, -1, -1, -1
            }, true, null, false, null, null, null, 2);
            hoverState = 2;
        } else
        {
            setMenuItems(1, new String[] {
                Sprites.getText(93)
            }, new short[] {
                805
            }, true, null, false, null, null, null, 2);
            hoverState = 1;
        }
    }

    /**
     * Rebuilds menu menuIndex from scratch, one item per text. image_ids may be null, in which
     * case every row gets -1. rowData, when given, is passed for both row arguments.
     */
    private static void setMenuItems(final int menuIndex, final String texts[], final short image_ids[], final boolean styled, final int rowData[][], final boolean option, final int firstArgs[], final int secondArgs[], final int thirdArgs[], final int mode)
    {
        menuItems[menuIndex].clear();
        for(int row = 0; row < texts.length; row++)
        {
            short image_id = -1;
            if(image_ids != null)
                image_id = image_ids[row];
            final MenuItem item = new MenuItem(texts[row], image_id, menuItems[menuIndex], rowData != null ? rowData[row] : null, rowData != null ? rowData[row] : null, option, firstArgs, secondArgs, thirdArgs, mode);
            menuItems[menuIndex].add(item);
            // In a styled menu, rows from index 2 on are indented 16 px, and rows from index 3 on
            // also get style 12 with colour 0x9cbeff.
            if(styled)
            {
                if(row > 1)
                    item.indent = 16;
                if(row > 2)
                    menuItems[menuIndex].getItem(row).setStyle(12, 0x9cbeff);
            }
        }

        int height;
        // The menu height is capped at contentWidth. It is stored as attribute 13 before layout()
        // runs.
        if((height = menuItems[menuIndex].getTotalHeight()) > contentWidth)
            height = contentWidth;
        menuItems[menuIndex].setAttribute(13, height);
        menuItems[menuIndex].layout();
    }

    /**
     * Accepts only when the purchase choice is open and row 2 (the third row) is selected. Any
     * other input just closes the prompt.
     */
    private void confirmUpgrade()
    {
        if(hoverState == 2 && menuItems[1].selectedRow == 2)
        {
            // The cost must be taken before the level is raised, because costs is indexed by the
            // current level. Raising first would charge the next level's price.
            gold -= costs[currentSlot][channelIds[currentSlot]];
            channelIds[currentSlot]++;
            cellFlags[currentSlot] = false;
            ScreenManager.notifyScreen(27, this);
            moveSelection(0);
        }
        hoverState = 0;
    }

    private static void drawMenu(final int menuIndex, final Graphics g)
    {
        // Menu 0 is drawn only while no prompt is open, and menu 1 only while one is, so the
        // prompt replaces the list.
        if(menuIndex == 0 && hoverState != 0 || menuIndex == 1 && hoverState == 0)
            return;
        final int contentH = menuItems[menuIndex].getContentHeight();
        final int contentW = menuItems[menuIndex].getContentWidth();
        final int totalH = menuItems[menuIndex].getTotalHeight();
        final int viewH = menuItems[menuIndex].getViewHeight();
        final int scroll = menuItems[menuIndex].scrollY;
        // Centred horizontally in the 352 px width. Menu 1 is also centred vertically within
        // contentWidth below the header.
        int drawX = 0 + (352 - contentW >> 1);
        int drawY = headerBottom + padding + (contentWidth - contentH >> 1);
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
                for(int row = 0; row < menuItems[menuIndex].getItemCount(); row++)
                {
                    final MenuItem menuItem;
                    final int rowH = (menuItem = menuItems[menuIndex].getItem(row)).getHeight();
                    if(itemStates[row] == 1)
                        drawFrame(0, rowY, 352, rowH + (padding << 1), (byte)31, false, 100, 0x1e2a42, false, borderSprites, g);
                    else
                    if(itemStates[row] == 2)
                        drawFrame(0, rowY, 352, rowH + (padding << 1), (byte)31, false, 100, 0x734500, false, altBorderSprites, g);
                    rowY += rowH + menuItems[menuIndex].getSpacing(14);
                }

                drawX = 0 + padding;
                drawY = headerBottom + padding;
            } else
            if(menuItems[menuIndex].getItemCount() > 0)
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
        int y = 0 + (currentLevel.height > 40 ? currentLevel.height - 40 : 0);
        Sprites.drawSprite(0, y, 672, g);
        y = 0 + (headerBottom - 0 - currentLevel.height) >> 1;
        currentLevel.draw(g, 4, y, 0xffffff, 0xffffff);
        // States 2, 3, 7 and 8 skip the tiled fill between the header and the footer line.
        if(state != 2 && state != 3 && state != 7 && state != 8)
            fillTiledRect(0, headerBottom, 352, getFooterY() - headerBottom, g);
    }

    /**
     * initialItems holds each slot's level from 0 to 4, which sets how full its bar is. highlight
     * marks currentSlot and previews its next level.
     */
    private static void drawStats(final Graphics g, final byte initialItems[], final boolean highlight)
    {
        if(state == 2)
        {
            // Gold is right-aligned with 12 px per digit and a 13 px right margin. For example,
            // 250 has 3 digits, so the digits start at 303 and the icon at 290.
            final int tw = countDigits(gold);
            final int digitsX = (352 - tw * 12) - 13;
            Sprites.drawSprite(digitsX - 13, 12, 711, g);
            drawSpriteRow(digitsX, 14, gold, tw, coinTileIds, g);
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
        drawFrame(0, statsTop, footerY, panelHeight, (byte)31, false, 100, 0x1e2a42, false, borderSprites, g);
        // Four rows share the panel height left after the two 7 px borders.
        final int rowH = panelHeight - 14 >> 2;
        int y = statsTop + (padding + (rowH >> 1));
        final int barW = footerY - 38 - 9 - (padding << 1);
        for(byte slot = 0; slot < channelIds.length; slot++)
        {
            if(highlight && slot == currentSlot)
            {
                if(fireTileIds != null)
                {
                    Sprites.drawSprite(20, y, fireTileIds[slot], g);
                } else
                {
                    drawFrame(10, y - 6, 21, 13, (byte)31, false, 100, 0x734500, false, altBorderSprites, g);
                    Sprites.drawSprite(20, y, cursorFrames[slot], g);
                }
            } else
            {
                Sprites.drawSprite(20, y, cursorFrames[slot], g);
            }
            // Fill is a quarter of the inner width per level. For example, barW 100 at level 2
            // gives 49 px.
            final int barWidth = (barW - 2) * initialItems[slot] / 4;
            g.setColor(0x191b25);
            g.fillRect(43, y - 5, barW, 11);
            if(state == 3 || cellFlags[slot])
                g.setColor(0x9cbeff);
            else
                g.setColor(0x9cbeff);
            // The fill is inset 1 px inside the 11 px track. A 1 px lighter line is then drawn
            // along its top.
            g.fillRect(44, y - 5 + 1, barWidth, 9);
            g.setColor(0xbed4ff);
            g.fillRect(44, y - 5 + 1, barWidth, 1);
            // For the highlighted slot below level 4, a darker quarter-width segment after the
            // fill shows what the next purchase adds.
            if(highlight && slot == currentSlot && initialItems[slot] < 4)
            {
                if(cellFlags[slot]);
                g.setColor(0x21417d);
                g.fillRect(44 + barWidth, y - 5 + 1, barW / 4, 9);
                g.setColor(0x6f84ab);
                g.fillRect(44 + barWidth, y - 5 + 1, barW / 4, 1);
            }
            y += rowH;
        }

    }

    private static void drawList(final Graphics g, int y, final boolean hasBottomRow)
    {
        final int rightSideX = 0;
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
        if(hasBottomRow && hasExtra)
        {
            int w = 19;
            int h = 11;
            if(bonusItems != null)
            {
                w = 29;
                h = 17;
            }
            lineY += h >> 2;
            final int x = rightSideX + (w >> 2);
            // The icon box is drawn in two passes: a solid top and bottom with shadow (bits 1 and
            // 2), then tiled sides and corners (bits 4, 8 and 16). With w 19 it is 28 wide and 22
            // tall, 4 px from the left edge.
            drawFrame(x, lineY, w + (w >> 1), h << 1, (byte)3, true, 100, 0x1e2a42, true, borderSprites, g);
            drawFrame(x, lineY, w + (w >> 1), h << 1, (byte)28, false, 100, 0x1e2a42, false, borderSprites, g);
            lineY += h;
            if(bonusItems == null)
                Sprites.drawSprite(x + (w + (w >> 1) >> 1), lineY, cursorFrames[currentSlot], g);
            else
                Sprites.drawSprite(x + (w + (w >> 1) >> 1), lineY, bonusItems[currentSlot], g);
            // The text moves right of the icon box to x = 2w, and is aligned with the box top
            // rather than its centre.
            xPos = 0 + (w << 1);
            y = lineY - h;
        }
        if(state == 2 && (!cellFlags[currentSlot] || channelIds[currentSlot] >= 4))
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
        while(lastResult > 0) 
            dequeue();
    }

    private static void dequeue()
    {
        if(lastResult > 0)
        {
            // Shifts all three parallel queues down by one, dropping the oldest entry at index 0.
            for(int i = 1; i < lastResult; i++)
            {
                ammoCounts[i - 1] = ammoCounts[i];
                healthValues[i - 1] = healthValues[i];
                powerValues[i - 1] = powerValues[i];
            }

            lastResult--;
        }
    }

    private static void showNextMessage()
    {
        if(lastResult > 0)
        {
            // The item name from itemData is prefixed with ": " only when the entry has no icon
            // (-1). An entry with an icon shows just its text next to the icon.
            setMenuItems(1, new String[] {
                (healthValues[0] > -1 ? "" : Sprites.getText(itemData[powerValues[0]][0]) + ": ") + Sprites.getText(ammoCounts[0])
            }, new short[] {
                healthValues[0]
            }, true, null, false, null, null, null, 2);
            hoverState = 1;
            dequeue();
        }
    }

    private static void enqueue(final int textId, final int itemIndex)
    {
        // Writes at the current count. Once the count reaches the array length minus one it stops
        // growing, so further calls overwrite that same last slot.
        ammoCounts[lastResult] = (short)textId;
        healthValues[lastResult] = itemData[itemIndex][2];
        powerValues[lastResult] = (short)itemIndex;
        if(lastResult < ammoCounts.length - 1)
            lastResult++;
    }

    // barLength is in 8.8 fixed point; each lower row is wider on both sides
    private static final void drawBar(final int x, final int y, final int barLength, final int fill, final int baseColor, final int spriteIndex, final Graphics g)
    {
        // Each row below the first is wider by a quarter of barLength on both sides. For example,
        // barLength 0x1000 (16 px) gives rows 16, 24 and 32 px wide, starting 0, 4 and 8 px left
        // of x.
        final int outlineWidth = barLength >> 2;
        final int xFixed = x << 8;
        g.setColor(shadeColor(baseColor, 0x473011));
        g.fillRect(xFixed >> 8, y, barLength >> 8, fill);
        // The sprite is drawn at the right end of the top row only. Each of the three rows is fill
        // px tall and uses its own shadeColor amount.
        Sprites.drawSprite((xFixed >> 8) + (barLength >> 8), y, barSprites[spriteIndex], g);
        final int yTrim = y + fill;
        final int xFixed2 = xFixed - outlineWidth;
        final int barLength2 = barLength + (outlineWidth << 1);
        g.setColor(shadeColor(baseColor, 0x392505));
        g.fillRect(xFixed2 >> 8, yTrim, barLength2 >> 8, fill);
        int y2 = yTrim + fill;
        int x2 = xFixed2 - outlineWidth;
        int barLength3 = barLength2 + (outlineWidth << 1);
        g.setColor(shadeColor(baseColor, 0x291c06));
        g.fillRect(x2 >> 8, y2, barLength3 >> 8, fill);
    }
}
