// Stand-in for the engine: field names and the values they take, in the order added.
package com.lanbeto.platform;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyFieldValueList {
    final Map<String, Object> m_values = new LinkedHashMap<String, Object>();

    public void add(String fieldName, Object value) {
        m_values.put(fieldName, value);
    }
}
