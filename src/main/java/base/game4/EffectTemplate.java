/*
 * Plain data holder for an effect's id, type and icon id.
 */
package base.game4;

public final class EffectTemplate {
	public byte id;
	public byte type;
	public int iconId;
}
