package base.game4;

import java.util.Hashtable;

public final class mHashtable {

	public Hashtable gameAA;

	public mHashtable() {
		gameAA = new Hashtable();
	}

	/**
	 * Returns null when the key is absent.
	 */
	public final Object gameAA(Object key) {
		return gameAA.get(key);
	}
	
	/**
	 * Compares arg0, or another mHashtable's table, against the wrapped Hashtable.
	 */
	public final boolean equals(Object arg0) {
		return gameAA.equals(arg0 instanceof mHashtable ? ((mHashtable) arg0).gameAA : arg0);
	}

	public final int hashCode() {
		return gameAA.hashCode();
	}

	/**
	 * Hashtable throws NullPointerException on a null key or value.
	 */
	public final void gameAA(Object key, Object value) {
		gameAA.put(key, value);
	}

}
