/*
 * Uses one item repeatedly from a worker thread, once per unit of its quantity, with a 20 ms pause
 * between uses.
 */
package base.game2;

/**
 *  Luồng dùng liên tiếp vật phẩm theo số lượng
 *  */
public final class MoAll implements Runnable {
    private final Item item;

    MoAll(Item item) {
        this.item = item;
    }

    public final void run() {
        try {
            for (int i = 0; i < item.quantity; ++i) {
                // The loop stops early when the bag has no free slot or the current screen is no
                // longer GameScr; quantity is read again on each pass.
                if (Char.freeBagSlots() <= 0) {
                    return;
                }
                if (!(GameCanvas.currentScreen instanceof GameScr)) {
                    return;
                }
                Service.gI().useItem(item.indexUI);
                Thread.sleep(20L);
            }
            return;
        } catch (InterruptedException e) {
            return;
        }
    }
}
