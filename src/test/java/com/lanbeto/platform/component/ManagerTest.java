/*
 * Tests the Manager of a node loaded once through Manager.loadComponents. Components are added to
 * it at runtime, and a separate manager built by WhiteBox is shut down, checking the order of
 * notifier calls and configuration changes across the shutdown phases and the handling of a
 * notifier that deadlocks.
 */
package com.lanbeto.platform.component;

import static com.lanbeto.platform.component.TestComponents.component;
import static com.lanbeto.platform.component.TestComponents.printed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import java.net.URL;
import java.util.Arrays;

/**
 * The Manager of a started node: components added at runtime, and the shutdown phases.
 */
public class ManagerTest {
    @BeforeClass
    public static void startNode() throws Exception {
        // Runs once, before either test. addComponentsAtRuntime below relies on the node having
        // been loaded first.
        Manager.loadComponents();
    }

    @Test
    public void componentsAddedAtRuntimeLoadUnlessHeldOrForAnotherFragmentType() throws Exception {
        String added = TestComponents.Added.class.getName();
        // All three components name the Added notifier, yet one pair of lines is expected, so only
        // one of them loads. Components added at runtime get the two configuration-initialize
        // calls but not postApplicationConfigurationInitialize.
        assertEquals(Arrays.asList("Added preConfigurationInitialize", "Added postConfigurationInitialize"),
                printed(() -> Manager.addComponentsAtRuntime(Arrays.asList(
                        component("Component-Name = added", "Component-Notifiers = " + added),
                        component("Component-Name = node", "Component-Notifiers = " + added),
                        component("Component-Name = system", "Component-Capabilities = System",
                                "Component-Notifiers = " + added)))));
    }

    @Test
    public void shutdownUnloadsEachPhaseInTurnAndRollsBackADeadlockedOne() throws Exception {
        // Component-Type and Component-Shutdown are written in mixed case ("Application",
        // "framework", "system", "Pre", "post"), so these values are matched without regard to
        // case.
        URL late = component("Component-Name = late", "Component-Type = Application",
                "Component-Shutdown = Pre", "Component-Notifiers = " + TestComponents.Late.class.getName());
        // The spaces around the comma are trimmed from the file names, as the a.conf and b.conf
        // lines below show.
        URL both = component("Component-Name = both", "Component-Type = framework",
                "Configuration-Files = a.conf , b.conf",
                "Component-Notifiers = " + TestComponents.Both.class.getName());
        URL early = component("Component-Name = early", "Component-Type = system",
                "Component-Shutdown = post", "Configuration-Files = early.conf",
                "Component-Notifiers = " + TestComponents.Early.class.getName());
        Object manager = WhiteBox.loadComponents(new URL[] { late, both, early });
        // The components were given as late, both, early but are listed as early, both, late. This
        // follows Component-Type order: system, then framework, then application.
        assertArrayEquals(new String[] { "early", "both", "late" },
                WhiteBox.loadedComponentsList(manager));

        // All three components first get preApplicationConfigurationTerminate, in reverse load
        // order. Then they are unloaded phase by phase: late (Pre), then both, then early (post).
        // Late's DeadlockError is logged with the rollback line, and late gets no
        // postConfigurationTerminate. Both removes its files in reverse listed order, b.conf
        // before a.conf.
        assertEquals(Arrays.asList(
                "Late preApplicationConfigurationTerminate",
                "Both preApplicationConfigurationTerminate",
                "Early preApplicationConfigurationTerminate",
                "Late preConfigurationTerminate",
                "Component: Component unloading failed during shutdown. All component unloading work " +
                        "has been rolled back and will not be retried:",
                "Late deadlocked",
                "Both preConfigurationTerminate",
                "Configuration b.conf deactivated",
                "Configuration b.conf removed",
                "Configuration a.conf deactivated",
                "Configuration a.conf removed",
                "Both postConfigurationTerminate",
                "Early preConfigurationTerminate",
                "Configuration early.conf deactivated",
                "Configuration early.conf removed",
                "Early postConfigurationTerminate"), printed(() -> WhiteBox.shutdown(manager)));
    }
}
