package com.elderix.intandroid.jobs;

import org.junit.After;

/** A job test: the run of the app it starts stops when the test ends. */
public abstract class AppJob {
    protected AppRun run;

    @After
    public void tearDown() {
        if (run != null) {
            run.stop();
        }
    }
}
