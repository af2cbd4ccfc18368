/*
 * Plays a frame-by-frame pet attack effect, one step per paint call, and preloads the frames it is
 * about to show. Each paint call increments a tick counter and maps it to a frame id with
 * frameStart + countTick / tickSpeed. It returns false once that frame passes frameEnd, the target
 * or master is gone, the master has left the map, or a map change is in progress. Before drawing,
 * it prepares a window of up to LOOK_AHEAD upcoming frame ids. A static set shared by all
 * instances records each id, so an id whose image was found is not prepared again.
 */
package base.game6;

import base.lib.mGraphics;

import com.selvirel.nso.NSO;

import java.util.Collections;
import java.util.HashSet;

import javax.microedition.lcdui.Image;

public class AnimationPetAttack
{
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

    /**
     * Frame ids whose image has already been fetched and queued; it is shared across instances and
     * threads, hence the synchronized wrapper.
     */
    private static final java.util.Set readyFrames = Collections.synchronizedSet(new HashSet());

    private static final int LOOK_AHEAD = 6;

    public AnimationPetAttack(MainObject target, Char master, int frameStart, int frameEnd, int tickSpeed, byte type, int cx, int cy, boolean onTop)
    {
        this.target = target;
        this.master = master;
        this.frameStart = frameStart;
        this.frameEnd = frameEnd;
        this.tickSpeed = tickSpeed;
        this.type = type;
        this.cx = cx;
        this.cy = cy;
        this.onTop = onTop;
        // Loads the first frames at construction so the first paint does not wait for them.
        prepareWindow(frameStart);
    }

    /**
     * Covers from..from+LOOK_AHEAD, capped at frameEnd; with from 582 and frameEnd 663 that is ids
     * 582 to 588.
     */
    private void prepareWindow(int from)
    {
        int to = from + LOOK_AHEAD;

        if (to > this.frameEnd)
            to = this.frameEnd;

        for (int i = from; i <= to; i++)
            prepareOne(i);
    }

    private static void prepareOne(int id)
    {
        Integer key = new Integer(id);

        if (readyFrames.contains(key))
            return;

        Image image = SmallImage.getImage(id);

        // A missing image is not recorded, so the id is tried again on the next window.
        if (image == null)
            return;

        readyFrames.add(key);

        // Images without a texture are added once to the queue of images waiting to be created.
        if (image.texture == null && !NSO.vImageNeedCreate.contains(image))
            NSO.vImageNeedCreate.add(image);
    }

    public boolean paint(mGraphics g)
    {
        // The counter advances before the checks, so frame timing runs from the first paint even
        // on calls that return false.
        this.countTick++;

        if (this.target == null || this.master == null)
            return false;

        if (this.master instanceof Char && this.master != Char.getMyChar() && !GameScr.vCharInMap.contains(this.master))
            return false;

        // With tickSpeed 2, countTick 5 gives frameStart + 2; each frame is held for tickSpeed
        // paints.
        int frame = this.frameStart + (this.countTick / this.tickSpeed);

        if (frame > this.frameEnd || Char.ischangingMap)
            return false;

        prepareWindow(frame);

        // Type 0 draws on the target, type 1 on the master (mirrored by cdir), type 2 at the fixed
        // cx, cy; each is drawn 25 pixels above its point. Other types draw nothing but still
        // return true.
        if (this.type == 0)
        {
            int x = 0;
            int y = 0;

            if (this.target instanceof Char)
            {
                Char c = (Char) this.target;
                x = c.cx;
                y = c.cy;
            }
            else if (this.target instanceof Mob)
            {
                Mob m = (Mob) this.target;
                x = m.x;
                y = m.y;
            }

            SmallImage.drawSmallImage(g, frame, x, y - 25, 0, StaticObj.VCENTER_HCENTER);
        }
        else if (this.type == 1)
            SmallImage.drawSmallImage(g, frame, this.master.cx, this.master.cy - 25, this.master.cdir == 1 ? 0 : 2, StaticObj.VCENTER_HCENTER);
        else if (this.type == 2)
            SmallImage.drawSmallImage(g, frame, this.cx, this.cy - 25, 0, StaticObj.VCENTER_HCENTER);

        return true;
    }
}
