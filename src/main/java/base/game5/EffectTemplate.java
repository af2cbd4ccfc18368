/*
 * Plain data holder with a byte id, byte type and int icon id.
 */
package base.game5;

public final class EffectTemplate {

    public byte id;
    public byte type;
    public int iconId;

}
