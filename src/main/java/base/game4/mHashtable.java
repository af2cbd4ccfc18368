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
	 * Compares arg0 against the wrapped Hashtable, not against another mHashtable.
	 */
	public final boolean equals(Object arg0) {
		return gameAA.equals(arg0);
	}

	/**
	 * Hashtable throws NullPointerException on a null key or value.
	 */
	public final void gameAA(Object key, Object value) {
		gameAA.put(key, value);
	}

}
