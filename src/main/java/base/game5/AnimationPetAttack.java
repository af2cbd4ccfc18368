/*
 * Plays a frame-by-frame pet attack effect from a range of small-image ids, advancing one frame
 * every tickSpeed paint calls. Each paint call picks the current frame from countTick, queues
 * textures for a short look-ahead window through a set shared by all instances, and draws at the
 * target, at the master (mirrored by facing), or at a fixed point, depending on type. paint
 * returns false once the frames run out or the target or master is gone, so callers can drop the
 * instance.
 */
package base.game5;

import base.lib.mGraphics;

import com.selvirel.nso.NSO;

import java.util.Collections;
import java.util.HashSet;

import javax.microedition.lcdui.Image;

public class AnimationPetAttack {
	public int frameStart=580;
	public int frameEnd=663;
	public int tickSpeed=2;
	public int cx,cy;
	public boolean onTop;
	public MainObject target = null;
	public int countTick = 0;
	public byte type;
	public Char master = null;

	// Frames already queued for texture creation, shared across all animations
	private static final java.util.Set readyFrames = Collections.synchronizedSet(new HashSet());
	/**
	 * Number of frames past the current one whose textures are queued ahead, so the window covers
	 * up to seven frames.
	 */
	private static final int LOOK_AHEAD = 6;

	public AnimationPetAttack(MainObject obj,Char master,int frameStart,int frameEnd,int tickSpeed,byte type,int cx, int cy,boolean onTop){
		this.target=obj;
		this.master = master;
		this.frameStart=frameStart;
		this.frameEnd=frameEnd;
		this.tickSpeed=tickSpeed;
		this.type=type;
		this.cx = cx;
		this.cy = cy;
		this.onTop = onTop;
		// Only queue a narrow window of animation frames (current + LOOK_AHEAD) for texture creation.
		prepareWindow(frameStart);
	}
	/**
	 * Queues frames from..min(from + LOOK_AHEAD, frameEnd); with frameEnd 663 and from 660, only
	 * 660 to 663 are queued.
	 */
	private void prepareWindow(int from){
		int to = from + LOOK_AHEAD;
		if(to > frameEnd) to = frameEnd;
		for(int i = from; i <= to; i++){
			prepareOne(i);
		}
	}
	/**
	 * A frame id goes into readyFrames only after its image loads, so an id whose image is still
	 * null is retried on a later call. The static set stops repeated queuing across every running
	 * animation.
	 */
	private static void prepareOne(int id){
		Integer key = new Integer(id);
		if (readyFrames.contains(key)) return;
		Image img = SmallImage.getImage(id);
		if (img == null) return;
		readyFrames.add(key);
		if (img.texture == null && !NSO.vImageNeedCreate.contains(img)) {
			NSO.vImageNeedCreate.add(img);
		}
	}
	/**
	 * tickSpeed must be nonzero because it divides countTick; countTick grows even when nothing is
	 * drawn.
	 */
	public boolean paint(mGraphics g){
		countTick++;
		if(target!=null&&master!=null&&(!(master instanceof Char) || master==Char.getMyChar()||GameScr.vCharInMap.contains(master))){
			// With frameStart 580, tickSpeed 2 and countTick 5, id is 580 + 2 = 582, so each frame
			// holds for two paints.
			int id = frameStart+countTick/tickSpeed;
			if(id<=frameEnd && !Char.ischangingMap){
				// Pre-queue texture creation for upcoming frames to stay ahead of animation
				prepareWindow(id);
				if(type==0){
					int x = 0, y = 0;
					if(target instanceof Char){
						x = ((Char)target).cx;
						y = ((Char)target).cy;
					} else if(target instanceof Mob){
						x = ((Mob)target).x;
						y = ((Mob)target).y;
					}
					SmallImage.drawSmallImage(g, id, x, y-25, 0, StaticObj.VCENTER_HCENTER);
				} else if(type == 1){
					// Transform 0 is used when cdir is 1, otherwise 2, so the effect follows the
					// master's facing.
					SmallImage.drawSmallImage(g,id,master.cx, master.cy-25,master.cdir==1?0:2,StaticObj.VCENTER_HCENTER);
				} else if(type==2){
					SmallImage.drawSmallImage(g,id,this.cx, this.cy-25,0,StaticObj.VCENTER_HCENTER);
				}
				return true;
			}
		}
		return false;
	}
}
