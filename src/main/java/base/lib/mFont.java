/*
 * Builds fonts from the bundled DejaVu TTFs with FreeType. Glyphs are generated once per size and
 * weight into BASE, rendered at OVER times the size and scaled back down. Each mFont is a new
 * BitmapFont that shares that data and those regions but has its own colour. sized caches fonts in
 * SIZED by colour and size and always makes them regular weight, while init builds the regular and
 * bold presets once.
 */
package base.lib;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.utils.Align;

import java.util.HashMap;

/**
 * Font chữ: các font dựng sẵn tahoma_7* (một cỡ, thường/đậm, các màu) và sized(argb, cỡ) cho
 * màu và cỡ bất kỳ. Tất cả vẽ từ một TTF tự do trong resources; null cho tới khi init().
 */
public class mFont {
    public static mFont tahoma_7_white, tahoma_7_yellow, tahoma_7_green, tahoma_7_black, tahoma_7_blue, tahoma_7_red;
    public static mFont tahoma_7b_white, tahoma_7b_yellow, tahoma_7b_green, tahoma_7b_black, tahoma_7b_blue, tahoma_7b_red3;

    private static final float PRESET = 10f;
    /** Dựng chữ ở cỡ gấp OVER lần rồi thu lại cho nét mịn khi phóng to màn hình. */
    private static final int OVER = 2;
    /**
     * Default characters plus the Vietnamese letters, so text using them has glyphs.
     */
    private static final String CHARS = FreeTypeFontGenerator.DEFAULT_CHARS
            + "ÀÁÂÃÈÉÊÌÍÒÓÔÕÙÚÝàáâãèéêìíòóôõùúýĂăĐđĨĩŨũƠơƯưẠạẢảẤấẦầẨẩẪẫẬậẮắẰằẲẳẴẵẶặẸẹẺẻẼẽẾếỀềỂểỄễỆệỈỉỊịỌọỎỏỐốỒồỔổỖỗỘộỚớỜờỞởỠỡỢợỤụỦủỨứỪừỬửỮữỰựỲỳỴỵỶỷỸỹ…";
    private static final HashMap<String, BitmapFont> BASE = new HashMap<String, BitmapFont>();
    private static final HashMap<String, mFont> SIZED = new HashMap<String, mFont>();
    private static final GlyphLayout LAYOUT = new GlyphLayout();

    public final GFont f;

    private mFont(BitmapFont font) {
        f = new GFont(font);
    }

    /** Nạp các font dựng sẵn (luồng vẽ). */
    public static void init() {
        // Later calls do nothing once the first preset exists.
        if (tahoma_7_white != null) return;
        tahoma_7_white = make(0xFFFFFF, PRESET, false);
        tahoma_7_yellow = make(0xFFE45C, PRESET, false);
        tahoma_7_green = make(0x6CE06C, PRESET, false);
        tahoma_7_black = make(0x000000, PRESET, false);
        tahoma_7_blue = make(0x4FA3FF, PRESET, false);
        tahoma_7_red = make(0xFF4A4A, PRESET, false);
        tahoma_7b_white = make(0xFFFFFF, PRESET, true);
        tahoma_7b_yellow = make(0xFFE45C, PRESET, true);
        tahoma_7b_green = make(0x6CE06C, PRESET, true);
        tahoma_7b_black = make(0x000000, PRESET, true);
        tahoma_7b_blue = make(0x4FA3FF, PRESET, true);
        tahoma_7b_red3 = make(0xE03030, PRESET, true);
    }

    /** Font màu argb (đỉnh byte 0 = đục), cỡ size; cùng tham số trả cùng đối tượng. */
    public static mFont sized(int argb, float size) {
        // The cache key is the colour and size as text; e.g. 0xFFFFFF at size 10 gives
        // "16777215/10.0", while 0xFFFFFFFF gives "-1/10.0", a different entry.
        String k = argb + "/" + size;
        mFont m = SIZED.get(k);
        if (m == null) SIZED.put(k, m = make(argb, size, false));
        return m;
    }

    private static mFont make(int argb, float size, boolean bold) {
        // Base glyphs are shared by size and weight across all colours; e.g. the key for bold size
        // 10 is "10.0b".
        String k = size + (bold ? "b" : "");
        BitmapFont base = BASE.get(k);
        if (base == null) {
            FreeTypeFontGenerator gen = new FreeTypeFontGenerator(
                    Gdx.files.classpath(bold ? "DejaVuSans-Bold.ttf" : "DejaVuSans.ttf"));
            FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
            // Size 10 renders at 20 px, and setScale(0.5) brings the metrics back to 10.
            p.size = Math.round(size * OVER);
            // Flipped glyphs suit y-down drawing, where y grows toward the bottom of the screen.
            p.flip = true;
            p.characters = CHARS;
            p.minFilter = Texture.TextureFilter.Linear;
            p.magFilter = Texture.TextureFilter.Linear;
            base = gen.generateFont(p);
            base.getData().setScale(1f / OVER);
            base.setUseIntegerPositions(false);
            // The generator is released once the font exists; only the cached base font is kept.
            gen.dispose();
            BASE.put(k, base);
        }
        // The data and regions are shared with the base font and every other colour. Only the
        // colour is per instance, so changing the data's scale would affect all of them.
        BitmapFont font = new BitmapFont(base.getData(), base.getRegions(), false);
        // Alpha 0 counts as opaque, so plain 0xRRGGBB values work; e.g. 0x80FF0000 gives red at
        // alpha 128/255, about 0.5.
        int a = argb >>> 24;
        font.setColor(new Color(((argb >> 16) & 0xff) / 255f, ((argb >> 8) & 0xff) / 255f, (argb & 0xff) / 255f,
                a == 0 ? 1f : a / 255f));
        return new mFont(font);
    }

    /** Vẽ s với y là đỉnh dòng chữ; align 0 trái, 1 phải, 2 giữa. */
    public void drawString(mGraphics g, String s, int x, int y, int align) {
        int al = align == 1 ? Align.right : align == 2 ? Align.center : Align.left;
        // Text is drawn 2 px below the given y.
        g.graphics.drawString(s, x, y + 2, f.font, al, false);
    }

    /** Bề rộng của s (điểm logic). */
    public int getWidth(String s) {
        // LAYOUT is a single shared object, hence the lock; the width is rounded to the nearest
        // whole unit.
        synchronized (LAYOUT) {
            LAYOUT.setText(f.font, s);
            return Math.round(LAYOUT.width);
        }
    }
}
