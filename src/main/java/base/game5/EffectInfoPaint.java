package base.game5;

/** Một khung của hiệu ứng nhân vật (EffectCharPaint.arrEfInfo). */
public final class EffectInfoPaint {
}
