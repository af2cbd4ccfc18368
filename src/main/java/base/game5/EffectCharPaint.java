package base.game5;

/**
 * Này để vẽ những cái Effect Bao xung quanh đối tượng
 */
public final class EffectCharPaint {

    public int idEf;
    public EffectInfoPaint[] arrEfInfo;
}
