/*
 * Plain holder pairing an effect id with its paint info entries.
 */
package base.game2;

public final class EffectCharPaint {
    public int idEf;
    public EffectInfoPaint[] arrEfInfo;
}
