package base.game5;

import java.util.Hashtable;

public final class mHashtable {

	public mHashtable() {
		this.table = new Hashtable();
	}

	public final Object get(Object key) {
		Object ret;
		ret = this.table.get(key);
		return ret;
	}

	/**
	 * Compares the wrapped table with obj itself, so the result is true only when obj is a Map
	 * with the same entries.
	 */
	public final boolean equals(Object obj) {
		return this.table.equals(obj);
	}

	public final void put(Object key, Object value) {
		this.table.put(key, value);
	}

	public Hashtable table;
}
