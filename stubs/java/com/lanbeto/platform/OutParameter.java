// Stand-in for the engine: a value that a callback hands back to the engine.
package com.lanbeto.platform;

public class OutParameter<T> {
    private T m_value;

    public void setValue(T value) {
        m_value = value;
    }

    public T getValue() {
        return m_value;
    }
}
