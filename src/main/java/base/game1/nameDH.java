package base.game1;

public final class nameDH implements Runnable {

	nameDH() {
	}

	@Override
	public final void run() {
		int i;
		try {
			Char myChar = Char.getMyChar();

			// Sends a sale for each bag item Code.isForSale accepts; any exception ends the scan and
			// is only printed.
			for (i = 0; i < myChar.arrItemBag.length; ++i) {
				Item item;
				if (Code.isForSale(item = myChar.arrItemBag[i])) {
					Service.gI().saleItem1(item.indexUI, 1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
