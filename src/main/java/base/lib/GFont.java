/*
 * Wrapper giving mFont users its libGDX BitmapFont, and cap height through capHeight.
 */
package base.lib;

import com.badlogic.gdx.graphics.g2d.BitmapFont;

/** Font libGDX của một mFont. */
public class GFont {
    public final BitmapFont font;

    GFont(BitmapFont font) {
        this.font = font;
    }

    public float capHeight() {
        return font.getCapHeight();
    }
}
