package base.game3;

public final class nameDH implements Runnable {
	@Override
	public final void run() {
		// Any exception ends the whole pass, so bag slots after it are not checked.
		try {
			Char me = Char.getMyChar();
			int i = 0;
			while (i < me.arrItemBag.length) {
				Item item;
				// Each item that Code.isForSale accepts is sold one at a time, by its indexUI.
				if (Code.isForSale((item = me.arrItemBag[i])))
					Service.gI().saleItem1(item.indexUI, 1);
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	nameDH() {
	}
}
