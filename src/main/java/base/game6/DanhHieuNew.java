/*
 * Animates a looping frame range 25 pixels above a Char until a deadline; paint returns false,
 * drawing nothing, when there is no owner, during a map change, or after expiry.
 */
package base.game6;

import base.lib.mGraphics;

public class DanhHieuNew {
    public int id;
    public int frameStart = 580;
    public int frameEnd = 663;
    public int tickSpeed = 2;
    public int countTick = 0;
    public Char master = null;
    public long timeRemain = 0;

    public DanhHieuNew(Char master, int frameStart, int frameEnd, int tickSpeed, int timeRemain, int id) {
        this.master = master;
        this.frameStart = frameStart;
        this.frameEnd = frameEnd;
        this.tickSpeed = tickSpeed;
        // The duration is stored as an absolute clock time: the given milliseconds plus now.
        this.timeRemain = timeRemain + System.currentTimeMillis();
        this.id = id;
    }

    public boolean paint(mGraphics g) {
        this.countTick++;
        if (master == null) {
            return false;
        }
        if (Char.ischangingMap) {
            return false;
        }
        if (timeRemain < System.currentTimeMillis()) {
            return false;
        }
        // Each frame lasts tickSpeed ticks, which must be nonzero: 580 to 663 spans 84 frames, so
        // tick 170 at speed 2 gives 85 % 84 = 1, which is frame 581.
        int frameIndex = (this.countTick / this.tickSpeed) % (this.frameEnd - this.frameStart + 1);
        int frame = this.frameStart + frameIndex;
        SmallImage.drawSmallImage(g, frame, master.cx, master.cy - 25, 0, StaticObj.VCENTER_HCENTER);
        return true;
    }
}
