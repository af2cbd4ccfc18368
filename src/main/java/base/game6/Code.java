/*
 * Holds the item template chosen for auto-selling. isForSale tests whether a bag slot holds an
 * item of that template.
 */
package base.game6;

/** Bán tự động: loại vật phẩm đã chọn để nameDH bán. */
class Code {
    /**
     * -1 until a type is picked in GameScr.perform.
     */
    static int saleTemplateId = -1;

    /** true nếu vật phẩm trong túi thuộc loại đã chọn; ô trống thì false. */
    static boolean isForSale(Item item) {
        return item != null && item.template != null && item.template.id == saleTemplateId;
    }
}
