/*
 * Groups the per-frame PartImage array of one body part.
 */
package base.game5;

/** Bộ ảnh của một phần thân (đầu, thân, chân, vũ khí), mỗi khung một PartImage. */
class Part {
    PartImage[] pi;
}
