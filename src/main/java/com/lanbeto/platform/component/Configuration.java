package com.lanbeto.platform.component;

import com.lanbeto.platform.switchadmin.ConfigurationException;

/**
 * This class manages a configuration for a component and an application:
 * it loads and activates a configuration file, and later deactivates
 * and removes it.
 */
class Configuration
{
    /**
     * Records the configuration file to load for the specified Application
     * or Component name.
     * @param componentName name of the component or application this configuration belongs to.
     * @param fileName name of the file having configuration data.
     */
    Configuration(String componentName, String fileName)
    {
        m_componentName = componentName;
        m_sourceFileName = fileName;
    }

    /**
     * This method loads and activates a configuration.
     * @throws ComponentException if the configuration cannot be loaded or activated.
     */
    void loadAndActivate() throws ComponentException
    {
        // Load and activate form one step. If activation fails, m_config still holds the loaded
        // configuration. Only the message of the ConfigurationException is carried into
        // ComponentException.
        try
        {
            m_config = com.lanbeto.platform.switchadmin.Configuration.loadResource(m_sourceFileName, null);
            m_config.activate();
        }
        catch (ConfigurationException ex)
        {
            throw new ComponentException("Failed loading and activating configuration file " +
                m_sourceFileName + " from component " +
                m_componentName + ": " + ex.getMessage());
        }
    }

    /**
     * This method deactivates and removes the configuration; a failure
     * is logged as a warning.
     **/
    void deactivateAndRemove()
    {
        // A failed deactivate skips remove. Either failure is only logged as a warning and never
        // thrown, so the caller can go on unloading other configurations.
        try
        {
            m_config.deactivate();
            m_config.remove();
        }
        catch (ConfigurationException ex)
        {
            Log.warning("Deactivation of configuration " +
                m_sourceFileName + " from component " +
                m_componentName + " failed: " + ex.getMessage() +
                "\nComponent deactivation continuing.");
        }
    }

    /**
     * No default constructor.
     */
    private Configuration()
    {
        
    }
    
    /**
     * Name of the component or application this configuration belongs to.
     */
    private String m_componentName;
    
    /**
     * Name of the file having configuration data.
     */
    private String m_sourceFileName;
    
    /**
     * configuration loaded from specified file.
     */
    private com.lanbeto.platform.switchadmin.Configuration m_config;
    
}
