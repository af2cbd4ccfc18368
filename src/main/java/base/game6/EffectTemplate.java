/*
 * Plain data holder for an effect template's id, type and icon id.
 */
package base.game6;

public final class EffectTemplate {
    public byte id;
    public byte type;
    public int iconId;
}
