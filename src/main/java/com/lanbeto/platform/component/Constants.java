package com.lanbeto.platform.component;

/**
 * Constants used by the component package.
 *
 */
public final class Constants
{
    /**
     * Capabilities to which a component can belong.
     */
    public static final String BASE_CAPABILITY = "Base";
    /**
     * These five values are compile-time constants because ComponentCapability.fromString uses
     * them as switch case labels. Changing one changes the exact, case-sensitive spelling accepted
     * in Component-Capabilities.
     */
    public static final String SYSTEM_CAPABILITY = "System";
    public static final String EVENTFLOW_CAPABILITY = "EventFlow";
    public static final String TCS_CAPABILITY = "TCS";
    public static final String LIVEVIEW_CAPABILITY = "LiveView";
    
    /**
     * Name of the property in the Component-Info.properties file 
     * that provides the name of the Component.
     */
    public static final String COMPONENT_NAME_PROPERTY = "Component-Name";
    
    /**
     * Name of the property in the Component-Info.properties file 
     * that provides the names of the Component configuration files.
     */
    public static final String CONFIGURATION_FILES_PROPERTY =
        "Configuration-Files";
    
    /**
     * Name of the property in the Component-Info.properties file 
     * that provides the names of the Component notifier classes.
     */
    public static final String COMPONENT_NOTIFIERS_PROPERTY =
        "Component-Notifiers";

    /**
     * Name of the property in the Component-Info.properties file
     * that provides the type of the Component that is used to determine
     * its life cycle ordering.
     */
    public static final String COMPONENT_TYPE_PROPERTY = "Component-Type";

    /**
     * Name of the property in the Component-Info.properties file
     * that provides the shutdown ordering for the Component.
     */
    public static final String COMPONENT_SHUTDOWN_PROPERTY = "Component-Shutdown";

    /**
     * Name of the property in the Component-Info.properties file 
     * that provides the fragment type on which the property is runnable.
     */
    public static final String COMPONENT_CAPABILITIES_PROPERTY =
        "Component-Capabilities";

    /**
     * empty private ctor to prevent instantiation.
     */
    private Constants() {}
}
