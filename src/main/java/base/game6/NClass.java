/*
 * Character class, holding only its display name.
 */
package base.game6;

/** Lớp nhân vật. */
class NClass {
    String name;

    NClass(String name) {
        this.name = name;
    }
}
