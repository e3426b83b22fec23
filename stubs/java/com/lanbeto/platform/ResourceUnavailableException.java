// Stand-in for the engine: raised when a resource of the engine cannot be had.
package com.lanbeto.platform;

public class ResourceUnavailableException extends RuntimeException {
    public static final long serialVersionUID = 1L;

    public ResourceUnavailableException(String message) {
        super(message);
    }
}
