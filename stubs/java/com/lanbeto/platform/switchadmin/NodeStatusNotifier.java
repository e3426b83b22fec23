// Stand-in for the engine: the base of the managed objects that hear of a node's application
// status, and the engine's delivery of that status to every stored one.
package com.lanbeto.platform.switchadmin;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.OutParameter;

public abstract class NodeStatusNotifier {
    protected NodeStatusNotifier() {
    }

    protected abstract int applicationStarted(OutParameter<String> errorMessage);

    protected abstract void preApplicationConfigurationTerminate();

    protected abstract int preApplicationConfigurationActivate(OutParameter<String> errorMessage);

    protected abstract int postApplicationConfigurationTerminate(OutParameter<String> errorMessage);

    protected abstract void preApplicationInstallConfigurationActivate();

    protected abstract void postApplicationInstallConfigurationActivate();

    protected abstract void preApplicationInstallConfigurationTerminate();

    protected abstract void postApplicationInstallConfigurationTerminate();

    protected abstract String getEngineName();

    /**
     * Tells every stored notifier that the application started, stopping at the first failure.
     * @param errorMessage receives the failing notifier's message
     * @return 0, or the failing notifier's return code
     */
    public static int deliverApplicationStarted(OutParameter<String> errorMessage) {
        for (NodeStatusNotifier notifier : ManagedObject.stored(NodeStatusNotifier.class)) {
            int rc = notifier.applicationStarted(errorMessage);
            if (rc != 0) {
                return rc;
            }
        }
        return 0;
    }

    /**
     * Tells every stored notifier that the application is stopping.
     */
    public static void deliverPreApplicationConfigurationTerminate() {
        for (NodeStatusNotifier notifier : ManagedObject.stored(NodeStatusNotifier.class)) {
            notifier.preApplicationConfigurationTerminate();
        }
    }
}
