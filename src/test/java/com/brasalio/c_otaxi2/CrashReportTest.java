/*
 * Checks the app's uncaught-exception handler. A local HTTP server, set as the JVM's HTTP proxy,
 * catches the report the app posts, and a handler the test installs first must receive the same
 * exception afterwards. The proxy and the test's handler are put in place before the harness is
 * created. The handler and proxy are undone in finally, and the proxy properties in tearDown.
 */
package com.brasalio.c_otaxi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** An uncaught exception is posted to the error report address, then handed on. */
@RunWith(AppTestRunner.class)
public class CrashReportTest {
    AppHarness h;

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        h.close();
    }

    @Test
    public void uncaughtExceptionIsPosted() throws Exception {
        List<String> posts = new ArrayList<>();
        // Port 0 lets the system choose a free port, which is read back for http.proxyPort.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            // Requests are handled on the server's own threads, so access to the list is
            // synchronized.
            synchronized (posts) {
                posts.add(ex.getRequestMethod() + " " + ex.getRequestURI() + "\n" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            // A length of -1 sends the 200 with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        proxy.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(proxy.getAddress().getPort()));
        List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before the app starts, so the app finds this handler in place and hands the
        // exception on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            h = new AppHarness();
            h.launch();
            RuntimeException crash = new IllegalStateException("order page broke");
            // Calls whatever handler the app installed, and the report has already been posted
            // when it returns, as the size check right after shows.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(1, posts.size());
            String post = posts.get(0);
            // Sent through a proxy, the request line carries the full address, so the URI starts
            // with the scheme.
            assertTrue(post, post.startsWith("POST http://www.errors.example/error_report.php\n"));
            String body = URLDecoder.decode(post, "UTF-8");
            assertTrue(body, body.contains("package_name=com.brasalio.c_otaxi2"));
            assertTrue(body, body.contains("java.lang.IllegalStateException: order page broke"));
            assertSame(crash, handedOn.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            proxy.stop(0);
        }
    }
}
