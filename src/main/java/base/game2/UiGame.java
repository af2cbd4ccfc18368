package base.game2;

import base.lib.mGraphics;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Runtime chrome for the in-game windows, drawn from the images under /ig/.
 */
public final class UiGame {
	public static final int CREAM = 0xF6ECD0;
	public static final int GOLD = 0xF2D48A;
	public static final int NAVY = 0x1E2438;
	public static final int SKY = 0xBED2EB;
	public static final int CYAN = 0x8EE3F0;
	public static final int MUTED = 0x96AAC8;

	/**
	 * Separate cache from Ui26 because paths differ (/ig/ vs /ls/), so the same name can load a
	 * different image.
	 */
	private static final Hashtable imgs = new Hashtable();
	private static final Object NONE = new Object();

	public static Image img(String name) {
		Object o = imgs.get(name);
		if (o == null) {
			Image im = GameCanvas.loadImage("/ig/" + name + ".png");
			imgs.put(name, im == null ? NONE : im);
			return im;
		}
		return o == NONE ? null : (Image) o;
	}

	/**
	 * True only when /ig/frame.png loaded.
	 */
	public static boolean ready() {
		return img("frame") != null;
	}

	public static void draw(mGraphics g, String name, int x, int y) {
		Image im = img(name);
		if (im != null) {
			g.drawImage(im, x, y, 0);
		}
	}

	public static void draw(mGraphics g, String name, int x, int y, int w, int h) {
		Image im = img(name);
		if (im != null && w > 0 && h > 0) {
			g.drawImage(im, x, y, w, h);
		}
	}

	public static void three(mGraphics g, String name, int x, int y, int w, int h, int cap) {
		Image im = img(name);
		if (im == null || w <= 0 || h <= 0) {
			return;
		}
		int iw = im.getWidth();
		int ih = im.getHeight();
		int dc = Math.min(cap, w / 2);
		g.drawRegionScaled(im, 0, 0, cap, ih, 0, x, y, 0, dc, h);
		if (w > 2 * dc) {
			g.drawRegionScaled(im, cap, 0, iw - 2 * cap, ih, 0, x + dc, y, 0, w - 2 * dc, h);
		}
		g.drawRegionScaled(im, iw - cap, 0, cap, ih, 0, x + w - dc, y, 0, dc, h);
	}

	/**
	 * Unlike Ui26.nine, the drawn corners shrink to half of w or h, so small panels keep corners
	 * from overlapping. The source slices stay c wide. Example: w 20 and c 14 give corners of 10
	 * and no middle.
	 */
	public static void nine(mGraphics g, String name, int x, int y, int w, int h, int c) {
		Image im = img(name);
		if (im == null || w <= 0 || h <= 0) {
			return;
		}
		int iw = im.getWidth();
		int ih = im.getHeight();
		int cx = Math.min(c, w / 2);
		int cy = Math.min(c, h / 2);
		int[] sx = {0, c, iw - c};
		int[] sw = {c, iw - 2 * c, c};
		int[] dx = {x, x + cx, x + w - cx};
		int[] dw = {cx, w - 2 * cx, cx};
		int[] sy = {0, c, ih - c};
		int[] sh = {c, ih - 2 * c, c};
		int[] dy = {y, y + cy, y + h - cy};
		int[] dh = {cy, h - 2 * cy, cy};
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				if (dw[i] > 0 && dh[j] > 0) {
					g.drawRegionScaled(im, sx[i], sy[j], sw[i], sh[j], 0, dx[i], dy[j], 0, dw[i], dh[j]);
				}
			}
		}
	}

	// ---- whole-window recipes -----------------------------------------

	/**
	 * Window: drop shadow, then the fill scaled and centre-cropped to the
	 * panel (or a flat background colour), then the frame around it, and
	 * an optional crest on top.
	 */
	public static void window(mGraphics g, int x, int y, int w, int h, boolean crest) {
		// The shadow extends 7 px left and right, 5 px above and 9 px below.
		nine(g, "shadow", x - 7, y - 5, w + 14, h + 14, 10);
		Image fill = img("fill");
		if (fill != null) {
			int fw = fill.getWidth();
			int fh = fill.getHeight();
			int sw = fw;
			int sh = fh;
			// Compares aspect ratios by cross-multiplying, then crops the source axis that is too
			// long. Example: a 200x100 fill on a 100x100 panel gives sw 100, taken from x 50.
			// Math.max keeps the source region at least 1 px.
			if (w * fh < h * fw) {
				sw = Math.max(1, fh * w / h);
			} else {
				sh = Math.max(1, fw * h / w);
			}
			g.drawRegionScaled(fill, (fw - sw) / 2, (fh - sh) / 2, sw, sh, 0, x, y, 0, w, h);
		} else {
			g.setColor(Paint.COLORBACKGROUND);
			g.fillRect(x, y, w, h);
		}
		// The frame is drawn after the fill and 4 px outside it, so it covers the fill's edges.
		nine(g, "frame", x - 4, y - 4, w + 8, h + 8, 14);
		// The crest is drawn only on panels at least 110 px wide. It is offset 32 px left of
		// centre and 13 px above the top.
		if (crest && w >= 110) {
			draw(g, "crest", x + w / 2 - 32, y - 13);
		}
	}

	/**
	 * Stretch the fill over the whole canvas, centre-cropped so it keeps
	 * its aspect ratio.
	 */
	public static void backdrop(mGraphics g) {
		Image fill = img("fill");
		int w = GameCanvas.w;
		int h = GameCanvas.h;
		if (fill == null) {
			g.setColor(0x0C1426);
			g.fillRect(0, 0, w, h);
			return;
		}
		int fw = fill.getWidth();
		int fh = fill.getHeight();
		int sw = fw;
		int sh = fh;
		if (w * fh < h * fw) {
			sw = Math.max(1, fh * w / h);
		} else {
			sh = Math.max(1, fw * h / w);
		}
		g.drawRegionScaled(fill, (fw - sw) / 2, (fh - sh) / 2, sw, sh, 0, 0, 0, 0, w, h);
	}

	public static void hairline(mGraphics g, int x, int y, int w, int h) {
		g.setColor(0x070C18);
		g.drawRect(x - 1, y - 1, w + 1, h + 1);
		g.setColor(0xB89A5E);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** bordered card on a window */
	public static void card(mGraphics g, int x, int y, int w, int h) {
		nine(g, "card", x, y, w, h, 9);
	}

	/** inset rim */
	public static void well(mGraphics g, int x, int y, int w, int h) {
		// Without the image, falls back to g.fillRect over the same rect, as window() does after
		// setting a colour.
		if (img("well") == null) {
			g.setColor(Paint.COLORBACKGROUND);
			g.fillRect(x, y, w, h);
			return;
		}
		nine(g, "well", x, y, w, h, 6);
	}

	/** icon slot frame */
	public static void slot(mGraphics g, int x, int y, int w, int h) {
		Image im = img("cell");
		if (im == null) {
			g.fillRect(x, y, w, h);
			return;
		}
		g.drawImage(im, x, y, w, h);
	}

	/** pennant for section headers; returns its width */
	public static int ribbon(mGraphics g, String title, int cx, int y) {
		float size = 9.5f;
		int tw = Ui26.textW(title, size);
		// Text width plus 44 px, at least 80. Example: text 50 px wide gives a ribbon 94 px wide.
		int w = Math.max(80, tw + 44);
		three(g, "ribbon", cx - w / 2, y, w, 22, 16);
		Ui26.text(g, title, cx, y + 11, NAVY, size, 2, false);
		return w;
	}

	/** top tab, highlighted when on */
	public static void tab(mGraphics g, String label, int x, int y, int w, int h, boolean on) {
		three(g, on ? "tab_on" : "tab", x, y, w, h, Math.min(11, h / 2));
		// The label shrinks from 8.5 to 6.5 to fit w - 10. It gets a shadow only when the tab is
		// not on.
		float size = Ui26.fit(label, w - 10, new float[]{8.5f, 7.5f, 6.5f});
		Ui26.text(g, label, x + w / 2, y + h / 2, on ? NAVY : CREAM, size, 2, !on);
	}

	public static void pill(mGraphics g, String label, int x, int y, int w, int h, boolean focus) {
		three(g, focus ? "pill_f" : "pill", x, y, w, h, Math.min(11, h / 2));
		if (label != null && label.length() > 0) {
			float size = Ui26.fit(label, w - 14, new float[]{9f, 8f, 7f});
			Ui26.text(g, label, x + w / 2, y + h / 2, focus ? GOLD : CREAM, size, 2, true);
		}
	}

	public static void text(mGraphics g, String s, int x, int cy, int color,
							float size, int align) {
		Ui26.text(g, s, x, cy, color, size, align, true);
	}

	public static void bar(mGraphics g, String name, int x, int y, int w, int h,
						   long cur, long max) {
		// The track "_t" is drawn even when max <= 0 or the fill image is missing.
		draw(g, name + "_t", x, y, w, h);
		Image im = img(name);
		if (im == null || max <= 0) {
			return;
		}
		// Fill width is clamped to w. Zero or negative cur draws no fill. The source is cut by the
		// same fraction, so the art is not squashed. Example: w 100, cur 30 and max 120 give fw
		// 25. A 200 px wide image then gives sw 50.
		long fw = cur * w / max;
		if (fw > w) {
			fw = w;
		}
		if (fw > 0) {
			// src region clips the fill asset to the filled fraction
			int sw = (int) Math.max(1, im.getWidth() * fw / w);
			g.drawRegionScaled(im, 0, 0, sw, im.getHeight(), 0, x, y, 0, (int) fw, h);
		}
	}

	// ---- the character, face clipped into a profile circle -------------

	/**
	 * Draws the head part's current idle frame, scaled by s and clipped
	 * into a circle of radius r around ccx,ccy. Returns false if the head
	 * image isn't available.
	 */
	public static boolean face(mGraphics g, Part head, int ccx, int ccy, float r, int s) {
		if (head == null || head.pi == null || head.pi.length == 0) {
			return false;
		}
		// Uses the same 16-tick frame choice as Ui26.hero, so the face matches the body.
		int f = GameCanvas.gameTick % 16 < 8 ? 0 : 1;
		int[] ci = Char.CharInfo[f][0];
		if (ci[0] >= head.pi.length || head.pi[ci[0]] == null) {
			return false;
		}
		PartImage pi = head.pi[ci[0]];
		if (pi.id <= 4 || !SmallImage.isValid(pi.id)) {
			return false;
		}
		int[] sz = SmallImage.sizeOf(pi.id);
		if (sz == null) {
			return false;
		}
		// centre the head frame on the circle's centre
		int x = ccx - sz[0] * s / 2;
		// Draws 2 px below exact centre. Each setCircleClip here is cleared before returning.
		int y = ccy - sz[1] * s / 2 + 2;
		g.setCircleClip(ccx, ccy, r);
		SmallImage.drawScaled(g, pi.id, x, y, 0, 0, sz[0] * s, sz[1] * s);
		g.clearCircleClip();
		return true;
	}

	/**
	 * Fragments looked for in the class name; a match at index i picks
	 * the "cls" + (i + 1) emblem.
	 */
	private static final String[] CLASS_KEYS = {"kiếm", "tiêu", "kunai", "cung",
			"đao", "quạt", "côn", "độc", "nhẫn"};

	/** draw the player's class emblem centred on ccx,ccy */
	public static void classEmblem(mGraphics g, Char c, int ccx, int ccy, int size) {
		// The first key found wins, so the order of CLASS_KEYS matters. n 0 draws "emblem". Loads
		// through Ui26, so from /ls/.
		int n = 0;
		String p = c != null && c.nClass != null && c.nClass.name != null
				? c.nClass.name.toLowerCase() : null;
		if (p != null) {
			for (int i = 0; i < CLASS_KEYS.length; i++) {
				if (p.indexOf(CLASS_KEYS[i]) >= 0) {
					n = i + 1;
					break;
				}
			}
		}
		Ui26.draw(g, n > 0 ? "cls" + n : "emblem",
				ccx - size / 2, ccy - size / 2, size, size);
	}

	// ---- legacy SmallImage shims --------------------------------------

	/**
	 * Draw designed art in place of a few SmallImage ids at the requested
	 * anchor; returns false for other ids or if the art isn't loaded, so
	 * the caller falls back.
	 */
	public static boolean small(mGraphics g, int id, int x, int y, int anchor) {
		// Id 154 is drawn at cellSize - 2, centred on x,y, and ignores anchor. The other ids use
		// anchor.
		String name;
		switch (id) {
			case 154: {
				// cell image at the tile size, centred on x,y
				Image im = img("cell");
				if (im == null) {
					return false;
				}
				int cs = GameScr.cellSize() - 2;
				g.drawImage(im, x - cs / 2, y - cs / 2, cs, cs);
				return true;
			}
			case 941: name = "tail"; break;
			case 942: name = "sel";  break;
			case 989: name = "deco"; break;
			default: return false;
		}
		Image im = img(name);
		if (im == null) {
			return false;
		}
		g.drawImage(im, x, y, anchor);
		return true;
	}
}
