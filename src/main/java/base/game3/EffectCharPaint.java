/*
 * Holds an effect id with its list of paint info entries.
 */
package base.game3;

public final class EffectCharPaint {

    public int idEf;
    public EffectInfoPaint[] arrEfInfo;
}
