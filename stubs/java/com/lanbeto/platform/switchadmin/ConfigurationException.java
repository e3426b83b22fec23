// Stand-in for the engine: a configuration that cannot be loaded or moved to another state.
package com.lanbeto.platform.switchadmin;

public class ConfigurationException extends Exception {
    public static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }
}
