/*
 * Loads the HUD images under /mg/hd/ by short name and caches them, including names that failed to
 * load. It draws them plainly, centered, scaled, or nine-patch stretched, and also draws shadowed
 * text and nine-patch buttons. Every drawing method quietly does nothing when its image is
 * missing.
 */
package base.game5;

import base.lib.mFont;
import base.lib.mGraphics;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Tiện ích vẽ HUD mini-game từ ảnh đã cắt sẵn đặt trong {@code /mg/hd/}.
 *
 * <p>Các ảnh được nạp theo đường dẫn đầy đủ và cache lại tại đây.</p>
 */
final class MgUI {

	private MgUI() {
	}

	/**
	 * Maps a name to its Image, or to "" for a name whose load returned null, so a missing file is
	 * not loaded again.
	 */
	private static final Hashtable cache = new Hashtable();

	/** Nạp (và cache) ảnh {@code mg/hd/<name>.png}. Trả null nếu thiếu. */
	static Image img(String name) {
		Object o = cache.get(name);
		if (o == null) {
			Image im = GameCanvas.loadImage("/mg/hd/" + name + ".png");
			cache.put(name, im == null ? "" : im);
			return im;
		}
		// A cached "" placeholder is returned as null, the same as a first failed load.
		return o instanceof Image ? (Image) o : null;
	}

	static int w(String name) {
		Image im = img(name);
		// A missing image measures 0 rather than failing.
		return im == null ? 0 : im.getWidth();
	}

	static int h(String name) {
		Image im = img(name);
		return im == null ? 0 : im.getHeight();
	}

	// ================================================================= vẽ ảnh

	/** Vẽ nguyên kích thước gốc, neo trên-trái. */
	static void draw(mGraphics g, String name, int x, int y) {
		Image im = img(name);
		if (im != null)
			g.drawImage(im, x, y, 0);
	}

	/** Vẽ lấy tâm ({@code cx},{@code cy}). */
	static void drawC(mGraphics g, String name, int cx, int cy) {
		Image im = img(name);
		if (im != null)
			g.drawImage(im, cx - im.getWidth() / 2, cy - im.getHeight() / 2, 0);
	}

	/** Vẽ co giãn vào ô {@code w}×{@code h}. */
	static void scaled(mGraphics g, String name, int x, int y, int w, int h) {
		Image im = img(name);
		// Zero or negative target sizes draw nothing.
		if (im != null && w > 0 && h > 0)
			g.drawImage(im, x, y, w, h);
	}

	static void scaledC(mGraphics g, String name, int cx, int cy, int w, int h) {
		// w / 2 truncates, so an odd width places the box one pixel left of true center.
		scaled(g, name, cx - w / 2, cy - h / 2, w, h);
	}

	/**
	 * Co giãn kiểu 9-patch: bốn góc giữ nguyên kích thước, cạnh/giữa co giãn.
	 *
	 * @param cap viền giữ nguyên, pixel ở kích thước đích
	 */
	static void nine(mGraphics g, String name, int x, int y, int w, int h, int cap) {
		Image im = img(name);
		if (im == null)
			return;
		int iw = im.getWidth(), ih = im.getHeight();
		// The destination border can never exceed half of the target, so opposite corners never
		// overlap.
		cap = Math.min(cap, Math.min(w / 2, h / 2));
		// viền trong ảnh nguồn
		int cs = Math.min(cap, Math.min(iw / 2, ih / 2));

		int sw = iw - 2 * cs, sh = ih - 2 * cs;
		int mw = w - 2 * cap, mh = h - 2 * cap;

		// góc
		part(g, im, 0, 0, cs, cs, x, y, cap, cap);
		part(g, im, iw - cs, 0, cs, cs, x + w - cap, y, cap, cap);
		part(g, im, 0, ih - cs, cs, cs, x, y + h - cap, cap, cap);
		part(g, im, iw - cs, ih - cs, cs, cs, x + w - cap, y + h - cap, cap, cap);
		// cạnh
		part(g, im, cs, 0, sw, cs, x + cap, y, mw, cap);
		part(g, im, cs, ih - cs, sw, cs, x + cap, y + h - cap, mw, cap);
		part(g, im, 0, cs, cs, sh, x, y + cap, cap, mh);
		part(g, im, iw - cs, cs, cs, sh, x + w - cap, y + cap, cap, mh);
		// giữa
		part(g, im, cs, cs, sw, sh, x + cap, y + cap, mw, mh);
	}

	private static void part(mGraphics g, Image im, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh) {
		// Drops any piece with an empty source or target, e.g. the middle strips when the target
		// is exactly 2*cap wide.
		if (dw <= 0 || dh <= 0 || sw <= 0 || sh <= 0)
			return;
		g.drawRegionScaled(im, sx, sy, sw, sh, 0, dx, dy, 0, dw, dh);
	}

	// ======================================================================== chữ

	/** Vẽ chữ kèm bóng đen lệch 1px. */
	static void text(mGraphics g, mFont f, String s, int x, int y, int align) {
		// Phông trắng/vàng/xanh thường dùng bóng tahoma_7_black, các phông khác dùng tahoma_7b_black.
		mFont sh = (f == mFont.tahoma_7_white || f == mFont.tahoma_7_yellow || f == mFont.tahoma_7_green)
				? mFont.tahoma_7_black : mFont.tahoma_7b_black;
		// The shadow is drawn first, one pixel down and right, so the real text covers it.
		sh.drawString(g, s, x + 1, y + 1, align);
		f.drawString(g, s, x, y, align);
	}

	/** Nút vẽ từ 9-patch; {@code on} bật bản vẽ sáng. */
	static void button(mGraphics g, String color, String label, int x, int y, int w, int h, boolean on) {
		// With on false the color argument is ignored and btn_gray is used, with the regular
		// rather than bold white font.
		nine(g, on ? color : "btn_gray", x, y, w, h, 9);
		text(g, on ? mFont.tahoma_7b_white : mFont.tahoma_7_white, label,
				x + w / 2, y + (h - 2) / 2 - 6, 2);
	}

	// ============================================================== tiện ích khác

	/** Viên bo: 9-patch với viền 7px. */
	static void pill(mGraphics g, String name, int x, int y, int w, int h) {
		nine(g, name, x, y, w, h, 7);
	}

	/**
	 * Measures s in font f.
	 */
	static int textW(mFont f, String s) {
		return f.getWidth(s);
	}
}
