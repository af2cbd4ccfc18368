package base.game5;

import base.lib.mGraphics;

public class DanhHieuNew {

    public int id;
    public int frameStart = 580;
    public int frameEnd = 663;
    public int tickSpeed = 2;
    public int countTick = 0;
    public Char master = null;
    public long timeRemain = 0;

    /**
     * @param playerMaster người sở hữu danh hiệu
     * @param frameStart frame bắt đầu của ảnh
     * @param frameEnd frame kết thúc của ảnh
     * @param tickSpeed tốc độ load ảnh
     * @param timemiliseconds tổng thời gian danh hiệu tồn tại
     * @param id mã danh hiệu
     */
    public DanhHieuNew(Char playerMaster, int frameStart, int frameEnd, int tickSpeed,
            int timemiliseconds, int id) {
        this.master = playerMaster;
        this.frameStart = frameStart;
        this.frameEnd = frameEnd;
        this.tickSpeed = tickSpeed;
        // Holds the absolute expiry time in milliseconds, not a duration. paint compares it
        // against the current clock.
        this.timeRemain = timemiliseconds + System.currentTimeMillis();
        this.id = id;
    }

    /**
     * Returns false without drawing when there is no owner, a map change is underway, or the title
     * has expired.
     */
    public boolean paint(mGraphics g) {
        // This counts before the checks, so the animation keeps advancing on skipped frames.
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

        // tickSpeed must be nonzero and frameEnd at least frameStart. With 580..663 and tickSpeed
        // 2, countTick 10 gives frame 585, looping over 84 frames.
        int index = countTick / tickSpeed % (frameEnd - frameStart + 1);
        int frame = frameStart + index;
        SmallImage.drawSmallImage(g, frame, master.cx, master.cy - 25,
                0, StaticObj.VCENTER_HCENTER);

        return true;
    }

}
