/*
 * Plays a pet attack effect as a run of frame ids, from frameStart to frameEnd. The constructor
 * stores the frame range, the anchor mode and the two participants. Each paint call advances a
 * tick counter, picks the current frame and draws it. Before drawing, the current frame and the
 * next few are looked up, and any image without a texture is queued in NSO.vImageNeedCreate. A
 * static set shared by all instances records frame ids already handled. paint returns false once
 * the effect should stop.
 */
package base.game3;

import base.lib.mGraphics;

import com.selvirel.nso.NSO;

import java.util.Collections;
import java.util.HashSet;

import javax.microedition.lcdui.Image;

public class AnimationPetAttack{
    public int frameStart=580;
    public int frameEnd=663;
    public int tickSpeed=2;
    public MainObject target = null;
    public int countTick=0;
    public Char master=null;
    public byte type;
    public int cx, cy;
    public boolean onTop;

    /** Image ids already queued for preparation (synchronized). */
    private static final java.util.Set readyFrames =
        Collections.synchronizedSet(new HashSet());

    /**
     * The window is inclusive, so up to LOOK_AHEAD + 1 frames are checked per call, clamped to
     * frameEnd.
     */
    private static final int LOOK_AHEAD = 6;

    public AnimationPetAttack(MainObject target, Char master, int start, int end, int tickSpeed, byte type, int cx, int cy, boolean onTop){
        this.target=target;
        this.master=master;
        frameStart=start;
        frameEnd=end;
        this.tickSpeed=tickSpeed;
        this.type=type;
        this.cx=cx;
        this.cy=cy;
        this.onTop=onTop;
        prepareWindow(start);
    }

    /**
     * Prepare the frames this effect will show soon.
     */
    private void prepareWindow(int fromFrame) {
        int to = fromFrame + LOOK_AHEAD;
        if (to > frameEnd) to = frameEnd;
        for (int f = fromFrame; f <= to; f++) prepareOne(f);
    }

    private static void prepareOne(int id) {
        Integer key = new Integer(id);
        // A frame id is only added to the set after its image was found, so images not yet loaded
        // are tried again on later calls.
        if (readyFrames.contains(key)) return;

        Image cached = SmallImage.getImage(id);
        if (cached == null) return;

        readyFrames.add(key);

        // No texture yet -> queue it for creation.
        if (cached.texture == null && !NSO.vImageNeedCreate.contains(cached)) {
            NSO.vImageNeedCreate.add(cached);
        }
    }

    public boolean paint(mGraphics g){
        countTick++;
        if(target==null || master==null || (master instanceof Char && master!=Char.getMyChar()&&!GameScr.vCharInMap.contains(master))){
            return false;
        }
        // countTick is raised before this, so with start 580 and tickSpeed 2 the first call gives
        // 580 + 1/2 = 580 and the fifth gives 582.
        int tempFrame=frameStart+countTick/tickSpeed;
        if(tempFrame>frameEnd || Char.ischangingMap){
            return false;
        }
        prepareWindow(tempFrame);

        // 0 follows the target's position, 1 follows the master and mirrors by its direction, 2
        // uses the fixed cx, cy; other values draw nothing but still return true.
        if(type==0) {
            int x =0;
            int y =0;
            if(target instanceof Char){
                Char c = (Char) target;
                x=c.cx;
                y=c.cy;
            } else if(target instanceof Mob){
                Mob m = (Mob) target;
                x=m.x;
                y=m.y;
            }

            SmallImage.drawSmallImage(g, tempFrame,x, y-25, 0, StaticObj.VCENTER_HCENTER);
        }
        else if(type==1) {
            SmallImage.drawSmallImage(g, tempFrame,master.cx, master.cy-25, master.cdir==1?0:2, StaticObj.VCENTER_HCENTER);
        }
        else if(type==2){
            SmallImage.drawSmallImage(g, tempFrame, cx, cy - 25, 0, StaticObj.VCENTER_HCENTER);
        }
        return true;
    }
}
