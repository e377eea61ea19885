/*
 * Draws a vertically centered screen on a background color, with an optional icon and label, and
 * optionally a progress bar. Each advance call adds to the tick count, and once ticks exceed the
 * max and a target is set, the panel switches screens.
 */
import javax.microedition.lcdui.Graphics;

public final class IconProgressPanel extends Widget {

	private boolean dirty = true;

	private boolean showProgress;

	public int targetId = -1;

	/**
	 * Static, so all panels share one count, and setMaxProgress resets it for every panel.
	 */
	private static int ticks;

	private int maxProgress = -1;

	private int iconId = -1;

	private TextLabel label;

	private int backColor = 0x000000;

	private IconProgressPanel() {
	}

	public static IconProgressPanel createWithIcon(int id, int color) {
		IconProgressPanel w = new IconProgressPanel();
		w.iconId = id;
		w.backColor = color;
		return w;
	}

	public static IconProgressPanel createProgress(int icon) {
		IconProgressPanel w = new IconProgressPanel();
		w.iconId = icon;
		w.showProgress = true;
		return w;
	}

	public static IconProgressPanel createProgressWithIcon(int id, int color) {
		IconProgressPanel w = new IconProgressPanel();
		w.iconId = id;
		w.showProgress = true;
		w.backColor = color;
		return w;
	}

	public final void setMaxProgress(int max) {
		ticks = 0;
		maxProgress = max;
	}

	public final void markDirty() {
		dirty = true;
	}

	public final void advance(int delta) {
		ticks += delta;
		// Fires only when both targetId and maxProgress are set, and fires again on each later
		// call while ticks stays above the max.
		if ((targetId != -1) && (maxProgress != -1) && (ticks > maxProgress)) {
			AppManager.gotoScreen(targetId, this);
		}

		try {
			Thread.sleep(100L);
		}
		catch (InterruptedException e) {
		}

	}

	public final void draw(Graphics g) {
		g.setClip(0, 0, 176, 208);
		int yOfs = 0;
		if (iconId != -1) {

			yOfs += IconTable.getProperty(iconId, 1) + 3;
		}

		if (label != null) {
			yOfs += label.height + 3;
		}

		// Centers the stacked block in the 208-pixel height; e.g. a 40-pixel icon plus a 12-pixel
		// label gives (208-58)>>1 = 75.
		yOfs = (208 - yOfs) >> 1;

		// The icon and label are redrawn only while dirty, so markDirty must follow any change to
		// them.
		if (dirty) {
			g.setColor(backColor);
			g.fillRect(0, 0, 176, 208);
		}

		if (iconId != -1) {
			if (dirty)
				IconTable.draw(((176 - IconTable.getProperty(iconId, 0)) >> 1)
						+ IconTable.getProperty(iconId, 2), yOfs + IconTable.getProperty(
						iconId, 3), iconId, g);

			yOfs += IconTable.getProperty(iconId, 1) + 3;
		}

		if (label != null) {
			if (dirty)
				label.draw(g, 0, yOfs, 0xFFFFFF, 0);
			yOfs += label.height + 3;
		}

		if (showProgress) {

			if ((yOfs + 7) >= 208) {
				yOfs = 208 - 8;
			}

			g.setColor(0xA0A0A0);
			g.drawRect(59, yOfs, 58, 7);

			g.setColor(0x202020);
			g.fillRect(59, yOfs, 1, 1);
			g.fillRect(59 + 58, yOfs, 1, 1);
			g.fillRect(59, yOfs + 7, 1, 1);
			g.fillRect(59 + 58, yOfs + 7, 1, 1);

			g.setColor(backColor);
			g.fillRect(61, yOfs + 2, 56, 4);

			// The fill cycles with ticks modulo 4001; e.g. 2000 ticks gives 27 pixels, and 4000
			// ticks gives the full 56.
			int v = (58 * (ticks % 4001)) / 4000 - 2;
			if (v > 0) {
				g.setColor(0xB0B0B0);
				g.fillRect(61, yOfs + 2, v, 4);
			}
		}

		dirty = false;
	}
}
