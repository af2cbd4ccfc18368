package base.game6;

import java.util.Hashtable;

public final class mHashtable
{
	public Hashtable table = new Hashtable();

	public final Object get(Object key)
	{
		return this.table.get(key);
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

	public final void put(Object key, Object value)
	{
		this.table.put(key, value);
	}
}
