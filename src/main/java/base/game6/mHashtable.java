package base.game6;

import java.util.Hashtable;

public final class mHashtable
{
	public Hashtable table = new Hashtable();

	public final Object get(Object obj)
	{
		return this.table.get(obj);
	}
	
	public final boolean equals(Object obj)
	{
		// Compares the inner table with another mHashtable's table, or with an equal Map.
		return this.table.equals(obj instanceof mHashtable ? ((mHashtable) obj).table : obj);
	}

	public final int hashCode()
	{
		return this.table.hashCode();
	}

	public final void put(Object obj1, Object obj2)
	{
		this.table.put(obj1, obj2);
	}
}
