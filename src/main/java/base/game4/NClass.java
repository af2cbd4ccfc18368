package base.game4;

/** Lớp nhân vật. */
class NClass {
    String name;

    NClass(String name) {
        this.name = name;
    }
}
