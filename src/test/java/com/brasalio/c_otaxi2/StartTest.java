package com.brasalio.c_otaxi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class StartTest {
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
    public void startShowsThreePagesAndAsksForCity() throws Exception {
        COTaxiActivity a = h.launch();
        ViewPager pager = (ViewPager) a.findViewById(R.id.main_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertNotNull(a.getSupportActionBar());
        AppHarness.await("server list", () -> CSettings.UltraTaxi.size() == 1);
    }
}
