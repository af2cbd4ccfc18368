/*
 * Holds only the name that ItemOption.getOptionString returns.
 */
package base.game5;

/** Mẫu một dòng chỉ số của vật phẩm. */
class ItemOptionTemplate {
    String name;
}
