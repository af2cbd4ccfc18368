/*
 * A single in-game chat line. open clears the field and shows it. While the field is visible,
 * GameCanvas routes keys here. Select (-5) sends the trimmed text through Service, but only if it
 * is non-empty. Exit (-7) just hides the field. All other keys go to the text field.
 */
package base.game1;

import base.lib.mGraphics;

/** Ô chat trong game: mở bằng phím chat, Enter gửi, Escape đóng. */
public class ChatTextField {
    private static final ChatTextField instance = new ChatTextField();
    public final TField tfChat = new TField();
    boolean isShow;

    public static ChatTextField gI() {
        return instance;
    }

    void open() {
        isShow = true;
        tfChat.text = "";
    }

    void keyPress(int code) {
        if (code == -5) {
            String s = tfChat.text.trim();
            // Blank or whitespace-only input is dropped, yet the field still closes.
            if (s.length() > 0) Service.gI().chat(s);
            isShow = false;
        } else if (code == -7) {
            isShow = false;
        } else tfChat.keyPress(code);
    }

    void paint(mGraphics g) {
        if (!isShow) return;
        Ui26.text(g, "Chat (Enter gửi, Esc đóng)", 10, GameCanvas.h - 36, Ui26.CREAM, 8, 0, true);
        tfChat.paint(g, 10, GameCanvas.h - 28, GameCanvas.w - 20, true);
    }
}
