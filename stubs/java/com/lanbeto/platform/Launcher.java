// Stand-in for the engine: does the engine's part at a node's start and stop. It names the node,
// loads the components, tells them the application started and is stopping, and returns, so the
// JVM's exit runs the component manager's shutdown hook.
package com.lanbeto.platform;

import com.lanbeto.platform.component.ComponentException;
import com.lanbeto.platform.switchadmin.NodeStatusNotifier;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Throwable {
        if (System.getProperty("com.lanbeto.platform.engine.name") == null) {
            System.setProperty("com.lanbeto.platform.engine.name", "A.node");
        }

        // The engine reaches the package-private loader as native code would.
        Method loadComponents = Class.forName("com.lanbeto.platform.component.Manager")
                .getDeclaredMethod("loadComponents");
        loadComponents.setAccessible(true);
        try {
            loadComponents.invoke(null);
        } catch (InvocationTargetException ex) {
            if (!(ex.getCause() instanceof ComponentException)) {
                throw ex.getCause();
            }
            System.out.println("Node start failed: " + ex.getCause().getMessage());
            System.exit(1);
        }

        OutParameter<String> errorMessage = new OutParameter<String>();
        if (NodeStatusNotifier.deliverApplicationStarted(errorMessage) == -1) {
            System.out.println("Application start failed: " + errorMessage.getValue());
            System.exit(1);
        }

        NodeStatusNotifier.deliverPreApplicationConfigurationTerminate();
    }
}
