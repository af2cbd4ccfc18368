/*
 * Draws a looping animation above a character until a deadline, advancing one tick per paint call
 * and returning false whenever nothing was drawn.
 */
package base.game3;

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
        // Converts the given duration in milliseconds into an absolute deadline.
        this.timeRemain = timeRemain + System.currentTimeMillis();
        this.id = id;
    }
    
    public boolean paint(mGraphics paint) {
        countTick++;
        if (master == null) {
            return false;
        }
        if (Char.ischangingMap) {
            return false;
        }
        if (timeRemain < System.currentTimeMillis()) {
            return false;
        }
        int step = countTick / tickSpeed;
        // With frames 580 to 663 (84 frames) and tickSpeed 2, countTick 170 gives step 85, index
        // 1, frame 581.
        int frameIndex = step % (frameEnd - frameStart + 1);
        int frame = frameStart + frameIndex;
        SmallImage.drawSmallImage(paint, frame, master.cx, master.cy - 25, 0, StaticObj.VCENTER_HCENTER);
        return true;
    }
}
