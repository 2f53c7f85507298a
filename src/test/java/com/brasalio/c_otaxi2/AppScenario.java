package com.brasalio.c_otaxi2;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

/** A test that runs the app with the stand-in from a fresh install, and ends what it left running. */
@RunWith(AppTestRunner.class)
public abstract class AppScenario {
    AppHarness h;

    /**
     * Each test gets a new harness, so no state from one test carries into the next.
     */
    @Before
    public void setUpApp() throws Exception {
        h = new AppHarness();
    }

    @After
    public void tearDownApp() {
        h.close();
    }
}
