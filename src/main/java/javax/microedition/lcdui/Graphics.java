/*
 * Maps J2ME-style drawing calls onto a libGDX SpriteBatch that is already between begin and end,
 * in logical points with a y-down camera. Its shared state is the translation, the current tint,
 * and the logical screen and window size that reset sets each frame. setClip and setCircleClip
 * turn clips into GL scissor and stencil tests. Because the batch queues sprites, every clip
 * change flushes first, so what was already drawn keeps the old clip.
 */
package javax.microedition.lcdui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

/**
 * Graphics kiểu J2ME trên SpriteBatch của libGDX: toạ độ logic, y hướng xuống, gốc dời bằng
 * translate, clip thay thế (không giao). Màu có thể kèm alpha (setColor(rgb, alpha)).
 */
public class Graphics {
    /**
     * Anchor bits as J2ME defines them. drawRegion reads only HCENTER, RIGHT, VCENTER and BOTTOM,
     * so left and top are the default.
     */
    public static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8, TOP = 16, BOTTOM = 32;
    public static final int TRANS_MIRROR = 2;

    public final SpriteBatch batch;
    /**
     * A 1 x 1 white texture shared by all instances, made on the first fillRect and tinted to draw
     * solid rectangles.
     */
    private static Texture white;
    private ShapeRenderer shapes;
    private int tx, ty;
    private float r = 1, g = 1, b = 1, a = 1;
    /** Số điểm ảnh thật của một điểm logic, màn hình logic và chiều cao cửa sổ (cho glScissor). */
    public int zoom = 1, screenW, screenH, winH;

    public Graphics(SpriteBatch batch) {
        this.batch = batch;
    }

    /** Đầu mỗi frame: gốc về 0, bỏ clip. */
    public void reset(int zoom, int w, int h, int winH) {
        this.zoom = zoom;
        this.winH = winH;
        screenW = w;
        screenH = h;
        tx = ty = 0;
        setClip(0, 0, w, h);
    }

    public void setColor(int rgb) {
        setColor(rgb, 1f);
    }

    public void setColor(int rgb, float alpha) {
        // The top byte of rgb is ignored: 0xFF8000 gives r 1, g 128/255 and b 0, with the alpha
        // passed in.
        r = ((rgb >> 16) & 0xff) / 255f;
        g = ((rgb >> 8) & 0xff) / 255f;
        b = (rgb & 0xff) / 255f;
        a = alpha;
    }

    public void translate(int x, int y) {
        tx += x;
        ty += y;
    }

    public int getTranslateX() {
        return tx;
    }

    public int getTranslateY() {
        return ty;
    }

    public void setClip(int x, int y, int w, int h) {
        batch.flush();
        // The new clip replaces the previous one and is clamped to the logical screen after
        // translation.
        int x0 = Math.max(0, x + tx), y0 = Math.max(0, y + ty);
        int x1 = Math.min(screenW, x + tx + w), y1 = Math.min(screenH, y + ty + h);
        Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
        // glScissor counts pixels up from the window's bottom edge, hence winH minus the clip's
        // lower edge. For example, zoom 2, winH 640 and y 10..110 give y 420 and height 200, while
        // an inverted range gives height 0. HdpiUtils scales for HiDPI back buffers.
        HdpiUtils.glScissor(x0 * zoom, winH - Math.max(y0, y1) * zoom,
                Math.max(0, x1 - x0) * zoom, Math.max(0, y1 - y0) * zoom);
    }

    public void fillRect(int x, int y, int w, int h) {
        // Empty sizes draw nothing; drawRect relies on this for its side strips when h is 0 or 1.
        if (w <= 0 || h <= 0) return;
        if (white == null) {
            Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            p.setColor(1, 1, 1, 1);
            p.fill();
            white = new Texture(p);
        }
        batch.setColor(r, g, b, a);
        batch.draw(white, x + tx, y + ty, w, h);
        // Tint is reset so later sprites are not coloured.
        batch.setColor(1, 1, 1, 1);
    }

    /** Viền phủ w+1 x h+1 như J2ME. */
    public void drawRect(int x, int y, int w, int h) {
        // Example with w 3 and h 2: rows at y and y+2, each 4 wide, plus one-point sides at y+1,
        // so the outline covers 4 x 3.
        fillRect(x, y, w + 1, 1);
        fillRect(x, y + h, w + 1, 1);
        fillRect(x, y + 1, 1, h - 1);
        fillRect(x + w, y + 1, 1, h - 1);
    }

    /** align theo com.badlogic.gdx.utils.Align, so với x; y là đỉnh chữ. */
    public void drawString(String s, float x, float y, BitmapFont font, int align, boolean wrap) {
        // A target width of 0 makes align relative to x alone.
        font.draw(batch, s, x + tx, y + ty, 0, align, wrap);
    }

    /**
     * Vẽ vùng (sx,sy,sw,sh) của ảnh thành w x h tại (x,y) theo anchor J2ME; transform 0 hoặc
     * TRANS_MIRROR (lật ngang). Vùng rỗng thì bỏ qua.
     */
    public void drawRegion(Image img, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor, int w, int h) {
        if (img == null || sw <= 0 || sh <= 0 || w <= 0 || h <= 0) return;
        img.createTexture();
        if (img.texture == null) return;
        // The anchor shifts the destination box: with w 20, HCENTER moves x left by 10 and RIGHT
        // by 20.
        if ((anchor & HCENTER) != 0) x -= w / 2;
        else if ((anchor & RIGHT) != 0) x -= w;
        if ((anchor & VCENTER) != 0) y -= h / 2;
        else if ((anchor & BOTTOM) != 0) y -= h;
        batch.setColor(1, 1, 1, 1);
        // flipY true counters the y-down camera so the image stands upright. TRANS_MIRROR also
        // flips it horizontally, and any other transform value draws unflipped.
        batch.draw(img.texture, x + tx, y + ty, w, h, sx, sy, sw, sh, transform == TRANS_MIRROR, true);
    }

    /** Chỉ vẽ tiếp trong hình tròn tâm (cx,cy) bán kính rad (stencil). */
    public void setCircleClip(int cx, int cy, float rad) {
        // The batch is ended because ShapeRenderer draws on its own, and it is begun again at the
        // end, so callers stay inside begin/end.
        batch.end();
        if (shapes == null) shapes = new ShapeRenderer();
        shapes.setProjectionMatrix(batch.getProjectionMatrix());
        Gdx.gl.glEnable(GL20.GL_STENCIL_TEST);
        // Colour writes are masked while the filled circle writes 1 into the freshly cleared
        // stencil. Afterwards only pixels with stencil 1 pass, until clearCircleClip.
        Gdx.gl.glClear(GL20.GL_STENCIL_BUFFER_BIT);
        Gdx.gl.glStencilFunc(GL20.GL_ALWAYS, 1, 0xff);
        Gdx.gl.glStencilOp(GL20.GL_REPLACE, GL20.GL_REPLACE, GL20.GL_REPLACE);
        Gdx.gl.glColorMask(false, false, false, false);
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        // Drawn with 32 segments at the translated centre.
        shapes.circle(cx + tx, cy + ty, rad, 32);
        shapes.end();
        Gdx.gl.glColorMask(true, true, true, true);
        Gdx.gl.glStencilFunc(GL20.GL_EQUAL, 1, 0xff);
        Gdx.gl.glStencilOp(GL20.GL_KEEP, GL20.GL_KEEP, GL20.GL_KEEP);
        batch.begin();
    }

    public void clearCircleClip() {
        // Flushed first so sprites queued inside the circle are still clipped before the test is
        // disabled.
        batch.flush();
        Gdx.gl.glDisable(GL20.GL_STENCIL_TEST);
    }
}
