/*
 * Holds an item's template, quantity, upgrade level, UI slot index and option list.
 */
package base.game3;

import base.lib.MyVector;

/** Vật phẩm trong túi hoặc trên đệ tử. */
class Item {
    int indexUI;
    int upgrade;
    int quantity;
    ItemTemplate template;
    MyVector options;
}
