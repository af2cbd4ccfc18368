/*
 * A map monster: a targetable object with an x, y position.
 */
package base.game5;

/** Quái trên bản đồ. */
class Mob extends MainObject {
    int x, y;
}
