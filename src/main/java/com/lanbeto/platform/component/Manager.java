package com.lanbeto.platform.component;

import com.lanbeto.ktvm.transaction.DeadlockError;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.NativeRuntime;
import com.lanbeto.platform.ResourceUnavailableException;
import com.lanbeto.platform.Transaction;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;

/**
 * The Manager class manages all components.
 */
public class Manager extends Thread {
    /**
     * The singleton instance of this class.
     */
    private static Manager m_manager;

    /**
     * Array of Components that were loaded. This may not include all
     * components that have been added.
     */
    private final ArrayList<Component> m_components = new ArrayList<Component>();

    /**
     * Whether preApplicationConfigurationTerminate has been called
     */
    private boolean m_preApplicationConfigurationTerminateCalled = false;

    /**
     * The name of the component properties file.
     */
    private final static String PROPERTIES_FILE = "ast.properties";

    /**
     * Node status notifier instance used to manage callbacks from the
     * engine.
     */
    private static NodeNotifier m_nodeNotifier;

    /**
     * The engine name.
     */
    private static final String ENGINE_NAME =
            System.getProperty("com.lanbeto.platform.engine.name");

    /**
     * Variable to track a failure.
     */
    private static ComponentException componentException = null;

    /**
     * Sets the context loader of the thread creating the manager, not of this shutdown thread.
     * getComponents and every Notifier built on this thread read that loader.
     */
    Manager() {
        // Resources are looked up through the system class loader.
        Thread.currentThread().setContextClassLoader(
                ClassLoader.getSystemClassLoader());
    }

    /**
     * Load the components and add a shutdown hook to the running VM.
     */
    static void loadComponents() throws ComponentException {
        // Loading opens its own transaction and must be entered with none active.
        assert !Transaction.isActive();

        // Send an event to the profiler that we're loading components
        long startTime = NativeRuntime.addLifeCycleBeginEvent(
                6,
                "");
        // All components load in one transaction, so a ComponentException from any component rolls
        // back the work of every component.
        new Transaction("loadComponents " + ENGINE_NAME) {
            public void run() throws Rollback {
                try {
                    Log.info("Component loading started");
                    // Only one load per VM. A second call trips this assert when assertions are
                    // enabled.
                    assert m_manager == null;
                    final Manager manager = new Manager();

                    // Create the notifier
                    m_nodeNotifier = NodeNotifier.getNodeNotifier(manager);

                    // get the components
                    manager.getComponents();
                    // Components are kept only after every load succeeds. Post-config-initialize
                    // notifiers run here only on a restart; otherwise they run when the engine
                    // calls NodeNotifier.applicationStarted.
                    manager.doLoadComponents();
                    if (m_nodeNotifier.isRestart()) {
                        manager.applicationStarted();
                    }
                    // Published only on success, so m_manager stays null after a failed load.
                    m_manager = manager;
                    // run() becomes the VM shutdown sequence. It is registered only after a
                    // successful load.
                    Runtime.getRuntime().addShutdownHook(manager);
                    Log.info("Component loading completed");
                } catch (ComponentException ex) {
                    Log.warning("Component loading failed");

                    // Save the exception information. It is thrown outside
                    // the transaction context.
                    componentException = ex;

                    // Rollback the transaction.
                    throw new Transaction.Rollback(ex);
                }
            }
        }.execute();

        // End the profiler event after the transaction completes
        NativeRuntime.addLifeCycleEndEvent(6,
                                           "",
                                           startTime);
        // Thrown after the profiler end event, so the event is closed on failure too. The
        // exception was saved because it could not escape the transaction.
        if (componentException != null) {
            throw componentException;
        }
    }

    /**
     * Shutdown the component system.
     */
    public void run() {
        // Send an event to the profiler that we're starting a component-
        // de-registration sequence:
        long startTime = NativeRuntime.addLifeCycleBeginEvent(
                8,
                "");

        // The flag is set when the engine already delivered preApplicationConfigurationTerminate,
        // so notifiers are not called twice.
        if (!m_preApplicationConfigurationTerminateCalled &&
                !Boolean.getBoolean("com.tibco.ep.dtm.deploy.tool.used")) {
            // If preApplicationConfigurationTerminate has not been called,
            // call it
            // Except when the DtmDeployTool is running this call.
            new Transaction("preApplicationConfigurationTerminate") {
                protected void run() {
                    doPreApplicationConfigurationTerminate();
                }
            }.execute();
        }

        // Phases run in a fixed order: pre, standard, node notifier update, post. Each phase is
        // its own transaction, so a rollback in one phase does not undo earlier phases.
        componentShutdown(Component.ShutdownType.PRE_SHUTDOWN);

        componentShutdown(Component.ShutdownType.STANDARD_SHUTDOWN);

        nodeNotifierDance();

        componentShutdown(Component.ShutdownType.POST_SHUTDOWN);

        // Send an event to the profiler that we're completing a component-
        // de-registration sequence:
        NativeRuntime.addLifeCycleEndEvent(8, "", startTime);
    }

    /**
     * Builds the transaction name. STANDARD_SHUTDOWN gives "component shutdown handler <engine>";
     * other types insert "<value>-" before "shutdown".
     */
    private void componentShutdown(final Component.ShutdownType shutdownType) {
        String shutdownTypeStr = shutdownType == Component.ShutdownType.STANDARD_SHUTDOWN ? "" :
                shutdownType.value() + "-";
        final String tranName = "component " + shutdownTypeStr + "shutdown handler " + ENGINE_NAME;

        new Transaction(tranName) {
            public void run() throws Rollback {
                Log.info(tranName);
                try {
                    unloadComponents(shutdownType);
                } catch (DeadlockError ex) {
                    // Only deadlock type 18 becomes a rollback with ResourceUnavailableException.
                    // Every other DeadlockError propagates to the transaction unchanged.
                    if (ex.getDeadlockType() == 18) {
                        String failure = "Component unloading failed during shutdown. All component unloading work has been " +
                                "rolled back and will not be retried:\n" + ex.getMessage();
                        Log.warning(failure);
                        throw new Rollback(new ResourceUnavailableException(failure));
                    } else {
                        throw ex;
                    }
                }
                Log.info("Component " + shutdownTypeStr + "shutdown completed");
            }

        }.execute();
    }

    /**
     * Loads in ascending ComponentType ordinal. Collections.sort is stable, so components of the
     * same type keep their discovery order.
     */
    void doLoadComponents() throws ComponentException {
        // Sort the component list based on component type. This
        // enforces the control precedence defined for components.
        Collections.sort(m_components, new Comparator<Component>() {
            @Override
            public int compare(Component o1, Component o2) {
                return (o1.getComponentType().ordinal() - o2.getComponentType().ordinal());
            }
        });

        for(Component component: m_components) {
            component.load();
        }
    }

    /**
     * Walks the list in reverse, so later-loaded component types are notified first.
     */
    void applicationStarted() throws ComponentException {
        ListIterator<Component> iter = m_components.listIterator(m_components.size());
        while (iter.hasPrevious()) {
            Component component = iter.previous();
            component.callPostApplicationConfigInitializeNotifiers();
        }
    }

    /**
     * Records the call so run() skips its own terminate pass.
     */
    void preApplicationConfigurationTerminate() {
        m_preApplicationConfigurationTerminateCalled = true;
        doPreApplicationConfigurationTerminate();
    }

    void doPreApplicationConfigurationTerminate() {
        ListIterator<Component> iter = m_components.listIterator(m_components.size());
        while (iter.hasPrevious()) {
            Component component = iter.previous();
            component.callPreApplicationConfigTerminateNotifiers();
        }
    }

    /**
     * Reverse load order. Each component is unloaded only in the phase matching its own shutdown
     * type.
     */
    void unloadComponents(Component.ShutdownType shutdownType) {
        ListIterator<Component> iter = m_components.listIterator(m_components.size());
        while (iter.hasPrevious()) {
            Component component = iter.previous();
            if (shutdownType == component.getShutdownType()) {
                component.unload();
            }
        }
    }

    /**
     * Every ast.properties visible to the context loader is a candidate component.
     */
    private void getComponents() throws ComponentException {
        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        // get all of the property files on the classpath
        Enumeration<URL> resources = null;
        try {
            resources = classLoader.getResources(PROPERTIES_FILE);
        } catch (IOException ex) {
            throw new ComponentException
                    ("Component call to getResources failed", ex);
        }

        if (resources != null) {
            while (resources.hasMoreElements()) {
                final URL url = resources.nextElement();
                addComponent(url);
            }
        }
    }

    void addComponent(URL url) throws ComponentException {
        Component component = new Component(url);
        addComponent(component);
    }

    /**
     * Adding does not load. Components for another fragment type, or with a name already held, are
     * dropped.
     */
    void addComponent(Component component) throws ComponentException {
        if (!component.runsOnThisFragmentType()) {
            Log.debug("Skipping component " + component.getQuotedName() +
                    ". Not supported on this fragment type");
            return;
        }

        if (componentExists(component)) {
            return;
        }

        m_components.add(component);
    }

    /**
     * Load and add a list of components at runtime.
     * @param components the component property file URLs
     * @throws ComponentException when a component fails to load
     */
    public static void addComponentsAtRuntime(List<URL> components)
            throws ComponentException {
        // Throws NullPointerException unless loadComponents has succeeded.
        m_manager.addComponents(components);
    }

    /**
     * Load and add a list of components.
     */
    private void addComponents(List<URL> components)
            throws ComponentException {
        // Duplicates are checked only against components already held.
        final ArrayList<Component> newComponents =
                new ArrayList<Component>();

        for (URL url: components) {
            Component component = new Component(url);
            if (!component.runsOnThisFragmentType()) {
                Log.debug("Skipping component " + component.getQuotedName() +
                        ". Not supported on this fragment type");
                continue;
            }

            if (!componentExists(component)) {
                newComponents.add(component);
            }
        }

        // Sort the new component list based on component type. This
        // enforces control precedence defined for components.
        Collections.sort(newComponents, new Comparator<Component>() {
            @Override
            public int compare(Component o1, Component o2) {
                return (o1.getComponentType().ordinal() - o2.getComponentType().ordinal());
            }
        });

        // A component is added only after its load succeeds. A failure stops the loop, and
        // components loaded before it stay.
        for (Component component: newComponents) {
            component.load();
            m_components.add(component);
        }

        // Re-sort the full component list; unloading walks it in reverse order.
        Collections.sort(m_components, new Comparator<Component>() {
            @Override
            public int compare(Component o1, Component o2) {
                return (o1.getComponentType().ordinal() - o2.getComponentType().ordinal());
            }
        });
    }

    void addComponent(URL url, String engineAffinity) throws ComponentException {
        Component component = new Component(url,
                ComponentCapability.fromString(engineAffinity));
        addComponent(component);
    }

    String[] loadedComponentsList() {
        String compNames[] = new String[m_components.size()];
        for(int i = 0; i < m_components.size(); i++) {
            compNames[i] = m_components.get(i).getName();
        }
        return compNames;
    }

    /**
     * Matches by name only; the first component found keeps the name.
     */
    private boolean componentExists(Component component) {
        for (Component compAlreadyFound: m_components) {
            if (compAlreadyFound.getName().equals(component.getName())) {
                Log.info("Skipping component " + component.getQuotedName() +
                        " from " + component.getFileName() +
                        ". It has already been found in " +
                        compAlreadyFound.getFileName());
                return true;
            }
        }
        return false;
    }

    /**
     * A notifier that still exists gets its restart flag set, so the next load on this engine
     * takes the restart path. The static reference is then cleared, so a second call fails the
     * assert above.
     */
    private void nodeNotifierDance() {
        assert m_nodeNotifier != null;
        new Transaction("nodeNotifierDance") {
            protected void run() {

                // Flag a restart if the node notifier still exists.
                if (!ManagedObject.isEmpty(m_nodeNotifier)) {
                    m_nodeNotifier.restart();
                }

                // We no longer need the node notifier. Delete all references
                // to it.
                m_nodeNotifier = null;
            }
        }.execute();
    }

    NodeNotifier getNodeNotifier() {
        return m_nodeNotifier;
    }

    void setNodeNotifier(NodeNotifier nodeNotifier) {
        m_nodeNotifier = nodeNotifier;
    }
}
