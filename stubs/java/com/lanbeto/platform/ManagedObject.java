// Stand-in for the engine: its store of managed objects, held in memory for the life of the JVM.
package com.lanbeto.platform;

import java.util.ArrayList;
import java.util.List;

public final class ManagedObject {
    /**
     * Every stored managed object.
     */
    static final List<Object> m_store = new ArrayList<Object>();

    private ManagedObject() {
    }

    /**
     * @return true when the object is not, or no longer, in the store
     */
    public static boolean isEmpty(Object object) {
        synchronized (m_store) {
            return !m_store.contains(object);
        }
    }

    /**
     * @return the stored objects of the given class or its subclasses
     */
    public static <T> List<T> stored(Class<T> type) {
        List<T> objects = new ArrayList<T>();
        synchronized (m_store) {
            for (Object object : m_store) {
                if (type.isInstance(object)) {
                    objects.add(type.cast(object));
                }
            }
        }
        return objects;
    }
}
