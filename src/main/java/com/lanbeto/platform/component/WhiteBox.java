package com.lanbeto.platform.component;

import java.net.URL;

/**
 * This WhiteBox class exists to provide some hooks for internal testcases
 * to manipulate the component system in ways that would not be possible in
 * a deployed box, as the component system has hidden most of these methods
 * from its public interface.
 */
public class WhiteBox {

    /**
     * The manager is neither published as m_manager nor registered as a shutdown hook.
     * Post-config-initialize notifiers run every time, not only on restart.
     */
    public static Object loadComponent(URL lanbetoProperties) throws ComponentException {
        Manager manager = new Manager();

        manager.addComponent(lanbetoProperties);
        manager.doLoadComponents();
        manager.applicationStarted();
        return manager;
    }

    public static Object loadComponent(URL lanbetoProperties, String engineAffinity) throws ComponentException {
        Manager manager = new Manager();

        manager.addComponent(lanbetoProperties, engineAffinity);
        manager.doLoadComponents();
        manager.applicationStarted();
        return manager;
    }

    /**
     * Duplicate names in the array keep the first URL.
     */
    public static Object loadComponents(URL[] lanbetoPropertiesList) throws ComponentException {
        Manager manager = new Manager();

        for (URL compURL: lanbetoPropertiesList) {
            manager.addComponent(compURL);
        }
        manager.doLoadComponents();
        manager.applicationStarted();
        return manager;
    }

    public static String[] loadedComponentsList(Object managerObject) {
        Manager manager = (Manager)managerObject;
        return manager.loadedComponentsList();
    }

    public static void unloadComponent(Object managerObject) {
        Manager manager = (Manager)managerObject;
        // Only components declaring POST_SHUTDOWN are unloaded.
        manager.unloadComponents(Component.ShutdownType.POST_SHUTDOWN);
    }

    // Runs the manager's shutdown sequence, then restores the node notifier
    // that the shutdown cleared.
    public static void shutdown(Object managerObject) {
        Manager manager = (Manager)managerObject;
        NodeNotifier nodeNotifier = manager.getNodeNotifier();
        // run() clears the shared notifier. Restoring it lets a later shutdown pass the assert in
        // nodeNotifierDance.
        manager.run();
        manager.setNodeNotifier(nodeNotifier);
    }

    /**
     * Sets the jar that will be the source of component properties for the duration of component loading.
     * @param name a JAR file or a resource path in the classpath.
     */
    public static void setTargetName(String name) {
        // Read by Notifier.getTargetName and getTargetArchive.
        System.setProperty("com.lanbeto.platform.component.target.name", name);
    }

    /**
     * Reverses the actions of {@code setTargetName}.
     */
    public static void clearTargetName() {
        System.clearProperty("com.lanbeto.platform.component.target.name");
    }

    /**
     * Sets the runtime parameters to be used by notifiers during component loading.
     * @param parameters an array of String to set as runtime arguments to
     * the notifiers.
     */
    public static void setTargetParameters(String[] parameters) {
        // An empty array leaves any earlier value in place rather than clearing it.
        if (parameters.length == 0) {
            return;
        }
        // Example: {"a","b"} builds "a,b," and the last character is cut, giving "a,b". A
        // parameter containing a comma reads back as several parameters.
        final StringBuilder stringBuilder = new StringBuilder();
        for (String param: parameters) {
            stringBuilder.append(param);
            stringBuilder.append(Notifier.TargetParametersPropertySeparator);
        }
        final String parametersString = stringBuilder.toString();
        System.setProperty("com.lanbeto.platform.component.target.parameters",
                           parametersString.substring(0, parametersString.length() - 1));
    }

    /**
     * Reverses the actions of {@code setTargetParameters}.
     */
    public static void clearTargetParameters() {
        System.clearProperty("com.lanbeto.platform.component.target.parameters");
    }
}
