package base.game3;

import java.util.Hashtable;

/**
 * Thin wrapper over a Hashtable, so null keys or values throw just as they do there.
 */
public final class mHashtable {

    public Hashtable map;

    public final Object get(Object key) {
        return map.get(key);
    }
    /**
     * Compares the inner map with another wrapper's map, or with the argument itself.
     */
    public final boolean equals(Object object) {
        return map.equals(object instanceof mHashtable ? ((mHashtable) object).map : object);
    }

    public final int hashCode() {
        return map.hashCode();
    }
    public final void put(Object key, Object value) {
        map.put(key, value);
    }
    public mHashtable() {
        map = new Hashtable();
    }
}
