// Stand-in for the engine: a query on one key of a managed class, answered from the in-memory
// store of ManagedObject.
package com.lanbeto.platform;

import com.lanbeto.platform.annotation.Key;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;

public class KeyQuery<T> {
    private final Class<T> m_type;
    private final Key m_key;
    private KeyFieldValueList m_values;

    KeyQuery(Class<T> type, String keyName) {
        Key key = type.getAnnotation(Key.class);
        if (key == null || !key.name().equals(keyName)) {
            throw new IllegalArgumentException(type.getName() + " has no key " + keyName);
        }
        m_type = type;
        m_key = key;
    }

    /**
     * Sets the values of the key fields to look for.
     */
    public void defineQuery(KeyFieldValueList values) {
        m_values = values;
    }

    /**
     * Returns the stored object whose key fields hold the query's values. When there is none, one
     * is built through its declared constructor, given the key values and the defaults, and
     * stored.
     */
    public T getOrCreateSingleResult(LockMode lockMode, KeyFieldValueList defaults) {
        synchronized (ManagedObject.m_store) {
            for (T object : ManagedObject.stored(m_type)) {
                if (matches(object)) {
                    return object;
                }
            }
            T object = create();
            set(object, m_values);
            set(object, defaults);
            ManagedObject.m_store.add(object);
            return object;
        }
    }

    private boolean matches(T object) {
        for (String field : m_key.fields()) {
            if (!Objects.equals(get(object, field), m_values.m_values.get(field))) {
                return false;
            }
        }
        return true;
    }

    private T create() {
        // Every argument is null: the fields are set afterwards.
        Constructor<?> constructor = m_type.getDeclaredConstructors()[0];
        try {
            constructor.setAccessible(true);
            return m_type.cast(constructor.newInstance(new Object[constructor.getParameterCount()]));
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot create " + m_type.getName(), ex);
        }
    }

    private Field field(String name) throws NoSuchFieldException {
        Field field = m_type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private Object get(T object, String name) {
        try {
            return field(name).get(object);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot read " + name, ex);
        }
    }

    private void set(T object, KeyFieldValueList values) {
        for (Map.Entry<String, Object> value : values.m_values.entrySet()) {
            try {
                field(value.getKey()).set(object, value.getValue());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Cannot set " + value.getKey(), ex);
            }
        }
    }
}
