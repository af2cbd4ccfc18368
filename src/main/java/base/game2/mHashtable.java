package base.game2;

import java.util.Hashtable;

/**
 * Wraps a Hashtable. equals compares the inner table with o's, or with o itself.
 */
public final class mHashtable {
    public Hashtable gameAA = new Hashtable();

    public final Object gameAA(Object key) {
        return gameAA.get(key);
    }

    @Override
    public final boolean equals(Object o) {
        return gameAA.equals(o instanceof mHashtable ? ((mHashtable) o).gameAA : o);
    }

    @Override
    public final int hashCode() {
        return gameAA.hashCode();
    }

    public final void gameAA(Object key, Object value) {
        gameAA.put(key, value);
    }
}
