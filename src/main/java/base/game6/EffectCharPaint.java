/*
 * Holds an effect id and its EffectInfoPaint entries as plain public fields.
 */
package base.game6;

public final class EffectCharPaint {
    public int idEf;
    public EffectInfoPaint[] arrEfInfo;
}
