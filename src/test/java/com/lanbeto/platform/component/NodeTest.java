/*
 * Runs a node in a child JVM, with the Launcher as main class and a native agent from the build
 * directory. start stores the child's stdout lines and its whole stderr in fields for the
 * assertions that follow. Each test varies only the class path or -D options, and checks the exit
 * code, the stdout lines, and stderr log lines. The build.directory system property must be set
 * for any of the paths to exist.
 */
package com.lanbeto.platform.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts a node as the engine does, through the engine stand-in's launcher, and reads what it
 * prints until the JVM has exited.
 */
public class NodeTest {
    /**
     * The build output directory. The child's class path and the libtrace.so agent are both taken
     * from here.
     */
    private static final String TARGET = System.getProperty("build.directory");

    private List<String> m_stdout;
    /**
     * stderr is kept as one string because it is only searched for substrings. stdout is split
     * into lines for exact list comparison.
     */
    private String m_stderr;

    /**
     * Every extra argument is placed after -cp and before the main class, so a "-Dname=value"
     * becomes a system property of the child JVM.
     */
    private int start(String classpath, String... properties) throws Exception {
        // Output goes to files rather than pipes, so the child cannot stall on a full pipe buffer
        // while this thread sits in waitFor.
        File out = File.createTempFile("node", ".out");
        File err = File.createTempFile("node", ".err");
        out.deleteOnExit();
        err.deleteOnExit();
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java",
                "-agentpath:" + TARGET + "/libtrace.so", "-cp", classpath));
        command.addAll(Arrays.asList(properties));
        command.add("com.lanbeto.platform.Launcher");
        // waitFor returns only after the child exits, so the files are complete when they are
        // read.
        int rc = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start().waitFor();
        m_stdout = Files.readAllLines(out.toPath());
        m_stderr = new String(Files.readAllBytes(err.toPath()));
        return rc;
    }

    private static String testComponent() {
        // The main classes plus test-classes, which holds the test component's ast.properties and
        // its notifiers.
        return TARGET + "/classes" + File.pathSeparator + TARGET + "/test-classes";
    }

    @Test
    public void nodeLoadsRunsStopsAndShutsDownItsComponent() throws Exception {
        // Exit code 0 means the Launcher returned normally. The terminate calls after the
        // application ones come from the child's shutdown at exit.
        assertEquals(0, start(testComponent()));
        // Initialize calls go to notifiers in listed order, First then Second. The terminate calls
        // at exit go in reverse, Second then First. node.conf is activated between the pre and
        // post initialize calls.
        assertEquals(Arrays.asList(
                "First preConfigurationInitialize",
                "Second preConfigurationInitialize",
                "Configuration node.conf activated",
                "First postConfigurationInitialize",
                "Second postConfigurationInitialize",
                "First postApplicationConfigurationInitialize",
                "Second postApplicationConfigurationInitialize",
                "First preApplicationConfigurationTerminate",
                "Second preApplicationConfigurationTerminate",
                // The JVM's exit: preApplicationConfigurationTerminate was delivered, so it is
                // not repeated.
                "Second preConfigurationTerminate",
                "First preConfigurationTerminate",
                "Configuration node.conf deactivated",
                "Configuration node.conf removed",
                "Second postConfigurationTerminate",
                "First postConfigurationTerminate"), m_stdout);
        // The "\n" in these checks assumes Unix line endings in the child's log output.
        assertTrue(m_stderr, m_stderr.contains("INFO Component: Loading component \"node\"\n"));
        assertTrue(m_stderr, m_stderr.contains("INFO Component: Component shutdown completed\n"));
    }

    @Test
    public void failingNotifierFailsTheApplicationStart() throws Exception {
        // Second reads this property with Boolean.getBoolean. Its exception makes the Launcher
        // print the failure and exit with status 1.
        assertEquals(1, start(testComponent(), "-Dtest.refuse.start=true"));
        assertTrue(m_stdout.toString(),
                m_stdout.contains("Application start failed: Second refuses to start"));
    }

    @Test
    public void componentWithoutNameFailsTheNodeStart() throws Exception {
        // A directory holding only a properties file without Component-Name is used in place of
        // test-classes, so the node finds no valid test component.
        File directory = Files.createTempDirectory("component").toFile();
        File properties = new File(directory, "ast.properties");
        Files.write(properties.toPath(), Arrays.asList("Component-Type = user"));
        properties.deleteOnExit();
        directory.deleteOnExit();

        assertEquals(1, start(TARGET + "/classes" + File.pathSeparator + directory));
        // The failure is expected on stdout: first the manager's line, then the Launcher's "Node
        // start failed:" line, which carries the ComponentException message naming the file's URL.
        assertEquals(Arrays.asList("Component: Component loading failed",
                "Node start failed: Load of " + properties.toURI().toURL() +
                " failed: Component-Name property not found."), m_stdout);
    }
}
