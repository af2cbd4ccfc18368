/*
 * Plays one frame range of small images, one frame every tickSpeed paint calls, over a target,
 * over the master, or at a fixed point. The caller keeps calling paint until it returns false,
 * which happens after the last frame, during a map change, or once the target or master is gone.
 * The constructor and every paint warm a few upcoming frames first. Warmed frames go into a static
 * set shared by all instances, and each image without a texture is queued once on
 * NSO.vImageNeedCreate.
 */
package base.game4;

import base.lib.mGraphics;

import com.selvirel.nso.NSO;

import javax.microedition.lcdui.Image;

public class AnimationPetAttack {
	public int frameStart=580;
	public int frameEnd=663;
	public int tickSpeed=2;
	public MainObject target=null;
	public int countTick=0;
	public Char master=null;
	public byte type;
    public int cx;
    public int cy;
    public boolean onTop;

	public AnimationPetAttack(MainObject target,Char master, int frameStart, int frameEnd, int tickSpeed, byte type, int cx, int cy, boolean onTop){
		this.target=target;
		this.master=master;
		this.frameStart=frameStart;
		this.frameEnd=frameEnd;
		this.tickSpeed=tickSpeed;
		this.type=type;
        this.cx = cx;
        this.cy = cy;
        this.onTop = onTop;
        // Warms the first frames before the first paint asks for them.
        prepareWindow(frameStart);
	}

     // Frames already prepared, shared by all animations; upcoming frames are warmed
     // LOOK_AHEAD frames ahead of the animation cursor.
     private static final java.util.Set readyFrames =
             java.util.Collections.synchronizedSet(new java.util.HashSet());
     private static final int LOOK_AHEAD = 6;

     /**
      * The window is clamped to frameEnd: from 580 it prepares 580 to 586, and from 660 it
      * prepares 660 to 663.
      */
     private void prepareWindow(int from) {
         int to = from + LOOK_AHEAD;
         if (to > frameEnd) to = frameEnd;
         for (int f = from; f <= to; f++) prepareOne(f);
     }

     /**
      * A frame whose image is still null is not recorded, so a later window retries it.
      */
     private static void prepareOne(int frame) {
         Integer key = new Integer(frame);
         if (readyFrames.contains(key)) return;
         Image img = SmallImage.getImage(frame);
         if (img == null) return;
         readyFrames.add(key);
         // Queue the texture upload now rather than when the frame first paints.
         if (img.texture == null && !NSO.vImageNeedCreate.contains(img))
             NSO.vImageNeedCreate.add(img);
     }

	public boolean paint(mGraphics g){
        countTick++;
        // Returns false when the master is another character that is no longer in
        // GameScr.vCharInMap.
        if(target==null || master==null || (master instanceof Char && master!=Char.getMyChar() && !GameScr.vCharInMap.contains(master))) return false;
		// countTick is already incremented, so with tickSpeed 2 the first paint draws frameStart,
		// and the third paint draws frameStart + 1; tickSpeed must not be zero.
		int res = frameStart + countTick/tickSpeed;
		if(res > frameEnd || Char.ischangingMap) return false;
        prepareWindow(res); // keep the prepared frames ahead of the draw cursor
		// Type 0 follows the target, type 1 is drawn on the master and flipped by its facing, and
		// type 2 uses the fixed cx, cy; all are drawn 25 px higher. Any other type draws nothing
		// but still returns true.
		if(type==0){
            int x=0, y=0;
            if(target instanceof Char){ Char c=(Char)target; x=c.cx; y=c.cy; }
            else if(target instanceof Mob){ Mob m=(Mob)target; x=m.x; y=m.y; }
            SmallImage.drawSmallImage(g, res, x, y-25, 0, StaticObj.VCENTER_HCENTER);
        }
		else if(type==1) SmallImage.drawSmallImage(g, res, master.cx, master.cy-25, master.cdir==1?0:2, StaticObj.VCENTER_HCENTER);
        else if(type==2) SmallImage.drawSmallImage(g, res, cx, cy-25, 0, StaticObj.VCENTER_HCENTER);
		return true;
	}
}
