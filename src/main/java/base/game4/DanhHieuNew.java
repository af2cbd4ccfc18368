/*
 * Draws an animated title above a character, advancing one tick per paint call and looping over an
 * inclusive frame range until an absolute deadline; paint returns false once the owner is missing,
 * a map change is in progress, or time is up.
 */
package base.game4;

import base.lib.mGraphics;

public class DanhHieuNew {
	public int id;
	public int frameStart = 580;
	public int frameEnd = 663;
	public int tickSpeed = 2;
	public int countTick;
	public Char master = null;
	public long timeRemain;

	public DanhHieuNew(Char master, int frameStart,int frameEnd,int tickSpeed , int timeRemain,int id){
    countTick =0;
		this.master = master;
		this.frameStart = frameStart;
		this.frameEnd = frameEnd;
		this.tickSpeed = tickSpeed;
		// The duration in milliseconds becomes an absolute deadline.
		this.timeRemain = timeRemain + System.currentTimeMillis();
		this.id = id;
	}
	public boolean paint(mGraphics g){
		countTick++;
		if(this.master == null)return false;

	    if(Char.ischangingMap)
	    	return false;
		if(this.timeRemain < System.currentTimeMillis()){
		return false;
		}

	// With frames 580 to 663 (84 frames) and tickSpeed 2, countTick 10 gives index 5, frame 585.
	int frameIndex = countTick/this.tickSpeed % (frameEnd - frameStart + 1);
	int frame = frameStart + frameIndex;
	SmallImage.drawSmallImage(g, frame, this.master.cx, this.master.cy  - 25, 0, StaticObj.VCENTER_HCENTER);
		return true;
	}

}
