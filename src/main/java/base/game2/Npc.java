/*
 * A map character that also carries an npcId identifying it.
 */
package base.game2;

/** NPC trên bản đồ. */
class Npc extends Char {
    int npcId;
}
