package com.brasalio.c_otaxi2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a job test: the stand-in dispatch server comes up, the app starts from its launcher
 * activity, a city and service are chosen and the phone signs in; the main screen is printed and
 * saved as target/main-screen.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // This class does not extend AppScenario, so it makes its own harness and closes it in the
        // finally block below.
        AppHarness h = new AppHarness();
        try {
            COTaxiActivity a = h.startSignedIn();
            AppHarness.idle();
            System.out.println("Title:    " + a.getSupportActionBar().getTitle());
            System.out.println("Subtitle: " + a.getSupportActionBar().getSubtitle());
            ListView rows = h.orderRows();
            for (int i = 0; i < rows.getAdapter().getCount(); i++)
                System.out.println("Row " + i + ":    " + AppHarness.textOf(rows.getAdapter().getView(i, null, rows)).replaceAll("^\\|+|\\|+$", "").replace("|", " | "));
            View screen = a.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size. NATIVE graphics mode is what makes
            // draw() put real pixels into it.
            Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(png));
            File out = new File("target/main-screen.png");
            try (FileOutputStream f = new FileOutputStream(out)) {
                // PNG is lossless, so the quality of 100 is ignored.
                png.compress(Bitmap.CompressFormat.PNG, 100, f);
            }
            System.out.println("Screen:   " + out.getAbsolutePath());
        } finally {
            h.close();
        }
    }
}
