package base.game2;

import java.util.Hashtable;

/**
 * Wraps a Hashtable. equals compares the inner table with o's, or with o itself.
 */
public final class mHashtable {
    public Hashtable table = new Hashtable();

    public final Object get(Object key) {
        return table.get(key);
    }

    @Override
    public final boolean equals(Object o) {
        return table.equals(o instanceof mHashtable ? ((mHashtable) o).table : o);
    }

    @Override
    public final int hashCode() {
        return table.hashCode();
    }

    public final void put(Object key, Object value) {
        table.put(key, value);
    }
}
