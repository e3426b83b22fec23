package com.lanbeto.platform.componentservice;

/**
 * Holds only static native trace methods, one per level; calling one before its native
 * implementation is linked throws UnsatisfiedLinkError.
 */
public final class Trace 
{
    
    private static final String _RuntimeType="componentservice::Trace";

    /**
     * Private so the class is never instantiated; callers use the static methods directly.
     */
    private Trace()
    {
    }
    
    /**
     * Generate a debug level trace message
     *
     * @param message Trace message
     */
    public static final native void traceDebug(String message);

    
    /**
     * Generate a informational level trace message
     *
     * @param message Trace message
     */
    public static final native void traceInfo(String message);


    /**
     * Generate a warning level trace message
     *
     * @param message Trace message
     */
    public static final native void traceWarning(String message);


    /**
     * Generate a fatal level trace message
     *
     * @param message Trace message
     */
    public static final native void traceFatal(String message);
}
