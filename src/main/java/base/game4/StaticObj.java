/*
 * Anchor 3 combines J2ME HCENTER (1) and VCENTER (2); GameScr uses it for the NPC focus marker.
 */
package base.game4;

/** Hằng số neo vẽ kiểu J2ME. */
class StaticObj {
    static final int VCENTER_HCENTER = 3;
}
