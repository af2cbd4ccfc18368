/*
 * Holds an item type's id, icon id, type byte and name.
 */
package base.game3;

/** Dữ liệu cố định của một loại vật phẩm. */
class ItemTemplate {
    short id;
    short iconID;
    byte type;
    String name;
}
