package base.game2;

import base.lib.mGraphics;

import com.selvirel.nso.NSO;

import java.util.Collections;
import java.util.HashSet;

import javax.microedition.lcdui.Image;

public class AnimationPetAttack {

	public int frameStart = 580;
	public int frameEnd = 663;
	public int tickSpeed = 2;
	public MainObject target = null;
	public int countTick = 0;
	public Char master = null;
	public byte type;
	
	public int cx;
	public int cy;
	
	public boolean onTop;
	// Cac frame da duoc chuan bi, dung chung cho moi animation.
	private static final java.util.Set readyFrames =
			Collections.synchronizedSet(new HashSet());
	// So frame chuan bi truoc tinh tu frame hien tai.
	private static final int LOOK_AHEAD = 6;
	
	/**
	 * @param type
	 * 0 --> target
	 * 1 --> pet master
	 * 2 --> local cx and cy 
	 */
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
        // Chuan bi truoc frame dau va vai frame tiep theo.
        prepareWindow(frameStart);
    }

    /** Chuan bi cac frame tu from toi from + LOOK_AHEAD (khong qua frameEnd). */
    private void prepareWindow(int from) {
        // Window is clamped to frameEnd. From 580 with frameEnd 663 it covers 580..586.
        int to = from + LOOK_AHEAD;
        if (to > this.frameEnd) to = this.frameEnd;
        for (int id = from; id <= to; id++) {
            prepareOne(id);
        }
    }

    private static void prepareOne(int id) {
        Integer key = new Integer(id);
        // The set is shared by every animation, so each frame id is prepared once per process.
        if (readyFrames.contains(key)) return;

        Image image = SmallImage.getImage(id);
        if (image == null) return;
        // Marked only after a non-null image, so a frame that failed to load is tried again on
        // later paints.
        readyFrames.add(key);

        // Anh chua co texture thi dua vao hang doi tao texture cua NSO.
        if (image.texture == null
                && !NSO.vImageNeedCreate.contains(image)) {
            NSO.vImageNeedCreate.add(image);
        }
    }

    public boolean paint(mGraphics paint) {
        // Counted before the null checks, so the clock keeps running while the animation is not
        // drawn.
        countTick++;
        if (target == null || master == null) return false;
        if (master instanceof Char && master != Char.getMyChar() && !GameScr.vCharInMap.contains(master)) return false;
        // Frame advances one step every tickSpeed paints. For example, frameStart 580, tickSpeed 2
        // and countTick 5 give frame 582. A tickSpeed of 0 would throw on the division.
        int nFrame = frameStart + countTick / tickSpeed;

        if (nFrame <= frameEnd && !Char.ischangingMap) {

            // Chuan bi truoc cac frame sap ve.
            prepareWindow(nFrame);

            if (type == 0) { //follow target
                int x = 0, y = 0;
                if (target instanceof Char) {
                    Char c = (Char)target;
                    x = c.cx;
                    y = c.cy;
                } else if (target instanceof Mob) {
                    Mob m = (Mob)target;
                    x = m.x;
                    y = m.y;
                }
                SmallImage.drawSmallImage(paint, nFrame, x, y - 25, 0, StaticObj.VCENTER_HCENTER);
            } else if (type == 1) { //follow pet master
                SmallImage.drawSmallImage(paint, nFrame, master.cx, master.cy - 25, master.cdir == 1 ? 0 : 2, StaticObj.VCENTER_HCENTER);
            } else if (type == 2) {
                SmallImage.drawSmallImage(paint, nFrame, cx, cy - 25, 0, StaticObj.VCENTER_HCENTER);
            }
            // True while frames remain. False once past frameEnd, during a map change, or when the
            // master is gone.
            return true;
        } else {
            return false;
        }
    }
}
