/*
 * Plain data record of an effect's id, type and icon id.
 */
package base.game2;

public final class EffectTemplate {
    public byte id;
    public byte type;
    public int iconId;
}
