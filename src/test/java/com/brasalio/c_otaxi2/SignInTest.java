package com.brasalio.c_otaxi2;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SignInTest {
    AppHarness h;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
    }

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void firstStartChoosesServiceAndSignsIn() throws Exception {
        COTaxiActivity a = h.startSignedIn();
        assertEquals(3, CSettings.SocketState);
        assertEquals("Yellow Cab", a.getSupportActionBar().getTitle().toString());
        assertEquals(120, CSettings.GetActiveUltraTaxi(1).POINTS);
    }
}
