/*
 * Supplies the notifiers used by the tests and two helpers. Recording overrides six Notifier
 * callbacks to print the simple class name and the call, so the empty subclasses differ only in
 * the name they print. Second can refuse the application start, and Late throws DeadlockError on
 * terminate. printed captures what a task writes to standard output, and component writes a
 * temporary properties file and returns its URL.
 */
package com.lanbeto.platform.component;

import com.lanbeto.ktvm.transaction.DeadlockError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Notifiers of the test components, which print each call they hear on standard output, and the
 * helpers that make components and read what they print.
 */
public class TestComponents {
    /**
     * Prints "<class> <call>" for every call.
     */
    public static class Recording extends Notifier {
        void print(String call) {
            // getClass() is the runtime class, so each empty subclass prints its own name: an
            // Early instance prints "Early preConfigurationTerminate".
            System.out.println(getClass().getSimpleName() + " " + call);
        }

        protected void preConfigurationInitialize() { print("preConfigurationInitialize"); }
        protected void postConfigurationInitialize() { print("postConfigurationInitialize"); }
        /**
         * Of these overrides, only this one declares ComponentException, which lets Second's
         * override throw it.
         */
        protected void postApplicationConfigurationInitialize() throws ComponentException {
            print("postApplicationConfigurationInitialize");
        }
        protected void preConfigurationTerminate() { print("preConfigurationTerminate"); }
        protected void postConfigurationTerminate() { print("postConfigurationTerminate"); }
        protected void preApplicationConfigurationTerminate() { print("preApplicationConfigurationTerminate"); }
    }

    public static class First extends Recording {}

    /**
     * Refuses the application start when the system property test.refuse.start is true.
     */
    public static class Second extends Recording {
        protected void postApplicationConfigurationInitialize() throws ComponentException {
            // The super call comes first, so the call is printed even when the start is then
            // refused.
            super.postApplicationConfigurationInitialize();
            // Boolean.getBoolean is true only when the property exists and equals "true", ignoring
            // case. An unset property leaves the start allowed.
            if (Boolean.getBoolean("test.refuse.start")) {
                throw new ComponentException("Second refuses to start");
            }
        }
    }

    public static class Early extends Recording {}

    public static class Both extends Recording {}

    public static class Added extends Recording {}

    /**
     * Deadlocks when told to terminate.
     */
    public static class Late extends Recording {
        protected void preConfigurationTerminate() {
            // The call line is printed before the throw, so ManagerTest sees "Late
            // preConfigurationTerminate" ahead of the rollback message. DeadlockError is an Error,
            // not a ComponentException.
            super.preConfigurationTerminate();
            throw new DeadlockError(18, "Late deadlocked");
        }
    }

    /**
     * Unlike Runnable, this lets test lambdas throw checked exceptions such as ComponentException.
     */
    interface Task {
        void run() throws Exception;
    }

    /**
     * Runs the task and returns the lines it printed on standard output.
     */
    static List<String> printed(Task task) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on, and the original stream is restored in finally even when the task
        // throws. In that case the exception propagates and the captured lines are discarded.
        System.setOut(new PrintStream(bytes, true));
        try {
            task.run();
        } finally {
            System.setOut(out);
        }
        // split drops trailing empty strings, so the final newline adds no blank entry. No output
        // at all gives a one-element list holding "". A "\r" before each newline would stay on the
        // lines.
        return Arrays.asList(bytes.toString().split("\n"));
    }

    /**
     * Writes a component properties file with the given lines.
     */
    static URL component(String... lines) throws Exception {
        // Each call makes a new file, deleted at JVM exit. The lines are written with the platform
        // line separator, and the returned file: URL is what the component loaders take.
        File file = File.createTempFile("component", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), Arrays.asList(lines));
        return file.toURI().toURL();
    }

}
