/*
 * Draws a looping animated title above a character until a deadline passes. The constructor turns
 * the given duration into an absolute expiry time, and each paint call advances a tick counter
 * before deciding whether to draw. paint returns false when nothing is drawn.
 */
package base.game2;

import base.lib.mGraphics;

public class DanhHieuNew {
    public int id;
    public int frameStart=580,frameEnd=663,tickSpeed=2,countTick=0;
    public Char master=null;
    // absolute expiry time in milliseconds
    public long timeRemain=0;

    public DanhHieuNew(Char master, int frameStart, int frameEnd, int tickSpeed,int timeRemain,int id) {
        this.master = master;
        this.frameStart = frameStart;
        this.frameEnd = frameEnd;
        this.tickSpeed = tickSpeed;
        this.timeRemain=timeRemain+System.currentTimeMillis();
        this.id=id;
    }

    public boolean paint(mGraphics paint) {
        countTick++;
        if(master==null) return false;
        if(Char.ischangingMap) return false;
        if(timeRemain<System.currentTimeMillis()) return false;
        // loop through the frame range, advancing one frame every tickSpeed ticks
        int frameIndex=countTick/tickSpeed%(frameEnd-frameStart+1);
        // With the default range 580 to 663 (84 frames) and tickSpeed 2, tick 170 gives 85 % 84 =
        // 1, so frame 581.
        int frame=frameStart+frameIndex;
        SmallImage.drawSmallImage(paint,frame,master.cx,master.cy-25,0,StaticObj.VCENTER_HCENTER);
        return true;
    }
}
