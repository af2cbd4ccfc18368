/*
 * A character on the map that also carries an NPC id.
 */
package base.game5;

/** NPC trên bản đồ. */
class Npc extends Char {
    int npcId;
}
