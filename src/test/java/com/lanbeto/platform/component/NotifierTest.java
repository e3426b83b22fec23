/*
 * Tests the services a Notifier offers, on a bare First instance that no manager has loaded. The
 * target name and parameters are set through WhiteBox hooks, and the deploy directories and data
 * area through system properties. The @After method resets all four, so no value leaks into the
 * next test.
 */
package com.lanbeto.platform.component;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/**
 * The services a Notifier gives the author of a component.
 */
public class NotifierTest {
    /**
     * Files found through the class loader are expected to resolve to real paths under this
     * directory.
     */
    private static final String TEST_CLASSES = System.getProperty("build.directory") + "/test-classes";
    /**
     * The system property that getOutputDirectory reads, as the last test shows.
     */
    private static final String DATA_AREA = "com.tibco.ep.dtm.engine.data.area";

    private final Notifier m_notifier = new TestComponents.First();

    @After
    public void clearProperties() {
        WhiteBox.clearTargetName();
        WhiteBox.clearTargetParameters();
        System.clearProperty(ComponentUtils.DEPLOY_DIRECTORIES_PROPERTY);
        System.clearProperty(DATA_AREA);
    }

    /**
     * Writes an empty file into a new temporary directory. The deploy property lists a directory
     * that does not exist first, so the lookup must skip that entry and reach the second one. Each
     * call replaces any earlier value of the property.
     */
    private static File deployed(String fileName) throws Exception {
        File directory = Files.createTempDirectory("deploy").toFile();
        File file = new File(directory, fileName);
        Files.write(file.toPath(), new byte[0]);
        file.deleteOnExit();
        directory.deleteOnExit();
        System.setProperty(ComponentUtils.DEPLOY_DIRECTORIES_PROPERTY,
                "/no/such/directory" + File.pathSeparator + directory);
        return file;
    }

    @Test
    public void targetArchiveComesFromTheClassLoaderThenTheTargetPathThenTheDeployDirectories()
            throws Exception {
        // getTargetName keeps only the last path segment. The archive is found as
        // test-classes/ast.properties, that is, by its base name through the class loader.
        WhiteBox.setTargetName("lib/ast.properties");
        assertEquals("ast.properties", m_notifier.getTargetName());
        assertEquals(new File(TEST_CLASSES, "ast.properties"), m_notifier.getTargetArchive());

        WhiteBox.setTargetName("services/target.txt");
        // Here the base name is not at the root of test-classes, so the file is found by its full
        // relative path instead.
        assertEquals(new File(TEST_CLASSES, "services/target.txt"), m_notifier.getTargetArchive());

        File archive = deployed("application.zip");
        WhiteBox.setTargetName("application.zip");
        // This name exists only in the deploy directories, which are searched last. A name found
        // nowhere gives null.
        assertEquals(archive, m_notifier.getTargetArchive());

        WhiteBox.setTargetName("missing.zip");
        assertNull(m_notifier.getTargetArchive());
    }

    @Test
    public void resourceIsLookedUpAsNamedThenInTheDeployDirectories() throws Exception {
        assertEquals(new File(TEST_CLASSES, "services/target.txt"),
                m_notifier.getResource("services/target.txt"));
        File deployed = deployed("deployed.txt");
        // For the deploy directories the directory part is dropped: "elsewhere/deployed.txt" finds
        // deployed.txt in the deploy directory.
        assertEquals(deployed, m_notifier.getResource("elsewhere/deployed.txt"));
        assertNull(m_notifier.getResource("elsewhere/missing.txt"));
    }

    @Test
    public void applicationParametersAreThoseSetThroughWhiteBox() {
        WhiteBox.setTargetParameters(new String[] { "a", "b c" });
        // The array comes back element for element, with "b c" still one element. Once cleared,
        // the result is null rather than an empty array.
        assertArrayEquals(new String[] { "a", "b c" }, m_notifier.getApplicationParameters());
        WhiteBox.clearTargetParameters();
        assertNull(m_notifier.getApplicationParameters());
    }

    @Test
    public void outputDirectoryIsTheDataAreaCreatedIfMissing() throws Exception {
        // With the property unset the result is null. Once the property names a directory that
        // does not exist, the same File is returned and the directory is created.
        assertNull(m_notifier.getOutputDirectory());
        File dataArea = new File(Files.createTempDirectory("node").toFile(), "data");
        dataArea.deleteOnExit();
        dataArea.getParentFile().deleteOnExit();
        System.setProperty(DATA_AREA, dataArea.getPath());
        assertEquals(dataArea, m_notifier.getOutputDirectory());
        assertTrue(dataArea.isDirectory());
    }
}
