/*
 * Draws a vertically centered screen on a background color, with an optional icon and label, and
 * optionally a progress bar. Each tick call adds to the tick count, and once ticks exceed the
 * max and a target is set, the panel enqueues the target action.
 */
import javax.microedition.lcdui.Graphics;

public final class IconProgressPanel extends Screen {

	private boolean dirty = true;

	private boolean showProgress;

	public int targetId = -1;

	/**
	 * Static, so all panels share one count, and setMaxProgress resets it for every panel.
	 */
	private static int ticks;

	private int maxProgress = -1;

	private int iconId = -1;

	private ItemLayout label;

	private int backColor = 0x000000;

	private IconProgressPanel() {
	}

	public static IconProgressPanel createWithIcon(int id, int color) {
		IconProgressPanel panel = new IconProgressPanel();
		panel.iconId = id;
		panel.backColor = color;
		return panel;
	}

	public static IconProgressPanel createProgress(int icon) {
		IconProgressPanel panel = new IconProgressPanel();
		panel.iconId = icon;
		panel.showProgress = true;
		return panel;
	}

	public static IconProgressPanel createProgressWithIcon(int id, int color) {
		IconProgressPanel panel = new IconProgressPanel();
		panel.iconId = id;
		panel.showProgress = true;
		panel.backColor = color;
		return panel;
	}

	public final void setMaxProgress(int max) {
		ticks = 0;
		maxProgress = max;
	}

	public final void refresh() {
		dirty = true;
	}

	public final void tick(int delta) {
		ticks += delta;
		// Fires only when both targetId and maxProgress are set, and fires again on each later
		// call while ticks stays above the max.
		if ((targetId != -1) && (maxProgress != -1) && (ticks > maxProgress)) {
			GameLoop.enqueue(targetId, this);
		}

		try {
			Thread.sleep(100L);
		}
		catch (InterruptedException e) {
		}

	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		int yOfs = 0;
		if (iconId != -1) {

			yOfs += Sprites.spriteInfo(iconId, 1) + 3;
		}

		if (label != null) {
			yOfs += label.height + 3;
		}

		// Centers the stacked block in the screen height; e.g. a 40-pixel icon plus a 12-pixel
		// label gives (416-58)>>1 = 179.
		yOfs = (Screen.screenHeight - yOfs) >> 1;

		// The icon and label are redrawn only while dirty, so refresh must follow any change to
		// them.
		if (dirty) {
			g.setColor(backColor);
			g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
		}

		if (iconId != -1) {
			if (dirty)
				Sprites.drawSprite(((Screen.screenWidth - Sprites.spriteInfo(iconId, 0)) >> 1)
						+ Sprites.spriteInfo(iconId, 2), yOfs + Sprites.spriteInfo(
						iconId, 3), iconId, g);

			yOfs += Sprites.spriteInfo(iconId, 1) + 3;
		}

		if (label != null) {
			if (dirty)
				label.draw(g, 0, yOfs, 0xFFFFFF, 0);
			yOfs += label.height + 3;
		}

		if (showProgress) {
			int barX = (Screen.screenWidth - 58) >> 1;

			if ((yOfs + 7) >= Screen.screenHeight) {
				yOfs = Screen.screenHeight - 8;
			}

			g.setColor(0xA0A0A0);
			g.drawRect(barX, yOfs, 58, 7);

			g.setColor(0x202020);
			g.fillRect(barX, yOfs, 1, 1);
			g.fillRect(barX + 58, yOfs, 1, 1);
			g.fillRect(barX, yOfs + 7, 1, 1);
			g.fillRect(barX + 58, yOfs + 7, 1, 1);

			g.setColor(backColor);
			g.fillRect(barX + 2, yOfs + 2, 56, 4);

			// The fill cycles with ticks modulo 4001; e.g. 2000 ticks gives 27 pixels, and 4000
			// ticks gives the full 56.
			int fillWidth = (58 * (ticks % 4001)) / 4000 - 2;
			if (fillWidth > 0) {
				g.setColor(0xB0B0B0);
				g.fillRect(barX + 2, yOfs + 2, fillWidth, 4);
			}
		}

		dirty = false;
	}
}
