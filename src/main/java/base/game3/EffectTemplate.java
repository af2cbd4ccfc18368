/*
 * Holds an effect's id, its type byte and an icon id.
 */
package base.game3;

public final class EffectTemplate {

    public byte id;
    public byte type;
    public int iconId;
}
