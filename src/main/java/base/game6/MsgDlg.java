/*
 * Modal message dialog shown through GameCanvas.currentDialog: wrapped text plus one button per
 * non-null entry of cmds. paint lays the box out each frame and records the button row in bx and
 * by, and update hit-tests against those values. Null commands take no slot, so the buttons are
 * packed left to right in their array order. When isWait is set, a changing run of dots is
 * appended to the text.
 */
package base.game6;

import base.lib.mFont;
import base.lib.mGraphics;

import java.util.ArrayList;

/** Hộp thông báo: một đoạn chữ và tới ba nút; isWait thì không có nút, chỉ chờ. */
class MsgDlg extends Dialog {
    int timeShow;
    boolean isWait;
    String text = "";
    final Command[] cmds = new Command[3];
    private int bx, by, bw = 70, bh = 18;

    void setInfo(String text, Command left, Command center, Command right) {
        this.text = text;
        cmds[0] = left;
        cmds[1] = center;
        cmds[2] = right;
        // Setting new buttons always leaves wait mode.
        isWait = false;
    }

    private void choose(Command c) {
        // The dialog closes before the command runs, so a command that opens another dialog keeps
        // it open.
        if (GameCanvas.currentDialog == this) GameCanvas.currentDialog = null;
        c.performAction();
    }

    @Override
    void update() {
        if (timeShow > 0) timeShow--;
        if (!GameCanvas.isPointerJustRelease) return;
        // k counts only visible buttons; e.g. with cmds {a, null, c}, c takes the second slot at
        // bx + 78.
        for (int i = 0, k = 0; i < 3; i++) {
            if (cmds[i] == null) continue;
            if (GameCanvas.isPointerIn(bx + k * (bw + 8), by, bw, bh)) {
                GameCanvas.isPointerJustRelease = false;
                choose(cmds[i]);
                return;
            }
            k++;
        }
        // A release that misses every button is still consumed.
        GameCanvas.isPointerJustRelease = false;
    }

    @Override
    void keyPress(int code) {
        for (int i = 0; i < 3; i++) {
            // Either key runs the first non-null command, whatever its slot.
            if (cmds[i] != null && (code == -5 || code == -7)) {
                choose(cmds[i]);
                return;
            }
        }
    }

    /**
     * Greedy word wrap applied to each newline-separated paragraph. A single word wider than maxW
     * still gets a line to itself, and an empty paragraph yields an empty line.
     */
    static ArrayList<String> wrap(String s, int maxW) {
        ArrayList<String> out = new ArrayList<String>();
        for (String para : s.split("\n")) {
            String cur = "";
            for (String word : para.split(" ")) {
                String t = cur.length() == 0 ? word : cur + " " + word;
                if (cur.length() > 0 && mFont.tahoma_7_white.getWidth(t) > maxW) {
                    out.add(cur);
                    cur = word;
                } else cur = t;
            }
            out.add(cur);
        }
        return out;
    }

    @Override
    void paint(mGraphics g) {
        int n = 0;
        for (Command c : cmds) if (c != null) n++;
        int pw = Math.min(GameCanvas.w - 20, 240);
        // In wait mode the appended dots are a prefix of the pattern, 1, 4 or 7 characters long,
        // and the length changes every 10 ticks.
        ArrayList<String> lines = wrap(text + (isWait ? " " + ".  .. ...".substring(0, 1 + GameCanvas.gameTick / 10 % 3 * 3).trim() : ""), pw - 16);
        // Height is 8 px padding above and below, plus 12 px per line, plus a row of bh + 10 only
        // if some button exists; e.g. 3 lines with buttons gives 16 + 36 + 28 = 80.
        int ph = 16 + lines.size() * 12 + (n > 0 ? bh + 10 : 0);
        int x = (GameCanvas.w - pw) / 2, y = (GameCanvas.h - ph) / 2;
        MiniGame.dim(g, 0.35f);
        g.setColor(0x1b2436);
        g.fillRect(x, y, pw, ph);
        g.setColor(0xe6c36a);
        g.drawRect(x, y, pw - 1, ph - 1);
        for (int i = 0; i < lines.size(); i++) mFont.tahoma_7_white.drawString(g, lines.get(i), GameCanvas.w / 2, y + 8 + i * 12, 2);
        by = y + ph - bh - 8;
        // Centres n buttons of width bw with 8 px gaps; e.g. n = 2 gives a total of 148, so bx =
        // w/2 - 74.
        bx = GameCanvas.w / 2 - (n * bw + (n - 1) * 8) / 2;
        for (int i = 0, k = 0; i < 3; i++) {
            if (cmds[i] == null) continue;
            int cx = bx + k * (bw + 8);
            g.setColor(0x2e7d32);
            g.fillRect(cx, by, bw, bh);
            mFont.tahoma_7b_white.drawString(g, cmds[i].caption, cx + bw / 2, by + 3, 2);
            k++;
        }
    }
}
