package com.elderix.intandroid.jobs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.Runner;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.manipulation.Filterable;
import org.junit.runner.manipulation.NoTestsRemainException;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.FrameworkMethod;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import stubserver.Backend;

/**
 * Runs each test of a job test class in a process of its own, under Robolectric, as a device runs
 * the app in one process per start: the app keeps its state in statics, ends its process when it
 * signs out, and the stand-in backend holds fixed ports. The child gets this JVM's options (the
 * settings that point the app at this machine) and class path; its output goes to this output.
 * The stand-in backend starts before the app's Application is created.
 */
public class AppProcess extends Runner implements Filterable {
    /**
     * Marks a test whose app ends its process (sign-out): it passes when the process ends with
     * status 0 inside the test, after printing these lines.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface EndsProcess {
        String[] printed() default {};
    }

    private static final String CHILD = "apprun.child";
    private static final String DONE = "[run] test finished: ";
    private static final long LIMIT_MINUTES = 5;
    /** System properties a run may set for the app, its stand-ins and the backend. */
    private static final String[] RUN_SETTINGS = {"run.", "stub.", "facebook.", "play.billing.", "gms."};

    private final Class<?> testClass;
    private final RobolectricTestRunner inner;

    public AppProcess(Class<?> testClass) throws Exception {
        this.testClass = testClass;
        this.inner = new RobolectricTestRunner(testClass) {
            @Override
            protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
                    throws Throwable {
                // the backend is up before the app's process starts, as the real one is
                sandbox.bootstrappedClass(Backend.class).getMethod("start").invoke(null);
                super.beforeTest(sandbox, method, bootstrappedMethod);
            }
        };
    }

    @Override
    public Description getDescription() {
        return inner.getDescription();
    }

    @Override
    public void filter(Filter filter) throws NoTestsRemainException {
        inner.filter(filter);
    }

    @Override
    public void run(RunNotifier notifier) {
        if (System.getProperty(CHILD) != null) {
            inner.run(notifier);
            return;
        }
        for (Description test : getDescription().getChildren()) {
            notifier.fireTestStarted(test);
            try {
                String failure = runChild(test);
                if (failure != null) {
                    notifier.fireTestFailure(new Failure(test, new AssertionError(failure)));
                }
            } catch (Exception e) {
                notifier.fireTestFailure(new Failure(test, e));
            }
            notifier.fireTestFinished(test);
        }
    }

    /** Runs one test in a child JVM; null when it passed, else why not. */
    private String runChild(Description test) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (String option : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (!option.startsWith("-agentlib") && !option.startsWith("-javaagent")) {
                command.add(option);
            }
        }
        // the run's own settings (mvn -D... reaches this JVM as system properties, not as options)
        for (String name : System.getProperties().stringPropertyNames()) {
            for (String prefix : RUN_SETTINGS) {
                if (name.startsWith(prefix)) {
                    command.add("-D" + name + "=" + System.getProperty(name));
                }
            }
        }
        command.add("-D" + CHILD + "=true");
        command.add("-cp");
        command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        command.add(AppProcess.class.getName());
        command.add(testClass.getName());
        command.add(test.getMethodName());
        System.out.println("[run] " + test.getDisplayName() + " in a process of its own");
        Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream(), "UTF-8"));
        String result = null;
        List<String> lines = new ArrayList<String>();
        for (String line; (line = out.readLine()) != null;) {
            System.out.println(line);
            lines.add(line);
            if (line.startsWith(DONE)) {
                result = line.substring(DONE.length());
            }
        }
        if (!child.waitFor(LIMIT_MINUTES, TimeUnit.MINUTES)) {
            child.destroyForcibly();
            return "the test's process did not end";
        }
        int status = child.exitValue();
        EndsProcess endsProcess = testClass.getMethod(test.getMethodName()).getAnnotation(EndsProcess.class);
        if (endsProcess != null) {
            if (result != null) {
                return "the app did not end its process: " + result;
            }
            for (String expected : endsProcess.printed()) {
                if (!lines.contains(expected)) {
                    return "the process ended without printing: " + expected;
                }
            }
            return status == 0 ? null : "the process ended with status " + status;
        }
        if (result == null) {
            return "the process ended inside the test, status " + status;
        }
        return status == 0 ? null : result;
    }

    /** The child: runs one test under Robolectric, says how it went, and ends the process. */
    public static void main(String[] args) throws Exception {
        Result result = new JUnitCore().run(Request.method(Class.forName(args[0]), args[1]));
        StringBuilder failures = new StringBuilder();
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
            failures.append(String.valueOf(f.getMessage()).trim().replace("\n", " / ")).append("; ");
        }
        System.out.println(DONE + (result.wasSuccessful() ? "passed" : "failed: " + failures));
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
