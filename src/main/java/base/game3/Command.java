/*
 * An immutable menu entry: performAction hands idAction and p back unchanged to the listener, so
 * one listener can serve many entries.
 */
package base.game3;

import base.lib.IActionListener;

/** Lệnh của menu/hộp thoại: chọn thì gọi listener.perform(action, param); listener null thì chỉ đóng. */
class Command {
    final String caption;
    final IActionListener actionListener;
    final int idAction;
    final Object p;

    Command(String caption, IActionListener actionListener, int idAction, Object p) {
        this.caption = caption;
        this.actionListener = actionListener;
        this.idAction = idAction;
        this.p = p;
    }

    void performAction() {
        if (actionListener != null) actionListener.perform(idAction, p);
    }
}
