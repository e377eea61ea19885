/*
 * A list of MenuItem rows under an optional title, with two soft keys. As a Screen it is a
 * full-screen menu: create(id) builds it from a numbered resource and AppMain.populateMenu adjusts
 * it by its type; paint draws AppMain.paintMenu's chrome, then the title and the rows; the keys
 * move the selection and fire actions through GameLoop.enqueue, never by calling AppMain
 * directly, because the first menus are up before owner is set and performAction may wait for
 * the render thread. GameScreen also keeps two menus of its own that it fills, scrolls and draws
 * with draw(g, x, y).
 *
 * Rows are stacked from the top with attribute 14 between them. The row area is attribute 13
 * high (the whole list when unset); only whole rows are shown, from row firstRow on, and
 * scrollPos is the offset of that row in the list. Attributes (setPlacement / getPlacement): 7
 * padding above and below the title, 11 gap between the title block and the row area, 12 row
 * width the texts wrap to, 13 row area height, 14 spacing between rows.
 *
 * Menu resource (/res/<id>.txt, rows of '|'-separated numbers):
 *   type|titleTextId                   title -1 = none
 *   leftLabelTextId|action|targetMenu  soft key 0: label -1 = none; action -2 activates the
 *   rightLabelTextId|action|targetMenu selected row, -3 opens targetMenu, >= 0 is enqueued
 *                                      with the menu as source, -1 does nothing
 *   textId|action[|targetMenu]         one row each, in order; action -1 = none, targetMenu
 *                                      (-1 or absent = none) is opened when action is -1
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Menu extends Screen {
    /**
     * Set once the startup loader has got far enough; while it is null paint draws no chrome.
     */
    public static AppMain owner;

    /**
     * Menu kind, read by AppMain.populateMenu and paintMenu.
     */
    public int type;
    /**
     * Selected row; for GameScreen's popups 2 or 3 is the chosen answer.
     */
    public int selectedIndex;
    /**
     * Offset in pixels of the first visible row, from 0 to totalHeight() - visibleHeight().
     */
    public int scrollPos;

    private Vector items = new Vector();
    private ItemLayout title;
    private boolean cyclic = true;
    private int[] softActions = { -1, -1 };
    private int[] softTargets = { -1, -1 };
    private int[] attributes = new int[15];
    private int firstRow;
    /**
     * Set when rows, their texts or the attributes changed; paint and draw lay out first.
     */
    private boolean dirty;
    /**
     * Set by clear(): the next layout() selects the row the new items ask for.
     */
    private boolean selectionPending;

    public Menu() {
        inputMode = 2;
        attributes[13] = -1;
    }

    /**
     * Builds menu id from its resource (format above) and lets AppMain.populateMenu adjust it
     * by its type.
     */
    public static Menu create(int id) {
        String[][] rows = (String[][]) Sprites.load(id);
        Sprites.unload(id);
        Menu menu = new Menu();
        menu.type = Integer.parseInt(rows[0][0].trim());
        int titleId = Integer.parseInt(rows[0][1].trim());
        if (titleId >= 0) {
            menu.setTitle(Sprites.getText(titleId), -1);
        }
        for (int slot = 0; slot < 2; slot++) {
            String[] row = rows[1 + slot];
            int labelId = Integer.parseInt(row[0].trim());
            menu.defineSoftKey(slot, labelId >= 0 ? Sprites.getText(labelId) : null, Integer.parseInt(row[1].trim()),
                    Integer.parseInt(row[2].trim()), true);
        }
        for (int i = 3; i < rows.length; i++) {
            String[] row = rows[i];
            MenuItem item = new MenuItem(Sprites.getText(Integer.parseInt(row[0].trim())), -1, menu);
            item.action = Integer.parseInt(row[1].trim());
            if (row.length > 2) {
                item.target = Integer.parseInt(row[2].trim());
            }
            menu.add(item);
        }
        AppMain.populateMenu(menu, menu.type);
        return menu;
    }

    /**
     * iconId is not drawn (every caller passes -1).
     */
    public void setTitle(String text, int iconId) {
        title = new ItemLayout(text, rowWidth());
        dirty = true;
    }

    /**
     * Defines soft key slot (0 left, 1 right): its label and what it does, see the resource
     * format above. A disabled key does nothing.
     */
    public void defineSoftKey(int slot, String label, int action, int target, boolean enabled) {
        texts[slot] = label;
        softActions[slot] = enabled ? action : -1;
        softTargets[slot] = target;
    }

    /**
     * Sets only the label of soft key slot; null hides it and keeps what the key does.
     */
    public void setSoftKey(String label, int slot) {
        texts[slot] = label;
    }

    /**
     * Cyclic menus wrap the selection from the last row to the first and back.
     */
    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public synchronized void setPlacement(int key, int value) {
        attributes[key] = value;
        dirty = true;
    }

    /**
     * Reads an attribute back.
     */
    public int getPlacement(int key) {
        return attributes[key];
    }

    public synchronized void add(MenuItem item) {
        items.addElement(item);
        dirty = true;
    }

    public synchronized void insert(MenuItem item, int index) {
        items.insertElementAt(item, index);
        dirty = true;
    }

    /**
     * Removes the row at index; the rows after it move up.
     */
    public synchronized void removeItem(int index) {
        items.removeElementAt(index);
        if (selectedIndex >= items.size()) {
            selectedIndex = items.size() > 0 ? items.size() - 1 : 0;
        }
        dirty = true;
    }

    /**
     * Removes every row; selection and scroll go back to the top.
     */
    public synchronized void clear() {
        items.removeAllElements();
        selectedIndex = 0;
        firstRow = 0;
        scrollPos = 0;
        selectionPending = true;
        dirty = true;
    }

    /**
     * clear() and every attribute back to its default.
     */
    public synchronized void reset() {
        clear();
        attributes = new int[15];
        attributes[13] = -1;
    }

    public MenuItem itemAt(int index) {
        return (MenuItem) items.elementAt(index);
    }

    public int size() {
        return items.size();
    }

    /**
     * Selects row index and scrolls it into view.
     */
    public synchronized void select(int index) {
        selectedIndex = index;
        showRow(index);
    }

    /**
     * The selected row, or null when the menu is empty.
     */
    public MenuItem focused() {
        return selectedIndex >= 0 && selectedIndex < items.size() ? itemAt(selectedIndex) : null;
    }

    /**
     * Height of the title block: the title and attribute 7 above and below it.
     */
    public int titleHeight() {
        return (title != null ? title.height : 0) + (attributes[7] << 1);
    }

    /**
     * All rows with the spacing between them.
     */
    public int totalHeight() {
        return offset(items.size()) - (items.size() > 0 ? attributes[14] : 0);
    }

    /**
     * The rows shown from firstRow on: as many whole rows as the row area holds (the area itself
     * when a single row is taller), or the whole list when it fits.
     */
    public int visibleHeight() {
        int area = getContentHeight();
        int total = totalHeight();
        if (total <= area) {
            return total;
        }
        int height = 0;
        for (int i = firstRow; i < items.size(); i++) {
            int next = height + (i > firstRow ? attributes[14] : 0) + itemAt(i).height();
            if (next > area) {
                break;
            }
            height = next;
        }
        return height > 0 ? height : area;
    }

    /**
     * Height of the row area: attribute 13, or the whole list when it is unset.
     */
    public int getContentHeight() {
        return attributes[13] >= 0 ? attributes[13] : totalHeight();
    }

    /**
     * Widest row (indent, icon and text), at most the row width.
     */
    public int getContentWidth() {
        int width = 0;
        for (int i = 0; i < items.size(); i++) {
            int w = itemAt(i).width();
            if (w > width) {
                width = w;
            }
        }
        return width < rowWidth() ? width : rowWidth();
    }

    /**
     * Wraps every row again to the row width and its indent, then settles selection and scroll.
     * After clear() the selection becomes the row the items were created for (MenuItem
     * initialSelection), clamped to the last row: 2 for the choice popups, 0 for a one-row message.
     */
    public synchronized void layout() {
        for (int i = 0; i < items.size(); i++) {
            itemAt(i).wrap();
        }
        if (selectionPending && items.size() > 0) {
            selectionPending = false;
            selectedIndex = itemAt(0).initialSelection < items.size() ? itemAt(0).initialSelection : items.size() - 1;
            showRow(selectedIndex);
        }
        if (firstRow > lastFirstRow()) {
            firstRow = lastFirstRow();
        }
        scrollPos = offset(firstRow);
        dirty = false;
    }

    /**
     * Draws only the rows, each at x plus its indent, in the row area whose top is y; rows
     * outside the visible ones are clipped off. The selected row uses its focus colours.
     */
    public synchronized void draw(Graphics g, int x, int y) {
        if (dirty) {
            layout();
        }
        int area = getContentHeight();
        int view = visibleHeight();
        int top = y + (area > view ? (area - view) >> 1 : 0);
        int[] clip = new int[4];
        if (GameLoop.clipTo(g, 0, top, Screen.screenWidth, view, clip)) {
            int rowY = top - scrollPos;
            for (int i = 0; i < items.size(); i++) {
                MenuItem item = itemAt(i);
                item.draw(g, x + item.indent, rowY, i == selectedIndex);
                rowY += item.height() + attributes[14];
            }
            g.setClip(clip[0], clip[1], clip[2], clip[3]);
        }
    }

    /**
     * Scrolls one row toward the top; the selection stays.
     */
    public synchronized void scrollUp() {
        if (firstRow > 0) {
            firstRow--;
        }
        scrollPos = offset(firstRow);
    }

    /**
     * Scrolls one row toward the bottom; the selection stays.
     */
    public synchronized void scrollDown() {
        if (firstRow < lastFirstRow()) {
            firstRow++;
        }
        scrollPos = offset(firstRow);
    }

    /**
     * Clears the screen, lets AppMain.paintMenu draw the chrome once owner is set, then draws the
     * title and the visible rows centred across the screen, white on a black outline so they
     * read on any background. A disabled row is grey; the selected row is yellow when it can be
     * activated. GameLoop draws the soft-key labels afterwards.
     */
    public synchronized void paint(Graphics g) {
        if (dirty) {
            layout();
        }
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        if (owner != null) {
            AppMain.paintMenu(g, this, getContentHeight());
            g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
        if (title != null) {
            drawCentred(g, title, attributes[7], 0xFFFFFF);
        }
        int area = getContentHeight();
        int view = visibleHeight();
        int top = titleHeight() + attributes[11] + (area > view ? (area - view) >> 1 : 0);
        g.setClip(0, top, Screen.screenWidth, view);
        int rowY = top - scrollPos;
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = itemAt(i);
            int color = 0xFFFFFF;
            if (!item.enabled) {
                color = 0x808080;
            } else if (i == selectedIndex && (item.action >= 0 || item.target >= 0)) {
                color = 0xFFFF00;
            }
            drawCentred(g, item.layout, rowY + ((item.height() - item.layout.height) >> 1), color);
            rowY += item.height() + attributes[14];
        }
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
    }

    /**
     * Keys 1 and 2 move the selection up and down (wrapping when cyclic), or scroll when no row
     * can be activated; 7 activates the selected row; 5 and 6 are the soft keys.
     */
    public void keyPressed(int key) {
        switch (key) {
        case 1:
        case 2:
            if (!hasActions()) {
                if (key == 1) {
                    scrollUp();
                } else {
                    scrollDown();
                }
            } else if (items.size() > 0) {
                int index = selectedIndex + (key == 1 ? -1 : 1);
                if (index < 0) {
                    index = cyclic ? items.size() - 1 : 0;
                } else if (index >= items.size()) {
                    index = cyclic ? 0 : items.size() - 1;
                }
                select(index);
            }
            return;
        case 7:
            activate(focused());
            return;
        case 5:
        case 6:
            int action = softActions[key - 5];
            if (action == -2) {
                activate(focused());
            } else if (action == -3) {
                GameLoop.setScreen(Menu.create(softTargets[key - 5]), false);
            } else if (action >= 0) {
                GameLoop.enqueue(action, this);
            }
            return;
        }
    }

    /**
     * Marks the rows for a new layout before the next paint or draw (MenuItem.setText).
     */
    void invalidate() {
        dirty = true;
    }

    /**
     * Width the rows wrap to: attribute 12, or the screen width less 20 when it is unset.
     */
    int rowWidth() {
        return attributes[12] > 0 ? attributes[12] : Screen.screenWidth - 20;
    }

    /**
     * Fires the row's action with the row as source, or opens its target menu; nothing for a
     * disabled row.
     */
    private void activate(MenuItem item) {
        if (item == null || !item.enabled) {
            return;
        }
        if (item.action >= 0) {
            GameLoop.enqueue(item.action, item);
        } else if (item.target >= 0) {
            GameLoop.setScreen(Menu.create(item.target), false);
        }
    }

    private boolean hasActions() {
        for (int i = 0; i < items.size(); i++) {
            if (itemAt(i).action >= 0 || itemAt(i).target >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Offset of row index from the top of the list (the spacing after each row before it
     * included).
     */
    private int offset(int index) {
        int offset = 0;
        for (int i = 0; i < index; i++) {
            offset += itemAt(i).height() + attributes[14];
        }
        return offset;
    }

    /**
     * The last row that can be the first visible one: the earliest row from which the rest of
     * the list fits in the row area.
     */
    private int lastFirstRow() {
        int area = getContentHeight();
        int row = items.size() - 1;
        if (row <= 0) {
            return 0;
        }
        int height = itemAt(row).height();
        while (row > 0 && height + attributes[14] + itemAt(row - 1).height() <= area) {
            row--;
            height += attributes[14] + itemAt(row).height();
        }
        return row;
    }

    /**
     * Scrolls so that row index is among the visible rows.
     */
    private void showRow(int index) {
        if (index < firstRow) {
            firstRow = index;
        }
        while (firstRow < index && offset(index + 1) - attributes[14] - offset(firstRow) > getContentHeight()) {
            firstRow++;
        }
        if (firstRow > lastFirstRow()) {
            firstRow = lastFirstRow();
        }
        scrollPos = offset(firstRow);
    }

    /**
     * Draws each line of layout centred across the screen from y, in color on a black outline.
     */
    private void drawCentred(Graphics g, ItemLayout layout, int y, int color) {
        for (int i = 0; i < layout.segments.length; i++) {
            layout.draw(g, (Screen.screenWidth - layout.font.stringWidth(layout.segments[i])) >> 1, y, color, 0, i, i + 1,
                    false);
        }
    }
}
