/*
 * Keeps decoded pixels for J2ME-style code and turns them into a GPU texture later. Pixmap
 * decoding runs on any thread, but Texture creation must happen on the render thread. NSO drains a
 * queue of such images each frame, and Graphics.drawRegion also creates the texture on demand.
 * Width and height are fixed from the pixmap at construction.
 */
package javax.microedition.lcdui;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Ảnh kiểu J2ME: điểm ảnh giải mã ở bất kỳ luồng nào, texture tạo sau trên luồng vẽ. */
public class Image {
    public Texture texture;
    public Pixmap pixmap;
    private final int w, h;

    private Image(Pixmap p) {
        pixmap = p;
        w = p.getWidth();
        h = p.getHeight();
    }

    /** Ảnh trong classpath (ví dụ "/mg/cards.png"); null nếu không có. */
    public static Image createImage(String path) {
        // Returns null both for a missing resource and for any read or decode failure.
        InputStream in = Image.class.getResourceAsStream(path);
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            in.close();
            byte[] d = out.toByteArray();
            return new Image(new Pixmap(d, 0, d.length));
        } catch (Exception e) {
            return null;
        }
    }

    /** Ảnh trống một màu (0xAARRGGBB) cỡ w x h. */
    public static Image createImage(int w, int h, int argb) {
        Pixmap p = new Pixmap(w, h, Pixmap.Format.RGBA8888);
        // Pixmap expects RGBA8888, so ARGB is rotated left by one byte: 0x80FF0000
        // (half-transparent red) becomes 0xFF000080.
        p.setColor((argb << 8) | (argb >>> 24));
        p.fill();
        return new Image(p);
    }

    public int getWidth() {
        return w;
    }

    public int getHeight() {
        return h;
    }

    /** Chỉ gọi trên luồng vẽ. */
    public void createTexture() {
        // The texture is created at most once. Nearest filtering keeps pixels hard-edged when zoom
        // scales them up.
        if (texture == null && pixmap != null) {
            texture = new Texture(pixmap);
            texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        }
    }
}
