/*
 * A monster on the map: a targetable object with a position.
 */
package base.game3;

/** Quái trên bản đồ. */
class Mob extends MainObject {
    int x, y;
}
