package base.game6;

public final class nameDH implements Runnable {
	nameDH() {
	}

	public final void run() {
		try {
			Char me = Char.getMyChar();
			// Sells one of each item Code.isForSale accepts. Any exception stops the remaining
			// items.
			for (int n = 0; n < me.arrItemBag.length; n++) {
				Item item = me.arrItemBag[n];
				if (Code.isForSale(item)) {
					Service.gI().saleItem1(item.indexUI, 1);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
