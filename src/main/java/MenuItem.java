/*
 * One row of a Menu: a text wrapped to the menu's row width (attribute 12 less the indent and the
 * icon), an optional icon on its left, and what activating it does: action is the code handed
 * to AppMain.performAction, or -1 for none; target is a menu id opened instead when action is
 * -1. A disabled row is still listed and can be selected, but activating it does nothing.
 * Adding the row to its menu is separate from creating it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuItem {
    /**
     * The menu the row belongs to; performAction finds the menu through it.
     */
    public Menu owner;
    /**
     * Action code fired on activation, -1 for none.
     */
    public int action = -1;
    /**
     * False keeps the row from being activated.
     */
    public boolean enabled = true;
    /**
     * The whole text wrapped in the row's font.
     */
    public ItemLayout layout;
    /**
     * x offset of the row inside the menu.
     */
    public int indent;

    /**
     * Menu id opened on activation when action is -1, or -1 for none.
     */
    int target = -1;
    /**
     * Row the menu selects after clear() and the next layout(): 2 for the choice popups (row 2
     * is the first choice), 0 for lists.
     */
    int initialSelection;

    private String text;
    private int iconId;
    private Font font = ItemLayout.defaultFont;
    /**
     * Colours and fonts per line of the text (lines split at '\n'); a line past the end of an
     * array takes its last entry. lineColors are used while the row is not selected,
     * focusLineColors while it is. Null means white and the row's font.
     */
    private int[] lineColors;
    private int[] focusLineColors;
    private Font[] lineFonts;
    /**
     * Colour set by setProperty(12, ...), used while the row is not selected; -1 = none.
     */
    private int color = -1;
    /**
     * The text as drawn: one layout per line when colours or fonts are given per line, otherwise
     * just layout.
     */
    private ItemLayout[] parts;
    private int textHeight;
    private int textWidth;

    public MenuItem(String text, int iconId, Menu owner) {
        this(text, iconId, owner, null, null, false, null, null, null, 0);
    }

    /**
     * With perLineFonts, line i of the text uses Font.getFont(fontFaces[i], fontStyles[i],
     * fontSizes[i]).
     */
    public MenuItem(String text, int iconId, Menu owner, int[] lineColors, int[] focusLineColors, boolean perLineFonts,
            int[] fontFaces, int[] fontStyles, int[] fontSizes, int initialSelection) {
        this.text = text;
        this.iconId = iconId;
        this.owner = owner;
        this.lineColors = lineColors;
        this.focusLineColors = focusLineColors;
        if (perLineFonts) {
            lineFonts = new Font[fontFaces.length];
            for (int i = 0; i < lineFonts.length; i++) {
                lineFonts[i] = Font.getFont(fontFaces[i], fontStyles[i], fontSizes[i]);
            }
        }
        this.initialSelection = initialSelection;
        wrap();
    }

    /**
     * Replaces the text and wraps it again in font; the menu lays its rows out again before it
     * next draws.
     */
    public void setText(String text, Font font) {
        this.text = text;
        this.font = font;
        wrap();
        owner.invalidate();
    }

    /**
     * Key 12 is the colour of the text while the row is not selected; no other key is used.
     */
    public void setProperty(int key, int value) {
        if (key == 12) {
            color = value;
        }
    }

    /**
     * Row height: the text's or the icon's, whichever is taller.
     */
    public int height() {
        int iconHeight = iconId >= 0 ? Sprites.spriteInfo(iconId, 1) : 0;
        return textHeight > iconHeight ? textHeight : iconHeight;
    }

    /**
     * Room the row takes across: indent, icon and the widest line.
     */
    int width() {
        return indent + iconSpace() + textWidth;
    }

    private int iconSpace() {
        return iconId >= 0 ? Sprites.spriteInfo(iconId, 0) + 4 : 0;
    }

    /**
     * Wraps the text to the owner's row width less the indent and the icon.
     */
    void wrap() {
        int width = owner.rowWidth() - indent - iconSpace();
        layout = new ItemLayout(text, width, lineFonts != null ? lineFonts[0] : font);
        if (lineColors == null && focusLineColors == null && lineFonts == null) {
            parts = new ItemLayout[] { layout };
        } else {
            int count = 1;
            for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
                count++;
            }
            ItemLayout[] lines = new ItemLayout[count];
            int start = 0;
            for (int i = 0; i < count; i++) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                lines[i] = new ItemLayout(text.substring(start, end), width,
                        lineFonts != null ? lineFonts[Math.min(i, lineFonts.length - 1)] : font);
                start = end + 1;
            }
            parts = lines;
        }
        int h = 0;
        int w = 0;
        for (int i = 0; i < parts.length; i++) {
            h += parts[i].height;
            if (parts[i].textWidth > w) {
                w = parts[i].textWidth;
            }
        }
        textHeight = h;
        textWidth = w;
    }

    /**
     * Draws the row with its top-left at (x, y): the icon, then the text beside it, the shorter
     * of the two centred on the taller one.
     */
    void draw(Graphics g, int x, int y, boolean selected) {
        int rowHeight = height();
        if (iconId >= 0) {
            Sprites.drawSprite(x + Sprites.spriteInfo(iconId, 2),
                    y + ((rowHeight - Sprites.spriteInfo(iconId, 1)) >> 1) + Sprites.spriteInfo(iconId, 3), iconId, g);
        }
        int textX = x + iconSpace();
        int textY = y + ((rowHeight - textHeight) >> 1);
        for (int i = 0; i < parts.length; i++) {
            int[] colors = selected ? focusLineColors : lineColors;
            int c = 0xFFFFFF;
            if (!selected && color != -1) {
                c = color;
            } else if (colors != null) {
                c = colors[Math.min(i, colors.length - 1)];
            }
            parts[i].draw(g, textX, textY, c, c);
            textY += parts[i].height;
        }
    }
}
