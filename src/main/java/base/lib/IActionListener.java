/*
 * Callback that receives a chosen command's action id and argument.
 */
package base.lib;

/** Nhận lệnh được chọn trong menu. */
public interface IActionListener {
    void perform(int idAction, Object p);
}
