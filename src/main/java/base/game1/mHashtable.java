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
		// Compares the wrapped table with `other` itself, not with another wrapper's table.
		return this.table.equals(other);
	}
	public final void put(Object key, Object value) {
		this.table.put(key, value);
	}
}
