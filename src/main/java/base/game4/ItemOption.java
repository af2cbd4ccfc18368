/*
 * An option line whose display text is just its template's name.
 */
package base.game4;

/** Một dòng chỉ số của vật phẩm. */
class ItemOption {
    ItemOptionTemplate optionTemplate;

    String getOptionString() {
        return optionTemplate.name;
    }
}
