/*
 * A map drop with its id, position, status byte and template.
 */
package base.game3;

/** Vật phẩm nằm trên bản đồ. */
class ItemMap {
    int itemMapID;
    int x, y;
    byte status;
    ItemTemplate template;
}
