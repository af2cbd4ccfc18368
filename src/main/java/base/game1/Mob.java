/*
 * Holds a monster's x and y position on the map.
 */
package base.game1;

/** Quái trên bản đồ. */
class Mob extends MainObject {
    int x, y;
}
