/*
 * A monster on the map, with its world position.
 */
package base.game2;

/** Quái trên bản đồ. */
class Mob extends MainObject {
    int x, y;
}
