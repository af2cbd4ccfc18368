package base.game2;

// Offsets are signed bytes; id is a SmallImage index.
public final class PartImage {

    /**
     * A signed byte, so each offset spans -128 to 127 pixels.
     */
    public short id;
    public byte dx;
    public byte dy;
}
