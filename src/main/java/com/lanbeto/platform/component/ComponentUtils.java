/*
 * Helpers for the component package. The one shown resolves a bare file name against the deploy
 * directories named in a system property, which is read again on every call, so values set at
 * runtime, as the tests do, take effect at once.
 */
package com.lanbeto.platform.component;

import java.io.File;

/**
 * Helpers shared by the component package.
 */
final class ComponentUtils
{
    /**
     * Name of the system property that lists the engine's deploy
     * directories, separated by File.pathSeparator.
     */
    static final String DEPLOY_DIRECTORIES_PROPERTY =
        "com.lanbeto.platform.component.deploy.directories";

    /**
     * Looks a file up in the engine's deploy directories, in the order
     * they are listed.
     * @param fileName name of the file
     * @return the first existing file of that name, or null if none
     */
    static File getFileFromDeployDirectories(String fileName)
    {
        String directories = System.getProperty(DEPLOY_DIRECTORIES_PROPERTY);
        if (directories == null)
        {
            return null;
        }
        // Entries are tried left to right. Example: with "/no/such/directory" then "/tmp/d1"
        // listed, it tries /no/such/directory/x, which does not exist, then returns /tmp/d1/x if
        // that exists.
        for (String directory : directories.split(File.pathSeparator))
        {
            File file = new File(directory, fileName);
            // An empty entry, from a leading or doubled separator, is skipped. Otherwise new
            // File("", name) would resolve the name against a system-dependent default directory.
            if (!directory.isEmpty() && file.exists())
            {
                return file;
            }
        }
        return null;
    }

    /**
     * empty private ctor to prevent instantiation.
     */
    private ComponentUtils() {}
}
