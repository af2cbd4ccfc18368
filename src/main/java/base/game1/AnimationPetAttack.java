/*
 * Plays a sprite animation over a range of frame ids for a master character and a target, moving
 * one frame on every tickSpeed calls to paint. The type chooses the anchor: 0 is the target's
 * position, 1 is the master's position facing its direction, and 2 is the stored cx, cy. The
 * constructor and each paint call preload a short window of upcoming frames through a static set
 * shared by all instances. paint returns false once the animation should be discarded, either
 * because it ran past frameEnd or because its participants are gone.
 */
package base.game1;

import base.lib.mGraphics;

import com.selvirel.nso.NSO;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

public class AnimationPetAttack {
	public int frameStart=580;
	public int frameEnd=663;
	public int tickSpeed=2;
	public MainObject target=null;
	public int countTick = 0;
	public Char master =null;
	public byte type;
	public int cx;
	public int cy;
	public boolean onTop;

	/**
	 * A frame id is only recorded once its image exists, so a frame whose image is still missing
	 * is looked up again on a later call. Once recorded, it is never queued again by any instance.
	 */
	private static final Set readyFrames = Collections.synchronizedSet(new HashSet());
	private static final int LOOK_AHEAD = 6;

	public AnimationPetAttack(MainObject target, Char master, int frameStart, int frameEnd, int tickSpeed, byte type, int cx, int cy, boolean onTop) {
		this.target = target;
		this.master = master;
		this.frameStart = frameStart;
		this.frameEnd = frameEnd;
		this.tickSpeed = tickSpeed;
		this.type = type;
		this.cx = cx;
		this.cy = cy;
		this.onTop = onTop;
		prepareWindow(frameStart);
	}

	/**
	 * The window spans the given frame plus six more, clamped to frameEnd; for example, starting
	 * at 580 prepares frames 580 to 586.
	 */
	private void prepareWindow(int from) {
		int to = from + LOOK_AHEAD;
		if (to > frameEnd) to = frameEnd;
		for (int i = from; i <= to; i++) prepareOne(i);
	}

	private static void prepareOne(int id) {
		Integer key = new Integer(id);
		if (readyFrames.contains(key)) return;
		Image image = SmallImage.getImage(id);
		if (image == null) return;
		readyFrames.add(key);
		// Images that already have a texture are marked ready without being queued for creation.
		if (image.texture != null) return;
		if (NSO.vImageNeedCreate.contains(image)) return;
		NSO.vImageNeedCreate.add(image);
	}
	
	public boolean paint(mGraphics g){
		countTick++;
		// The tick advances even when the method returns false. The animation ends when the master
		// is neither the player's own character nor present in the map list.
		if (target == null || master==null || (master instanceof Char && master!=Char.getMyChar() && !GameScr.vCharInMap.contains(master))){
			return false;
		}
		// With tickSpeed 2, a countTick of 1 gives frame 580 and a countTick of 2 gives 581;
		// tickSpeed must not be zero.
		int curFrame = frameStart+ countTick/ tickSpeed;
		if (curFrame > frameEnd || Char.ischangingMap) return false;
		prepareWindow(curFrame);
		if (type ==0){
			int x=0;
			int y=0;
			if(target instanceof Char){
				Char ch = (Char)target;
				x = ch.cx;
				y = ch.cy;
			}else if(target instanceof Mob ){
				Mob m = (Mob)target;
				x = m.x;
				y= m.y;
			}
			SmallImage.drawSmallImage(g, curFrame, x, y- 25 ,0, StaticObj.VCENTER_HCENTER);
		}else if(type ==1){
			int dir;
			// A cdir of 1 draws with transform 0; any other direction passes transform 2.
			if (master.cdir ==1){
				dir =0;
			}else {
				dir=2;
			}
			SmallImage.drawSmallImage(g, curFrame, master.cx, master.cy- 25 ,dir, StaticObj.VCENTER_HCENTER);
		}else if(type == 2){
			SmallImage.drawSmallImage(g, curFrame, cx, cy- 25,0, StaticObj.VCENTER_HCENTER);
		}
		return true;
	}
}
