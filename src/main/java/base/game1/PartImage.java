package base.game1;

/**
 * Plain holder. dx and dy are bytes, so offsets range from -128 to 127.
 */
public final class PartImage {

    /**
     * - The id of the image that is included in the character type.
     */
    public short id;
    /**
     * - The horizontal offset of the image that is included in the character type.
     */
    public byte dx;
    /**
     * - The vertical offset of the image that is included in the character type.
     */
    public byte dy;
}
