package com.lanbeto.platform.component;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * The notifier class has protected methods that are called by the component manager
 * for event initializations and terminations.
 */
public class Notifier {
    static final String className = "com.lanbeto.platform.component.Notifier";
    private final ClassLoader m_classLoader;

    private static final  char WindowsSeparator = '\\';
    private static final  char UnixSeparator   = '/';

    /**
     * The default separator for target parameters.
     */
    static final String TargetParametersPropertySeparator = ",";

    /**
     * Captures the creating thread's context loader; every resource lookup below uses it.
     */
    protected Notifier() {
        m_classLoader = Thread.currentThread().getContextClassLoader();
    }

    protected void preConfigurationInitialize() throws ComponentException {}
    protected void postConfigurationInitialize() throws ComponentException {}
    @Deprecated
    protected void postApplicationConfigurationInitialize() throws ComponentException {}
    protected void preConfigurationTerminate() {}
    protected void postConfigurationTerminate() {}
    @Deprecated
    protected void preApplicationConfigurationTerminate() {}

    /**
     * Returns the name of the archive the notifier was packaged in.
     * @return The target name.
     */
    protected final String getTargetName() {
        return getFileName(getFullTargetName());
    }

    /**
     * Returns the archive the notifier was packaged in.
     *
     * @return the archive
     */
    protected final File getTargetArchive() {
        // Lookup order: the archive name on the class loader; then the whole target property, only
        // if it contains a path separator; then the deploy directories.
        String targetName = getTargetName();
        URL url = m_classLoader.getResource(targetName);
        if (url == null) {
          String targetNameProperty = System.getProperty("com.lanbeto.platform.component.target.name");
          if(targetNameProperty.indexOf(Notifier.UnixSeparator) != -1
              || targetNameProperty.indexOf(Notifier.WindowsSeparator) != -1) {
            url = m_classLoader.getResource(targetNameProperty);
          }
        }
        if (url == null) {
            return ComponentUtils.getFileFromDeployDirectories(targetName);
        }
        try {
            // toURI().getPath() decodes escapes such as %20. A malformed URL yields null.
            return new File(url.toURI().getPath());
        } catch (URISyntaxException ex) {
            return null;
        }
    }

    /**
     * Returns the file for a named resource.
     *
     * @param resourceName The resource name.
     * @return Returns a File, null if not found.
     * @exception ComponentException When an error occurs
     */
    @Deprecated
    protected final File getResource(String resourceName) throws ComponentException {
        Log.debug("getResource(" + resourceName + ")");
        // First try with the resourceName as specified
        String fileName = getFileName(resourceName);
        URL url = m_classLoader.getResource(resourceName);
        if (url == null) {
            // If not found, try deploy directories passing the filename.
            return ComponentUtils.getFileFromDeployDirectories(fileName);
        }
        try {
            return new File(url.toURI().getPath());
        } catch (URISyntaxException ex) {
            return null;
        }
    }

    /**
     * <p>
     * Returns an array of string parameters
     * for the component represented by this notifier.
     * </p>
     * <p>
     * The parameters are read from a comma-separated system property.
     * </p>
     *
     * @return parameters intended for this component, or null if none were set.
     */
    protected final String[] getApplicationParameters() {
        String parameters = System.getProperty("com.lanbeto.platform.component.target.parameters");
        if (parameters == null) {
            return null;
        }
        // Example: "a,b" gives ["a","b"]. Spaces are kept, so "a, b" gives ["a"," b"], and
        // trailing empty items are dropped.
        return parameters.split(TargetParametersPropertySeparator);
    }

    /**
     * <p>
     * Produce the output directory to be used by the Notifier's running component at
     * runtime, if possible.
     * </p>
     *
     * <p>
     * If the directory exists, or can be created, and is
     * accessible, it is returned in the form of a File object.
     * Otherwise null is returned.
     * </p>
     *
     * @return The output directory or null.
     */
    protected final File getOutputDirectory() {
        final String errorPrefix = "getOutputDirectory failure: ";

        final String outputDirName = System.getProperty("com.tibco.ep.dtm.engine.data.area");

        if(outputDirName == null) {
            Log.warning(errorPrefix + "cannot find directory");
            return null;
        }

        File outputDir = new File(outputDirName);
        // mkdir creates only the last level, so a missing parent leaves no directory. Its result
        // is ignored because the checks below decide.
        if(!outputDir.exists()) {
            // A failure here is caught by the access checks below.
            outputDir.mkdir();
        }

        // If we can't access the directory, then we'll claim that we can't give it to you.
        if (outputDir.isDirectory() &&
            outputDir.canExecute() &&
            outputDir.canRead() &&
            outputDir.canWrite()) {
            return outputDir;
        } else {
            Log.warning(errorPrefix + "directory permission problems on " + outputDirName);
            return null;
        }
    }

    /*
     * Take a filename and returns the archive name.
     *
     */
    private String getFileName(String fileAndPath) {
        // Either separator counts. Example: "lib/x\\app.jar" gives "app.jar", and a name with no
        // separator is returned as is.
        int lastUnixPos = fileAndPath.lastIndexOf(Notifier.UnixSeparator);
        int lastWindowsPos = fileAndPath.lastIndexOf(Notifier.WindowsSeparator);
        int lastPos = Math.max(lastUnixPos, lastWindowsPos);
        String fileName = fileAndPath;
        if (lastPos >= 0) {
            // With assertions off, a trailing separator yields an empty name.
            assert(fileAndPath.length() > lastPos); // filename cannot end in separator
            fileName = fileAndPath.substring(lastPos + 1);
        }

        return fileName;
    }

    /**
     * Get the archive name from the target name property.
     *
     * @return The name of the archive.
     */
    private String getFullTargetName() {
        final String targetName = System.getProperty("com.lanbeto.platform.component.target.name");

        // Checked only when assertions are enabled.
        assert(targetName != null);
        return getFileName(targetName);
    }
}
