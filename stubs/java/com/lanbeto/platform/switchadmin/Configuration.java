// Stand-in for the engine: a configuration file read from a class loader, moved through the
// states active, inactive and removed. The engine would apply its content; this one only reads
// it and prints each change of state on standard output.
package com.lanbeto.platform.switchadmin;

import java.io.IOException;
import java.io.InputStream;

public class Configuration {
    private enum State { LOADED, ACTIVE, INACTIVE, REMOVED }

    private final String m_name;
    private State m_state = State.LOADED;

    private Configuration(String name) {
        m_name = name;
    }

    /**
     * Reads a configuration resource.
     * @param name the resource name
     * @param loader the loader to read it with; null for the thread's context loader
     * @throws ConfigurationException when the resource is missing or cannot be read
     */
    public static Configuration loadResource(String name, ClassLoader loader)
            throws ConfigurationException {
        if (loader == null) {
            loader = Thread.currentThread().getContextClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(name)) {
            if (in == null) {
                throw new ConfigurationException("configuration " + name + " not found");
            }
            in.readAllBytes();
            return new Configuration(name);
        } catch (IOException ex) {
            throw new ConfigurationException("configuration " + name + " cannot be read: " + ex);
        }
    }

    public void activate() throws ConfigurationException {
        move(State.LOADED, State.ACTIVE, "activated");
    }

    public void deactivate() throws ConfigurationException {
        move(State.ACTIVE, State.INACTIVE, "deactivated");
    }

    public void remove() throws ConfigurationException {
        move(State.INACTIVE, State.REMOVED, "removed");
    }

    private void move(State from, State to, String change) throws ConfigurationException {
        if (m_state != from) {
            throw new ConfigurationException("configuration " + m_name + " is " +
                    m_state.name().toLowerCase() + ", not " + from.name().toLowerCase());
        }
        m_state = to;
        System.out.println("Configuration " + m_name + " " + change);
    }
}
