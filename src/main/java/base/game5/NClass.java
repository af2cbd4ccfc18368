/*
 * A character class that holds only a name set at construction.
 */
package base.game5;

/** Lớp nhân vật. */
class NClass {
    String name;

    NClass(String name) {
        this.name = name;
    }
}
