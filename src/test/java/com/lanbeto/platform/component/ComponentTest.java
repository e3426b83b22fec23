/*
 * Exercises component reading and loading through the WhiteBox hooks, on components written as
 * temporary properties files by TestComponents.component. Checks are made on the list of loaded
 * component names, on the lines that notifiers and configurations print during unloading, on the
 * mapping from capabilities to fragment types, and on failure messages. The class-level setup runs
 * before any test, so Component and WhiteBox always see an engine with no name.
 */
package com.lanbeto.platform.component;

import static com.lanbeto.platform.component.TestComponents.component;
import static com.lanbeto.platform.component.TestComponents.printed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loading components through the WhiteBox hooks, and the rules a component is read and loaded by.
 */
public class ComponentTest {
    /**
     * The notifier class name placed in Component-Notifiers, so a loaded component prints each
     * call it receives as "Early <call>".
     */
    private static final String EARLY = TestComponents.Early.class.getName();

    /**
     * These components load on an engine that names no node, so a component's capability comes
     * from the fragment type.
     */
    @BeforeClass
    public static void unnameTheEngine() {
        System.clearProperty("com.lanbeto.platform.engine.name");
    }

    @Test
    public void whiteBoxLoadsComponentsAndUnloadsThePostShutdownOnes() throws Exception {
        // early.conf must be readable as a resource for the load to succeed. Component-Shutdown =
        // post is what makes this component the one that unloadComponent removes below.
        URL early = component("Component-Name = early", "Component-Shutdown = post",
                "Configuration-Files = early.conf", "Component-Notifiers = " + EARLY);
        URL standard = component("Component-Name = standard", "Configuration-Files = a.conf");
        URL eventFlow = component("Component-Name = eventflow", "Component-Capabilities = EventFlow");

        // The one-argument loadComponent returns a manager holding just that component. The result
        // is passed back into loadedComponentsList to read the names.
        assertArrayEquals(new String[] { "early" },
                WhiteBox.loadedComponentsList(WhiteBox.loadComponent(early)));
        // The EventFlow-only component loads when the fragment type is given as "LiveView", which
        // agrees with runsOn("EventFlow") below, whose result includes LiveView.
        assertArrayEquals(new String[] { "eventflow" },
                WhiteBox.loadedComponentsList(WhiteBox.loadComponent(eventFlow, "LiveView")));

        // The same URL is passed twice, but the name list holds "early" only once. The order of
        // the input is kept for components that have no Component-Type.
        Object manager = WhiteBox.loadComponents(new URL[] { early, standard, early });
        assertArrayEquals(new String[] { "early", "standard" }, WhiteBox.loadedComponentsList(manager));
        // Only early's calls and early.conf are printed, not standard's a.conf, so unloading this
        // manager removes just the post-shutdown component. Its configuration is deactivated and
        // then removed, between the pre and post terminate calls.
        assertEquals(Arrays.asList(
                "Early preConfigurationTerminate",
                "Configuration early.conf deactivated",
                "Configuration early.conf removed",
                "Early postConfigurationTerminate"), printed(() -> WhiteBox.unloadComponent(manager)));
    }

    /**
     * The engine capabilities that a component with the given Component-Capabilities runs on.
     */
    private static String runsOn(String... capabilities) throws Exception {
        // Only capabilities[0] is written, so a list such as "System, TCS" must arrive as one
        // string. With no argument an empty line is written, and the file has no
        // Component-Capabilities at all.
        URL url = component("Component-Name = c",
                capabilities.length == 0 ? "" : "Component-Capabilities = " + capabilities[0]);
        List<String> engines = new ArrayList<String>();
        // A new Component is built per capability, in enum declaration order, which is also the
        // order of the expected strings below.
        for (ComponentCapability engine : ComponentCapability.values()) {
            if (new Component(url, engine).runsOnThisFragmentType()) {
                engines.add(engine.value());
            }
        }
        return String.join(" ", engines);
    }

    @Test
    public void capabilitiesDecideTheFragmentTypesAComponentRunsOn() throws Exception {
        // No capability means every fragment type. The other results show the mapping is per
        // value, not a prefix of the enum: "System, TCS" yields System and TCS but not LiveView.
        assertEquals("System Base EventFlow TCS LiveView", runsOn());
        assertEquals("Base EventFlow TCS LiveView", runsOn("Base"));
        assertEquals("EventFlow TCS LiveView", runsOn("EventFlow"));
        assertEquals("System TCS", runsOn("System, TCS"));
        assertEquals(ComponentCapability.TCS, ComponentCapability.fromFragmentType("ep-tcs-fragment"));
        assertFails("Unknown fragment type: ep-other-fragment",
                () -> ComponentCapability.fromFragmentType("ep-other-fragment"));
        // One unknown name fails the whole list. The message is prefixed with the component name
        // and the property.
        assertFails("Component c: invalid Component-Capabilities: Unknown component capability: Nowhere",
                () -> runsOn("Base, Nowhere"));
        // An unknown capability given directly to loadComponent fails with the bare message,
        // without the component prefix.
        assertFails("Unknown component capability: Nowhere",
                () -> WhiteBox.loadComponent(component("Component-Name = c"), "Nowhere"));
    }

    @Test
    public void loadFailsOnAMissingOrWrongNotifierAndAMissingConfiguration() throws Exception {
        assertFails("Notifier class no.such.Notifier from component \"c\" not found",
                () -> WhiteBox.loadComponent(component("Component-Name = c",
                        "Component-Notifiers = no.such.Notifier")));
        assertFails("Notifier class java.lang.String from component \"c\" is not a subclass of " +
                        "com.lanbeto.platform.component.Notifier",
                () -> WhiteBox.loadComponent(component("Component-Name = c",
                        "Component-Notifiers = java.lang.String")));
        // missing.conf is not on the class path, unlike early.conf and a.conf above, which load
        // without error.
        assertFails("Failed loading and activating configuration file missing.conf from component c",
                () -> WhiteBox.loadComponent(component("Component-Name = c",
                        "Configuration-Files = missing.conf")));
    }

    /**
     * Passes only when the task throws ComponentException with a message starting with the given
     * prefix. Other exceptions propagate and fail the test, and a normal return fails it too. The
     * prefix match leaves room for trailing detail such as a cause.
     */
    private static void assertFails(String message, TestComponents.Task task) throws Exception {
        try {
            task.run();
            fail("no ComponentException: " + message);
        } catch (ComponentException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith(message));
        }
    }
}
