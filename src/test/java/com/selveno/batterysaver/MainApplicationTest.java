/*
 * Robolectric tests for MainApplication. One checks that the app registers the notification
 * channel named by CHANNEL_ID. The other checks that onCreate installs a default
 * uncaught-exception handler. That handler writes crash reports to files and then passes the
 * throwable on to the handler that was set before it.
 */
package com.selveno.batterysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startCreatesTheServiceChannel() {
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(MainApplication.CHANNEL_ID));
    }

    @Test
    public void crashIsReportedToFilesThenToTheEarlierHandler() throws Exception {
        // The default handler is JVM-wide, so the one that was in place before the test is
        // restored in finally to keep it out of later tests.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> reached = new ArrayList<>();
        // Set before onCreate runs, so the app's handler picks this lambda up as the earlier
        // handler. The reached list then shows whether the throwable was passed on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> reached.add(e));
        try {
            app.onCreate();
            RuntimeException crash = new RuntimeException("battery crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertEquals(Arrays.asList(crash), reached);
            // Exactly two files are expected in Crash_Reports. Sorting by name puts .stacktrace
            // before .txt, and both must contain the exception's message.
            File[] reports = new File(app.getExternalFilesDir(null), "Crash_Reports").listFiles();
            assertEquals(2, reports.length);
            Arrays.sort(reports);
            assertTrue(reports[0].getName().endsWith(".stacktrace"));
            assertTrue(reports[1].getName().endsWith(".txt"));
            for (File report : reports) {
                assertTrue(new String(Files.readAllBytes(report.toPath())).contains("battery crash"));
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
