/*
 * Immutable destination coordinates for one movement step.
 */
package base.game5;

/** Điểm đích một bước đi. */
class MovePoint {
    final int xEnd, yEnd;

    MovePoint(int xEnd, int yEnd) {
        this.xEnd = xEnd;
        this.yEnd = yEnd;
    }
}
