package base.game5;

import java.util.Hashtable;

public final class mHashtable {

	public mHashtable() {
		this.table = new Hashtable();
	}

	public final Object get(Object key) {
		return this.table.get(key);
	}

	/**
	 * Compares the wrapped table with obj, or with obj's table when obj is an mHashtable, so the
	 * result is true only when it holds the same entries.
	 */
	public final boolean equals(Object obj) {
		return this.table.equals(obj instanceof mHashtable ? ((mHashtable) obj).table : obj);
	}

	public final int hashCode() {
		return this.table.hashCode();
	}

	public final void put(Object key, Object value) {
		this.table.put(key, value);
	}

	public Hashtable table;
}
