package com.lanbeto.platform.component;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.switchadmin.NodeStatusNotifier;

/**
 * Node status notifier instance used to manage callbacks from the
 * engine.
 */
@Key(name = "ByEngine", fields = { "m_engine" } )
final class NodeNotifier extends NodeStatusNotifier {

    /**
     * Load or create a NodeNotifier instance
     */
    static NodeNotifier getNodeNotifier(Manager manager) {
        // One persistent notifier per engine, keyed by engine name through the ByEngine key.
        KeyManager<NodeNotifier> km = new KeyManager<NodeNotifier>();
        KeyQuery<NodeNotifier> kq =
            km.createKeyQuery(NodeNotifier.class, "ByEngine");
        KeyFieldValueList fvl = new KeyFieldValueList();
        KeyFieldValueList defaults = new KeyFieldValueList();

        // Create and/or load the node notifier for this engine
        String engine =
            System.getProperty("com.lanbeto.platform.engine.name");
        fvl.add("m_engine", engine) ;
        kq.defineQuery(fvl);
        defaults.add("m_restart", false);
        // Returns the existing notifier, or creates one with m_restart false. A first start
        // therefore reports no restart.
        NodeNotifier n =
            kq.getOrCreateSingleResult(LockMode.NOLOCK, defaults);
        // Binds the notifier to the manager of the current process, so engine callbacks reach it.
        n.m_manager = manager;
        return n;
    }

    /**
     * Query whether the node restarted or not.
     *
     * @return True if the node restarted. Otherwise, false.
     */
    boolean isRestart() {
        return m_restart;
    }

    /**
     * Set to reflect node restart.
     */
    void restart() {
        m_restart = true;
    }

    // Returns 0 on success or when no manager is bound. Returns -1, with the exception message in
    // errorMessage, when a notifier fails.
    protected int applicationStarted(OutParameter<String> errorMessage) {
        int rc = 0;

    	// The Manager may be null here.
        if (m_manager == null) return rc;

        try {
            m_manager.applicationStarted();
        } catch (ComponentException e) {
            rc = -1;
            errorMessage.setValue(e.getMessage());
        }
        return rc;
    }

    protected void preApplicationConfigurationTerminate() {

        // The Manager may be null here.
        if (m_manager != null) {
            // Goes through the manager so its flag stops run() from repeating the terminate pass.
            m_manager.preApplicationConfigurationTerminate();
        }
    }

    protected int preApplicationConfigurationActivate(OutParameter<String> errorMessage) {
        return 0;
    }

    protected int postApplicationConfigurationTerminate(OutParameter<String> errorMessage) {
        return 0;
    }

    protected void preApplicationInstallConfigurationActivate() {
    }

    protected void postApplicationInstallConfigurationActivate() {
    }

    protected void preApplicationInstallConfigurationTerminate() {
    }

    protected void postApplicationInstallConfigurationTerminate() {
    }

    protected String getEngineName() {
        return m_engine;
    }

    private NodeNotifier(String engine,
            Manager manager) {

        m_manager = manager;
        m_engine = engine;
    }

    private boolean m_restart = false;
    private @ByReference Manager m_manager;
    private final String m_engine;
}
