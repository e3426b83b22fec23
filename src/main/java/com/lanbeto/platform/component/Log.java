package com.lanbeto.platform.component;

import com.lanbeto.platform.componentservice.Trace;

/**
 * Trace/log service facility for the component package.
 *
 * All component activity generated via trace or warning or fatal
 * methods is prefixed by "Component: " on the string
 * that is passed to Trace.
 */
class Log
{
    /**
     * Trace and warning prefix.
     */
    final static String prefix =
        "Component: ";

    /**
     * traces the debug message.
     * @param string the message being traced.
     */
    static void debug(String string)
    {
        // Every message passed to Trace carries the "Component: " prefix.
        Trace.traceDebug(prefix + string);
    }

    /**
     * traces the info message.
     * @param string the message being traced.
     */
    static void info(String string)
    {
        Trace.traceInfo(prefix + string);
    }

    /**
     * traces the warning message.
     * @param string the message being traced.
     */
    static void warning(String string)
    {
        // Warnings are printed to standard output as well as sent to Trace.
        System.out.println(prefix + string);
        Trace.traceWarning(prefix + string);        
    }

    /**
     * traces the fatal message.
     * @param string the message being traced.
     */
    static void fatal(String string)
    {
        // Fatal messages are also written to standard output before being sent to Trace.
        System.out.print(prefix + string);
        Trace.traceFatal(prefix + string);
    }
}
