package base.game2;

import java.util.Hashtable;

/**
 * Wraps a Hashtable. equals compares the inner table with o.
 */
public final class mHashtable {
    public Hashtable gameAA = new Hashtable();

    public final Object gameAA(Object key) {
        return gameAA.get(key);
    }

    @Override
    public final boolean equals(Object o) {
        return gameAA.equals(o);
    }

    public final void gameAA(Object key, Object value) {
        gameAA.put(key, value);
    }
}
