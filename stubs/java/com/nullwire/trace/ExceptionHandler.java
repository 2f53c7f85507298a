// Stand-in for android-remote-stacktrace's ExceptionHandler, which no registry here serves: only the
// member the app uses.
package com.nullwire.trace;

import android.content.Context;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ExceptionHandler {
    /**
     * Installs an uncaught-exception handler that POSTs the stack trace to url as the form field
     * "stacktrace" (with "package_name"), then hands the exception on to the previous handler.
     */
    public static boolean register(Context context, final String url) {
        final String packageName = context.getPackageName();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous != null && previous.getClass().getName().startsWith(ExceptionHandler.class.getName()))
            return false;
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                StringWriter trace = new StringWriter();
                ex.printStackTrace(new PrintWriter(trace));
                final String body = "package_name=" + encode(packageName) + "&stacktrace=" + encode(trace.toString());
                // The post runs on its own thread: the crashing thread may be the main one.
                Thread sender = new Thread() {
                    public void run() {
                        post(url, body);
                    }
                };
                sender.start();
                try {
                    sender.join(10000);
                } catch (InterruptedException e) {
                }
                if (previous != null)
                    previous.uncaughtException(thread, ex);
            }
        });
        return true;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    private static void post(String url, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
