package com.lanbeto.platform.component;

import com.lanbeto.platform.NativeRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Properties;

/**
 * <p>
 * A component described by a Component-Info.properties file, with its
 * configuration files and notifiers.
 * </p>
 *
 */
class Component
{
    /**
     * Component type. A component types describes when in the life cycle of
     * the server a component will be started, relative to other components.
     */
    enum ComponentType
    {
        /**
         * A system component is a component that must be loaded first before
         * any others, and shut down after any others.
         */
        SYSTEM_COMPONENT("system"),
        /**
         * A Framework component is loaded before an application and
         * shutdown after an application.
         */
        FRAMEWORK_COMPONENT("framework"),
        /**
         * An Application component is loaded after a framework component
         * is loaded and shutdown before a framework component.
         */
        APPLICATION_COMPONENT("application"),
        /**
         * A user component is loaded after an application component is
         * loaded and shutdown before an application component.
         */
        USER_COMPONENT("user");

        /**
         * Returns the component type's string value.
         */
        String value()
        {
            return m_type;
        }
        private final String m_type;

        /**
         * Constructor.
         * @param type string form of the component type
         */
        private ComponentType(String type)
        {
            m_type = type;
        }
    }

    /**
     * Shutdown type. Determines when a component will be stopped relative 
     * to other components.
     * The default shutdown time is STANDARD_SHUTDOWN.
     */
    enum ShutdownType
    {
        /**
         * A standard shutdown component is loaded and unloaded in component 
         * type order.
         */
        STANDARD_SHUTDOWN("standard"),
        /**
         * A post-shutdown component is unloaded after standard and 
         * pre-shutdown components. If there is no matching component load, 
         * post-shutdown is equivalent to standard shutdown.
         */
        POST_SHUTDOWN("post"),
        /**
         * A pre-shutdown component is unloaded prior to standard shutdown 
         * components. If there is no matching component load, pre-shutdown 
         * is equivalent to standard shutdown.
         */
        PRE_SHUTDOWN("pre");

        /**
         * Returns the shutdown ordering string value.
         */
        String value()
        {
            return m_type;
        }
        private final String m_type;

        /**
         * Constructor.
         * @param type string form of the shutdown ordering
         */
        private ShutdownType(String type)
        {
            m_type = type;
        }
    }

    /**
     * Constructor.
     * @param url the URL of the Component-Info.properties file
     * @throws ComponentException if the Component-Info.properties file is
     * missing or invalid
     * @throws NullPointerException if <code>url</code> is null
     */
    Component(URL url) throws ComponentException
    {
        doCTOR(url, null);
    }
    
    /**
     * Constructor.
     * @param url the URL of the Component-Info.properties file
     * @param capability The capability associated with the fragment
     * that owns this component.
     * @throws ComponentException if the Component-Info.properties file is
     * missing or invalid
     * @throws NullPointerException if <code>url</code> is null
     */
    Component(URL url, ComponentCapability capability) throws ComponentException
    {
        doCTOR(url, capability);
    }
    
    /**
     * Both constructors share this body. Type and shutdown are reset to USER_COMPONENT and
     * STANDARD_SHUTDOWN so that a missing Component-Type or Component-Shutdown key keeps them. A
     * null url throws NullPointerException at getFile, before anything is opened.
     */
    private void doCTOR(URL url, ComponentCapability capability) throws ComponentException
    {
        componentType = ComponentType.USER_COMPONENT;
        shutdownType = ShutdownType.STANDARD_SHUTDOWN;
        propertiesFile = url;
        fileName = url.getFile();
        Properties properties = openProperties();
        // readComponentName throws when Component-Name is absent, so name and quotedName are never
        // null once construction succeeds.
        name = readComponentName(properties);
        quotedName = "\"" + name + "\"";
        // We need to determine this before calling readProperties().
        initializeEngineCapability(capability);
        readProperties(properties);
    }
    
    /**
     * Decides whether this component loads on the current fragment. An empty list matches any
     * engine. A listed capability equal to the engine capability matches. Base matches every
     * engine except System. EventFlow also matches TCS and LiveView engines. Example: list
     * [EventFlow] on a LIVEVIEW engine gives true, while list [Base] on a SYSTEM engine gives
     * false.
     */
    boolean runsOnThisFragmentType()
    {
        // Empty capability list means the Component will run on any 
        // fragment with which it is packaged.
        if(m_capabilityList.isEmpty()) {
            return(true);
        }

        for(ComponentCapability compCap : m_capabilityList) {
            // Where this Component really matters:  if its capability list
            // contains 'System', then it runs only on System fragments.
            // Otherwise it runs on any combination of EventFlow/TCS/LiveView.
            if(compCap == m_engineCapability) {
                return(true);
            }
            // Take care of the special cases (BASE and EVENTFLOW).
            switch(compCap) {
                case BASE:
                    if(m_engineCapability != ComponentCapability.SYSTEM) {
                        return(true);
                    }
                    break;
                    
                case EVENTFLOW:
                    // A BASE or SYSTEM engine does not match an EventFlow entry, so the loop goes
                    // on to the next listed capability.
                    switch(m_engineCapability) {
                        case TCS:
                        case LIVEVIEW:
                            return(true);
                    }
                    break;
            }
        }
        // No listed capability matched the engine capability.
        return(false);
    }
    
    /**
     * This method loads a component's configuration.
     * @throws ComponentException if the component cannot be loaded
     */
    void load() throws ComponentException
    {
        Log.debug("Loading component " + quotedName + " from " + fileName);
        Log.info("Loading component " + quotedName);

        // Add a begin life cycle event for the component
        long startTime = NativeRuntime.addLifeCycleBeginEvent(7, name);

        // Notifiers are created and their preConfigurationInitialize runs before any configuration
        // file loads, and postConfigurationInitialize runs after all have loaded. An exception
        // from any step propagates out of load, so the end life cycle event is not added.
        createNotifiers();
        callPreConfigInitializeNotifiers();
        loadConfiguration();
        callPostConfigInitializeNotifiers();

        // Add an end life cycle event for the component
        NativeRuntime.addLifeCycleEndEvent(7, name, startTime);
    }

    /**
     * This method unloads a component's configuration.
     */
    void unload()
    {
        Log.info("Unloading component " + quotedName);

        // Add a begin life cycle event for the component
        long startTime = NativeRuntime.addLifeCycleBeginEvent(9, name);

        // Unload mirrors load: pre-terminate notifiers run first, then configurations in reverse
        // load order, then post-terminate notifiers. None of these steps throws a checked
        // exception.
        callPreConfigTerminateNotifiers();
        unloadConfiguration();
        callPostConfigTerminateNotifiers();
        Log.info("Component " + quotedName + " unloaded");

        // Add an end life cycle event for the component
        NativeRuntime.addLifeCycleEndEvent(9, name, startTime);
    }

    /**
     * Runs notifiers in creation order. The first exception stops the loop, and later notifiers
     * are not called.
     */
    void callPostApplicationConfigInitializeNotifiers() throws ComponentException
    {
        for (Notifier notifier : m_notifiers) {
            notifier.postApplicationConfigurationInitialize();
        }
    }

    /**
     * Unlike the other terminate calls, this runs notifiers in creation order, not in reverse.
     */
    void callPreApplicationConfigTerminateNotifiers()
    {
        for (Notifier notifier : m_notifiers) {
            notifier.preApplicationConfigurationTerminate();
        }
    }

    /**
     * Returns the component's name.
     * @return the component's name.
     */
    String getName()
    {
        return name;
    }

    /**
     * Returns the component's name that is enclosed in double quotes ("").
     * @return the component's name that is enclosed in double quotes ("").
     */
    String getQuotedName()
    {
        return quotedName;
    }

    /**
     * Returns the name of the component's properties file.
     * @return the name of the component's properties file.
     */
    String getFileName()
    {
        return fileName;
    }

    /**
     * Returns the component type.
     * @return the component type.
     */
    ComponentType getComponentType()
    {
        return componentType;
    }

    /**
     * Returns the shutdown type.
     * @return the shutdown type.
     */
    ShutdownType getShutdownType()
    {
        return shutdownType;
    }
    
    /**
     * Opens and loads the  Component-Info.properties file.
     * @return the  Component-Info.properties file
     * @throws ComponentException if the  Component-Info.properties file cannot be opened
     * or loaded
     */
    private Properties openProperties() throws ComponentException
    {
        Properties properties = new Properties();
        try {
            try (InputStream is = propertiesFile.openStream()) {
                properties.load(is);
            }
        } catch(IllegalArgumentException | IOException ex) {
            throw new ComponentException("Load of " + propertiesFile + " failed:", ex);
        }
        return properties;
    }

    /**
     * This method reads the 'Component-Name' property from
     * Component-Info.properties.
     * @param properties the Component-Info.properties properties
     * @throws ComponentException if the Component-Name property cannot be found
     */
    private String readComponentName(Properties properties) throws ComponentException
    {
        String componentName = properties.getProperty(Constants.COMPONENT_NAME_PROPERTY);
        // Only an absent key fails here; any present value becomes the name.
        if (componentName == null)
        {
            throw new ComponentException("Load of " + propertiesFile + " failed:" +
                " " + Constants.COMPONENT_NAME_PROPERTY + " property not found.");
        }
        return componentName;
    }

    /**
     * Reads and processes the Component-Info.properties values.
     * @param properties the Component-Info.properties properties
     * @throws ComponentException if a Component-Info.properties value is invalid
     */
    private void readProperties(Properties properties) throws ComponentException
    {
        // Each reader leaves its field unchanged when its key is absent, so the defaults set in
        // doCTOR apply. Capability parsing runs last, and its error message uses name, which is
        // already set.
        readConfigurationProperty(properties);
        readNotifiersProperty(properties);
        readTypeProperty(properties);
        readShutdownProperty(properties);
        readCapabilityProperty(properties);
    }

    /**
     * This method reads the 'Configuration-Files' property from
     * Component-Info.properties.
     * @param properties the Component-Info.properties properties
     */
    private void readConfigurationProperty(Properties properties)
    {
        String property = properties.getProperty(Constants.CONFIGURATION_FILES_PROPERTY);
        if (property != null)
        {
            // Splits on commas and drops whitespace around each comma. Example: "a.conf , b.conf"
            // gives ["a.conf", "b.conf"].
            m_configurationFiles = property.split("[\\s]*,[\\s]*");
            for(String configFile: m_configurationFiles) {
                Log.debug("Adding configuration file " + configFile + " to component " + quotedName);
            }
        }
    }

    /**
     * This method reads the 'Component-Notifiers' property from
     * Component-Info.properties.
     * @param properties the Component-Info.properties properties
     */
    private void readNotifiersProperty(Properties properties)
    {
        String property = properties.getProperty(Constants.COMPONENT_NOTIFIERS_PROPERTY);
        if (property != null)
        {
            // Same split rule as Configuration-Files. Each entry is a class name that
            // createNotifiers loads later.
            m_componentNotifiers = property.split("[\\s]*,[\\s]*");
        }
    }

    /**
     * This method reads the 'Component-Type' property from
     * Component-Info.properties.
     * @param properties the Component-Info.properties properties
     */
    private void readTypeProperty(Properties properties)
    {
        String property = properties.getProperty(Constants.COMPONENT_TYPE_PROPERTY);
        if (property != null)
        {
            // Matching is case-insensitive. Any unrecognised value falls back to USER_COMPONENT
            // rather than failing.
            property = property.toLowerCase();
            if (property.equals(ComponentType.SYSTEM_COMPONENT.value()))
            {
                componentType = ComponentType.SYSTEM_COMPONENT;
            }
            else if (property.equals(ComponentType.FRAMEWORK_COMPONENT.value()))
            {
                componentType = ComponentType.FRAMEWORK_COMPONENT;
            }
            else if (property.equals(ComponentType.APPLICATION_COMPONENT.value()))
            {
                componentType = ComponentType.APPLICATION_COMPONENT;
            }
            else
            {
                componentType = ComponentType.USER_COMPONENT;
            }
        }
    }

    /**
     * This method reads the 'Component-Shutdown' property from
     * Component-Info.properties.
     * @param properties the Component-Info.properties properties
     */
    private void readShutdownProperty(Properties properties)
    {
        String property = properties.getProperty(Constants.COMPONENT_SHUTDOWN_PROPERTY);
        if (property != null)
        {
            // Matching is case-insensitive. Any unrecognised value falls back to STANDARD_SHUTDOWN
            // rather than failing.
            property = property.toLowerCase();
            if (property.equals(ShutdownType.POST_SHUTDOWN.value()))
            {
                shutdownType = ShutdownType.POST_SHUTDOWN;
            }
            else if (property.equals(ShutdownType.PRE_SHUTDOWN.value()))
            {
                shutdownType = ShutdownType.PRE_SHUTDOWN;
            }
            else
            {
                shutdownType = ShutdownType.STANDARD_SHUTDOWN;
            }
        }
    }

    /**
     * This method initializes the EngineCapability for this Component.
     * If <code>capability</code> is not null, just use it;
     * otherwise we get it from the system properties.
     * @param capability if non-null, use this value and return.
     * @throws ComponentException if "com.tibco.ep.dtm.fragment.type" is invalid.
     */
    private void initializeEngineCapability(ComponentCapability capability) throws ComponentException
    {
        // Precedence is the explicit capability, then the engine name, then the fragment-type
        // system property. An absent property means BASE, and an unknown fragment type throws
        // ComponentException.
        if (capability != null)
        {
            m_engineCapability = capability;
        }
        else if ("System::administration".equals(ENGINE_NAME))
        {
            m_engineCapability = ComponentCapability.SYSTEM;
        }
        else
        {
            String engineCapabilityStr =
                System.getProperty("com.tibco.ep.dtm.fragment.type");
            if (engineCapabilityStr == null)
            {
                // Assume Base
                m_engineCapability = ComponentCapability.BASE;
            }
            else
            {
                m_engineCapability =
                    ComponentCapability.fromFragmentType(engineCapabilityStr);
            }
        }
    }
    
    /**
     * This method reads and processes 'Component-Capabilities' property
     * from Component-Info.properties.
     * @param properties the Component-Info.properties properties
     * @throws ComponentException if 'Component-Capabilities' is invalid
     */
    private void readCapabilityProperty(Properties properties) throws ComponentException
    {
        String property = properties.getProperty(Constants.COMPONENT_CAPABILITIES_PROPERTY);
        if (property == null)
        {
            return;
        }

        // Remove any whitespace characters from the property.
        property = property.replaceAll("\\s+", "");
        
        // Split on the commas...  There should be at least one.
        for (String capabilityElement : property.split(","))
        {
            try
            {
                m_capabilityList.add(ComponentCapability.fromString(capabilityElement));
            }
            catch(ComponentException ex)
            {
                // The component name is added to the message; only the original message is kept,
                // not its exception.
                throw new ComponentException("Component " + this.name +
                    ": invalid " + Constants.COMPONENT_CAPABILITIES_PROPERTY +
                    ": " + ex.getMessage());
            }
        }
    }
    
    /**
     * This method loads and instantiates the component's notifiers.
     * @throws ComponentException if one of the notifiers cannot be loaded or used
     */
    private void createNotifiers() throws ComponentException
    {
        if (m_componentNotifiers == null)
        {
            return;
        }

        Class<?> notifierClass = null;
        Notifier notifier = null;                    
        for (String notifierName : m_componentNotifiers)
        {
            Log.debug("Creating notifier " + notifierName + " from component " + quotedName);

            try
            {
                // Notifier classes are always looked up through the system class loader and
                // initialized by forName, so their static initializers run here.
                ClassLoader loader = ClassLoader.getSystemClassLoader();
                notifierClass = Class.forName(notifierName, true, loader);
            }
            catch (ClassNotFoundException ex)
            {
                Log.warning("Classloader " + Thread.currentThread().getContextClassLoader() + 
                    " cannot find component notifier class " + notifierName);
                throw new ComponentException(
                    "Notifier class " + notifierName +
                    " from component " + quotedName + " not found: " + ex);

            }
            
            // Checked before construction, so no constructor of a non-Notifier class is run.
            if (!Notifier.class.isAssignableFrom(notifierClass))
            {
                throw new ComponentException("Notifier class " + notifierName +
                    " from component " + quotedName + " is not a subclass of " +
                    "com.lanbeto.platform.component.Notifier");
            }

            try
            {
                // Only reflection failures arrive as CannotConstruct. An Error or RuntimeException
                // thrown by the notifier's constructor propagates as is, not as
                // ComponentException.
                notifier = (Notifier)invokeConstructor(notifierClass);
            }
            catch (CannotConstruct ex)
            {
                throw new ComponentException("Failed creating notifier class " + notifierName +
                    " from component " + quotedName + ": " + ex);                
            }

            // Notifiers keep property order; the terminate calls walk this list backwards.
            m_notifiers.add(notifier);
        }
    }

    /**
     * This method loads the component's configuration source files.
     * @throws ComponentException if the configuration cannot be loaded
     */
    private void loadConfiguration() throws ComponentException
    {
        if (m_configurationFiles == null)
        {
            return;
        }

        // Files load and activate in property order. A failure stops the loop, and later files are
        // not loaded.
        for(String configFile: m_configurationFiles) 
        {        
            Configuration configuration = new Configuration(name, configFile);
            m_configurations.add(configuration);
            configuration.loadAndActivate();
        }        
    }

    /**
     * This method unloads the component's configuration and sources.
     */
    private void unloadConfiguration()
    {        
        // Remove in reverse order of the entries in m_configurations.
        for(ListIterator<Configuration> iter = m_configurations.listIterator(m_configurations.size()); iter.hasPrevious(); ) {
            Configuration configuration = iter.previous();
            // deactivateAndRemove logs failures instead of throwing, so every configuration is
            // visited.
            configuration.deactivateAndRemove();
        } 
    }

    /**
     * Calls the pre-configuration load notifiers in this component.
     * @throws ComponentException if one of the notifiers fails
     */
    private void callPreConfigInitializeNotifiers() throws ComponentException
    {
        for (Notifier notifier : m_notifiers)
        {
            notifier.preConfigurationInitialize();
        }
    }

    /**
     * Calls the post-configuration load notifiers in this component.
     * @throws ComponentException if one of the notifiers fails
     */
    private void callPostConfigInitializeNotifiers() throws ComponentException
    {
        for (Notifier notifier : m_notifiers)
        {
            notifier.postConfigurationInitialize();
        }
    }
    
    /**
     * Calls the pre-configuration terminate notifiers in this component,
     * in reverse of calling preConfigurationInitialize.
     */
    private void callPreConfigTerminateNotifiers()
    {
        for (ListIterator<Notifier> iter = m_notifiers.listIterator(m_notifiers.size()); iter.hasPrevious(); )
        {
            Notifier notifier = iter.previous();
            // Runs in reverse creation order, so the last notifier created is the first told of
            // termination.
            notifier.preConfigurationTerminate();
        }
        
    }

    /**
     * Calls the post-configuration terminate notifiers in this component,
     * in reverse of calling postConfigurationInitialize. 
     */
    private void callPostConfigTerminateNotifiers()
    {
        for (ListIterator<Notifier> iter = m_notifiers.listIterator(m_notifiers.size()); iter.hasPrevious(); )
        {
            Notifier notifier = iter.previous();
            notifier.postConfigurationTerminate();                        
        }
    }

    /**
     * Error raised when a class cannot be constructed through reflection.
     */
    private static class CannotConstruct extends Error
    {
        /**
         * Extends Error so it needs no throws clause on callers; createNotifiers catches it
         * explicitly to turn it into ComponentException.
         */
        public static final long serialVersionUID = 1L;
        CannotConstruct(String msg, Throwable cause)
        {
            super(msg, cause);
        }
    }
    
    /**
     * This method invokes a constructor for a class if one exists.
     * @param cls Class to invoke constructor for
     * @return the constructed object.
     * @throws CannotConstruct if the constructor cannot be accessed or invoked
     */
    private Object invokeConstructor(Class<?> cls) throws CannotConstruct
    {
        // Uses the first declared no-argument constructor of any access level; setAccessible lets
        // private and package-private ones run. A checked exception from the constructor is
        // wrapped in CannotConstruct, while an Error or RuntimeException is rethrown unwrapped so
        // the caller sees the original.
        try
        {
            Constructor<?> dc = null;
            Constructor<?>[] clist = cls.getDeclaredConstructors();
            for (Constructor<?> c : clist) {
                if (c.getParameterCount() == 0) {
                    dc = c;
                    break;
                }
            }
            if (dc == null) {
                throw new CannotConstruct("no no-argument constructor", null);
            }
            dc.setAccessible(true);
            return dc.newInstance();
        }
        catch(InstantiationException ex)
        {
            throw new CannotConstruct("reflection error: " + ex.getMessage(), ex);
        }
        catch(InvocationTargetException ex)
        {
            Throwable cause = ex.getCause();
            if (cause instanceof Error)
            {
                throw (Error)cause;
            }
            else if (cause instanceof RuntimeException)
            {
                throw (RuntimeException)cause;
            }
            throw new CannotConstruct("reflection error: " + ex.getMessage(), ex);
        }
        catch (IllegalAccessException ex)
        {
            throw new CannotConstruct("access error: " + ex.getMessage(), ex);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // private data
    //////////////////////////////////////////////////////////////////////////

    /**
     * The component's name.
     */
    private String name;

    /**
     * The component's name enclosed in double quotes.
     */
    private String quotedName;

    /**
     * The name of the component properties file.
     */
    private String fileName;

    /**
     * The URL of the component's propertiesFile file.
     */
    private URL propertiesFile;

    /**
     * Component's type.
     */
    private ComponentType componentType = ComponentType.USER_COMPONENT;

    /**
     * Component's shutdown ordering. 
     */
    private ShutdownType shutdownType = ShutdownType.STANDARD_SHUTDOWN;
    
    /**
     * EngineCapability for the fragment on which this Component
     * is running.
     */
    private ComponentCapability m_engineCapability;

    /**
     * Component's configuration files.
     */
    private String[] m_configurationFiles;
   
    /**
     * Component's notifiers.
     */
    private String[] m_componentNotifiers;

    /**
     * The list of Capabilities for the fragment from which this
     * Component is runnable.  The purpose of this information
     * is to know whether or not it a particular Component should
     * be loaded in a particular fragment.
     */
    private final ArrayList<ComponentCapability> m_capabilityList = new ArrayList<ComponentCapability>();
    
    /**
     * Configurations created when the component was loaded.
     */
    private final ArrayList<Configuration> m_configurations = new ArrayList<Configuration>();

    /**
     * Notifiers created when the component was loaded.
     */
    private final ArrayList<Notifier> m_notifiers = new ArrayList<Notifier>();

    /**
     * The name of the engine.
     */
    private static final String ENGINE_NAME =
        System.getProperty("com.lanbeto.platform.engine.name");
    
}
