/*
 * Numbered resources under /res, the frames of the loaded sprite banks and the texts of the
 * current language. A resource id names one of these files:
 *   <id>.png + <id>.spr  a sprite bank: one frame a line, "frameId x y w h anchorX anchorY";
 *   <id>.bin             a data table, returned as byte[]; with an <id>.png beside it the image
 *                        goes into images and bytes 0 and 1 of the returned copy are its index;
 *   <id>.mid             music, returned as byte[] for SoundManager;
 *   <id>.txt             a table of rows, fields separated by '|', returned as String[][].
 * The texts of language n are the lines of lang<n>.txt, line i holding text id i, with "\n"
 * standing for a line break.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Sprites {
    /**
     * Images of the data tables that come with a picture (car sheets); a table's bytes 0 and 1
     * give its slot here. Slots are kept after unload, so references handed out stay valid.
     */
    public static Image[] images = new Image[0];

    /**
     * When non-null while a .txt resource is loaded, its rows are copied into this array (as many
     * as it holds); that is how load(70) hands over the language table.
     */
    public static String[][] tableCopy;

    // loaded resources by id
    private static Hashtable loaded = new Hashtable();
    // frame ids registered by each loaded bank
    private static Hashtable bankFrames = new Hashtable();
    // slot in images of each data table that came with a picture
    private static Hashtable imageSlots = new Hashtable();

    /**
     * Per frame id: the bank image and {x, y, w, h, anchorX, anchorY}; null when no loaded bank
     * holds the frame.
     */
    private static Image[] frameImages = new Image[1024];
    private static int[][] frameRects = new int[1024][];

    private static String[] texts = new String[0];

    private Sprites() {
    }

    /**
     * Starts with the texts of language 0, so text lookups work before a language is chosen.
     */
    public static void init() {
        selectLanguage(0);
    }

    /**
     * Loads resource id unless it is loaded already, and returns it: the bank image, byte[] or
     * String[][]; null when there is no such resource or it can't be read.
     */
    public static synchronized Object load(int id) {
        Integer key = new Integer(id);
        Object res = loaded.get(key);
        if (res == null) {
            try {
                res = read(id);
            } catch (Exception e) {
                res = null;
            }
            if (res != null)
                loaded.put(key, res);
        }
        if (res instanceof String[][] && tableCopy != null) {
            String[][] rows = (String[][]) res;
            for (int i = 0; i < rows.length && i < tableCopy.length; i++)
                tableCopy[i] = rows[i];
        }
        return res;
    }

    /**
     * Drops resource id and, for a bank, its frames; nothing happens when it is not loaded.
     */
    public static synchronized void unload(int id) {
        Integer key = new Integer(id);
        Object res = loaded.get(key);
        if (res == null)
            return;
        loaded.remove(key);
        int[] ids = (int[]) bankFrames.get(key);
        if (ids != null) {
            bankFrames.remove(key);
            for (int i = 0; i < ids.length; i++) {
                // A frame that a bank loaded later took over stays.
                if (frameImages[ids[i]] == res) {
                    frameImages[ids[i]] = null;
                    frameRects[ids[i]] = null;
                }
            }
        }
    }

    /**
     * The loaded resource id, or null; loads nothing.
     */
    public static Object get(int id) {
        return loaded.get(new Integer(id));
    }

    public static String getText(int id) {
        return texts[id];
    }

    /**
     * Text id with each "{i}" replaced by args[i].
     */
    public static String formatText(int id, String[] args) {
        String text = getText(id);
        StringBuffer out = new StringBuffer();
        int pos = 0;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == '{') {
                int end = text.indexOf('}', pos);
                int n = -1;
                try {
                    n = Integer.parseInt(text.substring(pos + 1, end));
                } catch (RuntimeException e) {
                    // not a placeholder
                }
                if (n >= 0 && n < args.length) {
                    out.append(args[n]);
                    pos = end + 1;
                    continue;
                }
            }
            out.append(c);
            pos++;
        }
        return out.toString();
    }

    /**
     * Switches the texts to language n (a row of the language table); a language without a
     * table gets language 0's.
     */
    public static void selectLanguage(int n) {
        byte[] data = readBytes("/res/lang" + n + ".txt");
        if (data == null)
            data = readBytes("/res/lang0.txt");
        if (data == null)
            return;
        Vector lines = splitLines(data);
        String[] table = new String[lines.size()];
        for (int i = 0; i < table.length; i++) {
            String line = (String) lines.elementAt(i);
            StringBuffer text = new StringBuffer();
            int pos = 0;
            int esc;
            while ((esc = line.indexOf("\\n", pos)) >= 0) {
                text.append(line.substring(pos, esc)).append('\n');
                pos = esc + 2;
            }
            table[i] = text.append(line.substring(pos)).toString();
        }
        texts = table;
    }

    /**
     * Draws frame id with its anchor at (x, y), i.e. its top-left corner at (x - anchorX,
     * y - anchorY); a frame that no loaded bank holds is skipped.
     */
    public static void drawSprite(int x, int y, int id, Graphics g) {
        if (id < 0 || id >= frameImages.length)
            return;
        Image image = frameImages[id];
        int[] rect = frameRects[id];
        if (image == null || rect == null)
            return;
        g.drawRegion(image, rect[0], rect[1], rect[2], rect[3], Sprite.TRANS_NONE, x - rect[4], y - rect[5], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Property k of frame id: 0 width, 1 height, 2 anchor x, 3 anchor y; 0 for an unknown frame.
     */
    public static int spriteInfo(int id, int k) {
        if (id < 0 || id >= frameRects.length)
            return 0;
        int[] rect = frameRects[id];
        if (rect == null)
            return 0;
        return rect[2 + k];
    }

    private static Object read(int id) throws Exception {
        String name = "/res/" + id;
        byte[] table = readBytes(name + ".spr");
        if (table != null)
            return readBank(id, table, readBytes(name + ".png"));
        byte[] data = readBytes(name + ".bin");
        if (data != null) {
            byte[] png = readBytes(name + ".png");
            if (png != null) {
                Integer key = new Integer(id);
                Integer slot = (Integer) imageSlots.get(key);
                if (slot == null) {
                    Image[] grown = new Image[images.length + 1];
                    System.arraycopy(images, 0, grown, 0, images.length);
                    grown[images.length] = Image.createImage(png, 0, png.length);
                    slot = new Integer(images.length);
                    images = grown;
                    imageSlots.put(key, slot);
                }
                data[0] = (byte) (slot.intValue() >> 8);
                data[1] = (byte) slot.intValue();
            }
            return data;
        }
        data = readBytes(name + ".mid");
        if (data != null)
            return data;
        data = readBytes(name + ".txt");
        if (data != null) {
            Vector lines = splitLines(data);
            String[][] rows = new String[lines.size()][];
            for (int i = 0; i < rows.length; i++)
                rows[i] = splitFields((String) lines.elementAt(i), '|');
            return rows;
        }
        return null;
    }

    /**
     * Registers the frames of a bank; the image is what load returns for it.
     */
    private static Object readBank(int id, byte[] table, byte[] png) {
        if (png == null)
            return null;
        Image image = Image.createImage(png, 0, png.length);
        Vector lines = splitLines(table);
        int[] ids = new int[lines.size()];
        int count = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = ((String) lines.elementAt(i)).trim();
            if (line.length() == 0)
                continue;
            String[] fields = splitFields(line, ' ');
            int[] values = new int[7];
            for (int v = 0; v < 7; v++)
                values[v] = Integer.parseInt(fields[v]);
            int frame = values[0];
            frameRects[frame] = new int[] {values[1], values[2], values[3], values[4], values[5], values[6]};
            frameImages[frame] = image;
            ids[count++] = frame;
        }
        int[] registered = new int[count];
        System.arraycopy(ids, 0, registered, 0, count);
        bankFrames.put(new Integer(id), registered);
        return image;
    }

    /**
     * The whole of a class-path resource, or null when there is none.
     */
    private static byte[] readBytes(String name) {
        InputStream in = Sprites.class.getResourceAsStream(name);
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * The UTF-8 text split at line ends ("\r\n" or "\n"); a last empty line is dropped.
     */
    private static Vector splitLines(byte[] data) {
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            text = new String(data);
        }
        Vector lines = new Vector();
        int pos = 0;
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end < 0)
                end = text.length();
            String line = text.substring(pos, end);
            if (line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            lines.addElement(line);
            pos = end + 1;
        }
        return lines;
    }

    /**
     * The fields of a line between separators ('|' in string tables, ' ' in frame tables).
     */
    private static String[] splitFields(String line, char separator) {
        Vector fields = new Vector();
        int pos = 0;
        int end;
        while ((end = line.indexOf(separator, pos)) >= 0) {
            fields.addElement(line.substring(pos, end));
            pos = end + 1;
        }
        fields.addElement(line.substring(pos));
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }
}
