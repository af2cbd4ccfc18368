/*
 * Plain holder for a part's id together with signed byte dx and dy values.
 */
package base.game4;

public final class PartImage {
   public short id;
   public byte dx;
   public byte dy;
}
