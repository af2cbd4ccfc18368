/*
 * Holds an effect id together with its EffectInfoPaint entries.
 */
package base.game4;

public final class EffectCharPaint {
	public int idEf;
	public EffectInfoPaint[] arrEfInfo;
}
