/*
 * An NPC is a Char with an npcId, the id sent by GameScr.doAction.
 */
package base.game3;

/** NPC trên bản đồ. */
class Npc extends Char {
    int npcId;
}
