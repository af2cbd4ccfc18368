/*
 * NPC on the map: a Char carrying an npc id.
 */
package base.game6;

/** NPC trên bản đồ. */
class Npc extends Char {
    int npcId;
}
