package base.game5;

public final class nameDH implements Runnable {

	nameDH() {
	}

	/**
	 * Sends a sale of one unit for every bag item that Code.isForSale accepts. Any exception ends
	 * the loop, and sales already sent stay sent.
	 */
	public final void run() {
		try {
			Char chaMain = Char.getMyChar();
			for (int i = 0; i < chaMain.arrItemBag.length; i++) {
				Item temp = chaMain.arrItemBag[i];
				if (Code.isForSale(temp)) {
					Service.gI().saleItem1(temp.indexUI,1);
				}
			}
		} catch (Exception e) {
			 e.printStackTrace();
		}
	}
}
