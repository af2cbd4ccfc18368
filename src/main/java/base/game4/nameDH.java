package base.game4;

public final class nameDH
    implements Runnable
{
	nameDH()
	{
	}

	public final void run()
	{
		Item item;
		try
		{
			Char mychar = Char.getMyChar();
			// Sends one saleItem1 for each bag slot that Code.isForSale accepts. Any exception ends
			// the whole pass.
			for(int i = 0;i < mychar.arrItemBag.length;i++)
				if(Code.isForSale(item = mychar.arrItemBag[i]))
					Service.gI().saleItem1(item.indexUI, 1);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
