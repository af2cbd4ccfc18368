/*
 * Static lookup of item templates by id, shared by the whole process.
 */
package base.game6;

import java.util.Hashtable;

/** Các mẫu vật phẩm máy chủ gửi, tra theo id. */
class ItemTemplates {
    private static final Hashtable<Short, ItemTemplate> table = new Hashtable<Short, ItemTemplate>();

    static void add(ItemTemplate t) {
        // A later template with the same id replaces the earlier one, and get returns null for an
        // id never added.
        table.put(t.id, t);
    }

    static ItemTemplate get(short id) {
        return table.get(id);
    }
}
