package base.game1;

import java.util.Hashtable;

public final class mHashtable {
	public Hashtable table;
	public mHashtable() {
		this.table = new Hashtable();
	}

	public final Object get(Object key) {
		return this.table.get(key);
	}

	@Override
	public final boolean equals(Object other) {
		// Compares the wrapped table with another wrapper's table, or with `other` itself.
		return this.table.equals(other instanceof mHashtable ? ((mHashtable) other).table : other);
	}

	@Override
	public final int hashCode() {
		return this.table.hashCode();
	}
	public final void put(Object key, Object value) {
		this.table.put(key, value);
	}
}
