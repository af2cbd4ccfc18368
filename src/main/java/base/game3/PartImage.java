/*
 * A short id paired with two signed byte offsets, dx and dy.
 */
package base.game3;

public final class PartImage {
	public short id;
	public byte dx;
	public byte dy;
}
