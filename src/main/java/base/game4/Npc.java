package base.game4;

/** NPC trên bản đồ. */
class Npc extends Char {
    int npcId;
}
