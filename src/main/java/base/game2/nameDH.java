package base.game2;

public final class nameDH implements Runnable
{
    /**
     * Asks to sell quantity 1 of every bag item that Code.isForSale accepts. Any exception ends the
     * loop and is printed.
     */
    public final void run()
    {
        try
        {
			Char myChar = Char.getMyChar();
			for (int i = 0; i < myChar.arrItemBag.length; i++) {
                Item item;
                if(Code.isForSale(item = myChar.arrItemBag[i])){
                    Service.gI().saleItem1(item.indexUI, 1);
				}
			}
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    nameDH() {
    }
}
