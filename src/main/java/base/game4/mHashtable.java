package base.game4;

import java.util.Hashtable;

public final class mHashtable {

	public Hashtable table;

	public mHashtable() {
		table = new Hashtable();
	}

	/**
	 * Returns null when the key is absent.
	 */
	public final Object get(Object key) {
		return table.get(key);
	}
	
	/**
	 * Compares other (or, for another mHashtable, its table) against the wrapped Hashtable.
	 */
	public final boolean equals(Object other) {
		return table.equals(other instanceof mHashtable ? ((mHashtable) other).table : other);
	}

	public final int hashCode() {
		return table.hashCode();
	}

	/**
	 * Hashtable throws NullPointerException on a null key or value.
	 */
	public final void put(Object key, Object value) {
		table.put(key, value);
	}

}
