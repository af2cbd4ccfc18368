/*
 * Adds an npcId to Char for characters that are NPCs.
 */
package base.game1;

/** NPC trên bản đồ. */
class Npc extends Char {
    int npcId;
}
