/*
 * Map monster: a MainObject with a pixel position x, y.
 */
package base.game4;

/** Quái trên bản đồ. */
class Mob extends MainObject {
    int x, y;
}
