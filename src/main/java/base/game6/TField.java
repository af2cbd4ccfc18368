/*
 * Single-line text box. keyPress edits text according to the key code, and paint draws the box
 * showing the end of the text that fits, with a blinking cursor while focused.
 */
package base.game6;

import base.lib.mFont;
import base.lib.mGraphics;

/** Ô nhập chữ. inputMode: 0/1 chữ thường, 2 chữ hoa, 3 chữ số; phím 11 đổi kiểu. */
public class TField {
    public int inputMode;
    String text = "";
    boolean isPassword;
    int maxLen = 40;

    /** Một phím: 11 đổi kiểu, -8 xoá, ký tự in được thì thêm. */
    public void keyPress(int key) {
        if (key == 11) {
            // The mode cycles: 0 or 1 goes to 2, 2 goes to 3, and 3 goes back to 0.
            inputMode = inputMode < 2 ? 2 : inputMode == 2 ? 3 : 0;
        } else if (key == -8) {
            if (text.length() > 0) text = text.substring(0, text.length() - 1);
        } else if (key >= 32 && text.length() < maxLen) {
            // Only codes from 32 up are typed, and only while text is shorter than maxLen; mode 3
            // drops non-digits.
            char c = (char) key;
            if (inputMode == 3 && !Character.isDigit(c)) return;
            text += inputMode == 2 ? Character.toUpperCase(c) : c;
        }
    }

    void paint(mGraphics g, int x, int y, int w, boolean focus) {
        g.setColor(0xf6ecd0);
        g.fillRect(x, y, w, 18);
        g.setColor(focus ? 0xe6a020 : 0x5c6478);
        g.drawRect(x, y, w - 1, 17);
        // A password shows one asterisk per character, capped at 40. Leading characters are then
        // dropped until the string fits 10 px inside the box, so the end stays visible.
        String s = isPassword ? "*****************************************".substring(0, Math.min(40, text.length())) : text;
        while (s.length() > 0 && mFont.tahoma_7_black.getWidth(s) > w - 10) s = s.substring(1);
        // The cursor shows for 8 ticks out of every 16.
        mFont.tahoma_7_black.drawString(g, s + (focus && GameCanvas.gameTick / 8 % 2 == 0 ? "|" : ""), x + 4, y + 3, 0);
    }
}
