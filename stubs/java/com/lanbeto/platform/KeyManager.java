// Stand-in for the engine: creates queries on a key of a managed class.
package com.lanbeto.platform;

public class KeyManager<T> {
    public KeyQuery<T> createKeyQuery(Class<T> type, String keyName) {
        return new KeyQuery<T>(type, keyName);
    }
}
