/*
 * Draws the menu screens from PNG assets under /ls/, which are loaded once and cached. The assets
 * are composed into three- and nine-slice panels, centred text, buttons, a choice popup, drifting
 * sparks and an animated character preview. Pointer helpers read GameCanvas's pointer flags, and
 * tap consumes a release so that one click reaches only the first widget that checks it. choice
 * and choiceTap share choiceW and choiceY, so drawn rows and hit rectangles line up when both get
 * the same row count.
 */
package base.game2;

import base.lib.mFont;
import base.lib.mGraphics;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class Ui26 {
	public static final int NAVY = 0x1E2438;
	public static final int CREAM = 0xF6ECD0;
	public static final int GOLD = 0xF2D48A;
	public static final int MUTED = 0x5C6478;
	public static final int SKY = 0xBED2EB;
	public static final int HINT = 0x96AAC8;
	private static final int SHADOW = 0x78000000;

	private static final Hashtable imgs = new Hashtable();
	/**
	 * A sentinel cached for names whose load returned null, so a missing asset is not reloaded on
	 * every frame and img keeps returning null.
	 */
	private static final Object NONE = new Object();

	public static Image img(String name) {
		Object o = imgs.get(name);
		if (o == null) {
			Image im = GameCanvas.loadImage("/ls/" + name + ".png");
			imgs.put(name, im == null ? NONE : im);
			return im;
		}
		return o == NONE ? null : (Image) o;
	}

	public static void draw(mGraphics g, String name, int x, int y) {
		Image im = img(name);
		if (im != null) {
			g.drawImage(im, x, y, 0);
		}
	}

	public static void drawC(mGraphics g, String name, int cx, int cy) {
		Image im = img(name);
		if (im != null) {
			g.drawImage(im, cx - im.getWidth() / 2,
					cy - im.getHeight() / 2, 0);
		}
	}

	public static void draw(mGraphics g, String name, int x, int y, int w, int h) {
		Image im = img(name);
		// A scaled draw with zero or negative width or height is skipped.
		if (im != null && w > 0 && h > 0) {
			g.drawImage(im, x, y, w, h);
		}
	}

	public static void three(mGraphics g, String name, int x, int y, int w, int h, int cap) {
		Image im = img(name);
		if (im == null) {
			return;
		}
		int iw = im.getWidth();
		int ih = im.getHeight();
		// dc caps each end at half the target width so both ends fit; for example, cap 18 and w 30
		// give dc 15, squeezing each 18-pixel source cap into 15 pixels with no middle drawn.
		int dc = Math.min(cap, w / 2);
		g.drawRegionScaled(im, 0, 0, cap, ih, 0, x, y, 0, dc, h);
		if (w > 2 * dc) {
			g.drawRegionScaled(im, cap, 0, iw - 2 * cap, ih, 0, x + dc,
					y, 0, w - 2 * dc, h);
		}
		g.drawRegionScaled(im, iw - cap, 0, cap, ih, 0, x + w - dc, y, 0,
				dc, h);
	}

	public static void nine(mGraphics g, String name, int x, int y, int w, int h,
							int c) {
		Image im = img(name);
		if (im == null) {
			return;
		}
		int iw = im.getWidth();
		int ih = im.getHeight();
		// Corners are drawn at c pixels on both source and target; only the edges and centre
		// stretch, and any piece with non-positive target size is skipped by the check inside the
		// loop.
		int[] sx = {0, c, iw - c};
		int[] sw = {c, iw - 2 * c, c};
		int[] dx = {x, x + c, x + w - c};
		int[] dw = {c, w - 2 * c, c};
		int[] sy = {0, c, ih - c};
		int[] sh = {c, ih - 2 * c, c};
		int[] dy = {y, y + c, y + h - c};
		int[] dh = {c, h - 2 * c, c};
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				if (dw[i] > 0 && dh[j] > 0) {
					g.drawRegionScaled(im, sx[i], sy[j], sw[i], sh[j], 0,
							dx[i], dy[j], 0, dw[i], dh[j]);
				}
			}
		}
	}

	public static int textW(String s, float size) {
		return s == null ? 0 : mFont.sized(0xFFFFFF, size).getWidth(s);
	}

	/** Untruncated text, centres Y on cy. */
	public static void text(mGraphics g, String s, int x, int cy, int color,
							float size, int align, boolean shadow) {
		if (s == null || s.length() == 0) {
			return;
		}
		if (shadow) {
			// The shadow is drawn first, half a pixel down and right in translucent black, so the
			// coloured pass covers all of it but the offset edge.
			put(g, s, x + 0.5f, cy + 0.5f, mFont.sized(SHADOW, size), align);
		}
		put(g, s, x, cy, mFont.sized(color, size), align);
	}

	private static void put(mGraphics g, String s, float x, float cy,
							mFont f, int align) {
		// Maps align 1 to anchor 16, 2 to anchor 1, and anything else to anchor 8; callers here
		// pass 2 with x at the centre of the label.
		int al = align == 1 ? 16 : align == 2 ? 1
				: 8;
		// pass top = cy - capHeight/2 so the cap height sits centred on cy
		g.graphics.drawString(s, x, cy - f.f.capHeight() / 2f, f.f.font, al,
				false);
	}

	/** first size in sizes whose text fits maxW, else the last one */
	public static float fit(String s, int maxW, float[] sizes) {
		// The sizes array should run largest first so the first fit is the biggest; if none fits,
		// the smallest is returned even though it overflows.
		for (int i = 0; i < sizes.length; i++) {
			if (textW(s, sizes[i]) <= maxW) {
				return sizes[i];
			}
		}
		return sizes[sizes.length - 1];
	}

	// ---- pointer ------------------------------------------------------

	private static int overlayTick = -100;

	/** false while a dialog, menu or loading screen is up and for one tick
	 *  after it goes away */
	public static boolean inputOk() {
		if (GameCanvas.currentDialog != null
				|| (GameCanvas.menu != null && GameCanvas.menu.showMenu)
				|| GameCanvas.isLoading) {
			overlayTick = GameCanvas.gameTick;
			return false;
		}
		// d counts ticks since an overlay was last seen, and d of 0 or 1 blocks the release that
		// closed it; overlayTick starts at -100 so input works at startup, and a negative d also
		// passes.
		int d = GameCanvas.gameTick - overlayTick;
		return d > 1 || d < 0;
	}

	public static boolean hover(int x, int y, int w, int h) {
		return GameCanvas.isPointerDown
				&& GameCanvas.isPointerIn(x, y, w, h);
	}

	/** consume a complete click inside the rect */
	public static boolean tap(int x, int y, int w, int h) {
		if (GameCanvas.isPointerJustRelease
				&& GameCanvas.isPointerClick
				&& GameCanvas.isPointerIn(x, y, w, h)) {
			// Clearing the release flag consumes the click, so later tap checks in the same frame
			// fail; the order of tap calls decides which of several overlapping rectangles wins.
			GameCanvas.isPointerJustRelease = false;
			return true;
		}
		return false;
	}

	// ---- widgets ------------------------------------------------------

	public static void cta(mGraphics g, String label, int x, int y, int w,
						   int h, boolean lit) {
		boolean pr = hover(x, y, w, h);
		int dy = pr ? 1 : 0;
		// When pressed, the button uses the focused art and shifts down 1 pixel, and the label
		// moves with it.
		three(g, pr || lit ? "cta_f" : "cta", x, y + dy, w, h, 18);
		text(g, label, x + w / 2, y + h / 2 + dy, NAVY,
				h >= 36 ? 15 : 14, 2, false);
	}

	public static void pill(mGraphics g, String label, String icon, int x,
							int y, int w, int h, boolean lit, int color) {
		boolean pr = hover(x, y, w, h);
		three(g, pr || lit ? "pill_f" : "pill", x, y, w, h, h / 2);
		int cx = x + w / 2;
		if (icon != null) {
			draw(g, icon, x + 9, y + (h - 13) / 2);
			// With an icon, the label centre moves 6 pixels right to balance the icon on the left.
			cx += 6;
		}
		text(g, label, cx, y + h / 2, color, 9.5f, 2, true);
	}

	public static void roundBtn(mGraphics g, String icon, String label, int x, int y) {
		boolean pr = hover(x, y, 28, 28);
		draw(g, "rb_" + icon + (pr ? "_f" : ""), x, y + (pr ? 1 : 0));
		if (label != null) {
			text(g, label, x + 14, y + 36, CREAM, 8, 2, true);
		}
	}

	public static void back(mGraphics g) {
		// The back button is a 34x34 square 8 pixels from the left and 42 pixels above the bottom;
		// tapBack must test the same rectangle.
		int y = GameCanvas.h - 42;
		boolean pr = hover(8, y, 34, 34);
		draw(g, pr ? "back_f" : "back", 8, y + (pr ? 1 : 0));
	}

	public static boolean tapBack() {
		return tap(8, GameCanvas.h - 42, 34, 34);
	}

	/**
	 * Tappable choice popup. Pair with choiceTap().
	 */
	private static int choiceW() {
		return Math.min(240, GameCanvas.w - 24);
	}

	private static int choiceY(int n) {
		// The panel is 60 pixels plus 34 per row; for example, h 320 with 3 rows gives a height of
		// 162 and a top of 79.
		return (GameCanvas.h - (60 + n * 34)) / 2;
	}

	public static void choice(mGraphics g, String title, String[] rows,
							  int sel) {
		int cw = choiceW();
		int x = GameCanvas.w / 2 - cw / 2;
		int y = choiceY(rows.length);
		nine(g, "glass", x, y, cw, 60 + rows.length * 34, 14);
		text(g, title, GameCanvas.w / 2, y + 16, CREAM, 13, 2, true);
		drawC(g, "orn", GameCanvas.w / 2, y + 31);
		for (int i = 0; i < rows.length; i++) {
			int ry = y + 44 + i * 34;
			boolean on = i == sel || hover(x + 20, ry, cw - 40, 26);
			three(g, on ? "pill_f" : "pill", x + 20, ry, cw - 40, 26, 13);
			text(g, rows[i], GameCanvas.w / 2, ry + 13,
					on ? GOLD : CREAM, 10, 2, true);
		}
	}

	/** index of tapped row this frame, else -1 */
	public static int choiceTap(int n) {
		int cw = choiceW();
		int x = GameCanvas.w / 2 - cw / 2;
		int y = choiceY(n);
		for (int i = 0; i < n; i++) {
			// Each hit rectangle matches a row drawn by choice: inset 20, 26 pixels high, every 34
			// pixels from y + 44.
			if (tap(x + 20, y + 44 + i * 34, cw - 40, 26)) {
				return i;
			}
		}
		return -1;
	}

	// ---- ambience -----------------------------------------------------

	/** drifting sparks */
	public static void sparks(mGraphics g) {
		int w = GameCanvas.w;
		int h = GameCanvas.h;
		for (int i = 0; i < 14; i++) {
			// Each of the 14 sparks has its own period of 260 to 559 ticks and phase offset; y
			// runs from h + 6 at t = 0 up to -6 as t nears the period, while x wobbles by up to 6
			// pixels.
			int period = 260 + i * 23;
			int t = (GameCanvas.gameTick + i * 61) % period;
			int y = h + 6 - t * (h + 12) / period;
			int x = (i * 97 + 31) % w
					+ (int) (6 * Math.sin((GameCanvas.gameTick + i * 40)
							/ 23.0));
			int sz = 4 + i % 3 * 2;
			draw(g, "spark", x - sz / 2, y - sz / 2, sz, sz);
		}
	}

	// ---- animated hero ------------------------------------------------

	public static Part part(int id) {
		return GameScr.parts != null && id >= 0 && id < GameScr.parts.length
				? GameScr.parts[id] : null;
	}

	/**
	 * The Char composite (weapon -> legs -> body -> head) on a 2-frame
	 * idle loop, placed by CharInfo's frame offsets and scaled by s.
	 */
	public static void hero(mGraphics g, Part head, Part leg, Part body,
							Part wp, int cx, int feet, int s) {
		// The frame is 0 for ticks 0 to 7 of each 16 and 1 for ticks 8 to 15.
		int f = GameCanvas.gameTick % 16 < 8 ? 0 : 1;
		partAt(g, wp, 3, f, cx, feet, s);
		partAt(g, leg, 1, f, cx, feet, s);
		partAt(g, body, 2, f, cx, feet, s);
		partAt(g, head, 0, f, cx, feet, s);
	}

	private static void partAt(mGraphics g, Part p, int k, int f, int cx,
							   int feet, int s) {
		if (p == null || p.pi == null) {
			return;
		}
		// Each entry holds a part image index in ci[0] and x and y offsets in ci[1] and ci[2]; a
		// missing part or an index out of range skips only that layer.
		int[] ci = Char.CharInfo[f][k];
		if (ci[0] >= p.pi.length || p.pi[ci[0]] == null) {
			return;
		}
		PartImage pi = p.pi[ci[0]];
		int[] sz = SmallImage.sizeOf(pi.id);
		if (sz == null) {
			return;
		}
		// Offsets scale by s, and subtracting ci[2] means a larger ci[2] raises the part above
		// feet.
		SmallImage.drawScaled(g, pi.id, cx + (ci[1] + pi.dx) * s,
				feet + (pi.dy - ci[2]) * s, 0, 0, sz[0] * s, sz[1] * s);
	}

	/** resets translation and clip to the whole canvas after a paint */
	public static void endPaint(mGraphics g) {
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, GameCanvas.w, GameCanvas.h + 1);
	}
}
