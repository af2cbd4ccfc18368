/*
 * Monster on the map, holding only its x, y position here.
 */
package base.game6;

/** Quái trên bản đồ. */
class Mob extends MainObject {
    int x, y;
}
