package base.game4;

/** Một khung của hiệu ứng nhân vật (EffectCharPaint.arrEfInfo). */
public final class EffectInfoPaint {
}
