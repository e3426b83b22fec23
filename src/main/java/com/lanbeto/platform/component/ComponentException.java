/*
 * Checked exception for component failures. The launcher prints its message, and the tests match
 * its message, and the second constructor also keeps the underlying throwable as the cause.
 */
package com.lanbeto.platform.component;

/**
 * Thrown when a component cannot be found, read, loaded or notified.
 */
public class ComponentException extends Exception
{
    public static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param message the failure
     */
    public ComponentException(String message)
    {
        super(message);
    }

    /**
     * Constructor.
     * @param message the failure
     * @param cause the exception that caused it
     */
    public ComponentException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
