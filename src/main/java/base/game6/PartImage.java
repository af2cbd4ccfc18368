/*
 * Holds an image id with signed byte x and y offsets.
 */
package base.game6;

public final class PartImage {
    public short id;
    public byte dx, dy;
}
