/*
 * A text wrapped to a width in a font: the text is split at each '\n' and every part is broken
 * into lines at spaces so that no line is wider than the width (a single word wider than the
 * width keeps a line of its own). The lines are kept in segments and drawn left-aligned, top
 * anchored, one font height apart.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ItemLayout {
    /**
     * Font the public constructor wraps with; every new layout starts with it as its font.
     */
    public static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Font used to draw the lines. Changing it after construction does not wrap the text again.
     */
    public Font font;
    /**
     * The wrap width given to the constructor.
     */
    public int width;
    /**
     * Number of lines times the font height.
     */
    public int height;
    /**
     * Width in pixels of the widest line.
     */
    public int textWidth;
    /**
     * The wrapped lines, in order.
     */
    public String[] segments;

    public ItemLayout(String text, int width) {
        this(text, width, defaultFont);
    }

    /**
     * Wraps with the given font instead of defaultFont (MenuItem's per-line fonts and setText).
     */
    ItemLayout(String text, int width, Font font) {
        this.font = font;
        this.width = width;
        Vector lines = new Vector();
        int start = 0;
        int end;
        do {
            end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            wrap(text.substring(start, end), lines);
            start = end + 1;
        } while (end < text.length());
        segments = new String[lines.size()];
        lines.copyInto(segments);
        textWidth = 0;
        for (int i = 0; i < segments.length; i++) {
            int w = font.stringWidth(segments[i]);
            if (w > textWidth) {
                textWidth = w;
            }
        }
        height = segments.length * font.getHeight();
    }

    /**
     * Breaks one part of the text (no '\n' in it) into lines at spaces. An empty part gives one
     * empty line.
     */
    private void wrap(String part, Vector lines) {
        int length = part.length();
        int start = 0;
        do {
            // The line grows word by word while it fits; the spaces where it breaks are dropped.
            int fit = -1;
            int end = start;
            while (end < length) {
                int next = part.indexOf(' ', end + 1);
                if (next < 0) {
                    next = length;
                }
                if (font.substringWidth(part, start, next - start) > width && fit >= 0) {
                    break;
                }
                fit = next;
                end = next;
            }
            if (fit < 0) {
                fit = length;
            }
            lines.addElement(part.substring(start, fit));
            start = fit;
            while (start < length && part.charAt(start) == ' ') {
                start++;
            }
        } while (start < length);
    }

    /**
     * Draws every line from (x, y). When outlineColor differs from color, each line is first drawn
     * in outlineColor one pixel up, down, left and right. For example white on a black outline
     * stays readable on any background.
     */
    public void draw(Graphics g, int x, int y, int color, int outlineColor) {
        draw(g, x, y, color, outlineColor, 0, segments.length, false);
    }

    /**
     * Draws the lines from fromSeg up to, not including, toSeg. With fromTop false every line
     * keeps its place in the whole text (line i at y + i font heights), so two calls on the same
     * y can draw the lines of one text in two colours. With fromTop true line fromSeg goes at y.
     */
    public void draw(Graphics g, int x, int y, int color, int outlineColor, int fromSeg, int toSeg, boolean fromTop) {
        g.setFont(font);
        int lineHeight = font.getHeight();
        int lineY = y + (fromTop ? 0 : fromSeg * lineHeight);
        for (int i = fromSeg; i < toSeg; i++) {
            if (outlineColor != color) {
                g.setColor(outlineColor);
                g.drawString(segments[i], x, lineY - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(segments[i], x, lineY + 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(segments[i], x - 1, lineY, Graphics.TOP | Graphics.LEFT);
                g.drawString(segments[i], x + 1, lineY, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(color);
            g.drawString(segments[i], x, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += lineHeight;
        }
    }
}
