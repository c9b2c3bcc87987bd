/*
 * At process start, installs a crash handler that writes stack traces under the app's external
 * files directory, and creates the notification channel the service posts to. The handler logs
 * each uncaught exception, saves it to two timestamped files, then passes it to whichever handler
 * was the default before this one was installed.
 */
package com.selveno.batterysaver;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainApplication extends Application {

    public static final String CHANNEL_ID = "BatterySaverServiceChannel";

    @Override
    public void onCreate() {
        super.onCreate();
        // The folder is not created here; writeToFile creates it on the first crash.
        var crashReports = new File(getExternalFilesDir(null), "Crash_Reports");
        Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler(crashReports));

        // Llamamos a la creación del canal aquí para que esté lista antes que el Servicio
        createNotificationChannel();
    }

    private void createNotificationChannel() {
        // IMPORTANCE_DEFAULT (nivel 3)
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID,
                "Battery Saver",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        // Running this on every process start is harmless, because recreating an existing channel
        // ID keeps the settings the user has already chosen.
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(serviceChannel);
    }

    private static class CustomizedExceptionHandler implements Thread.UncaughtExceptionHandler {

        private File logFolder;
        private Thread.UncaughtExceptionHandler defaultUEH;

        public CustomizedExceptionHandler(File logFolder) {
            this.logFolder = logFolder;
            // Captured before setDefaultUncaughtExceptionHandler replaces it, so it refers to the
            // previous handler and chaining reaches the platform's normal crash handling.
            this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            final Writer stringWriter = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            String stackTrace = stringWriter.toString();
            printWriter.close();

            Log.e("CrashReport", stackTrace);
            writeToFile(stackTrace);
            // Called after logging and writing, so the process still ends the way it would without
            // this handler.
            defaultUEH.uncaughtException(t, e);
        }

        private void writeToFile(String currentStacktrace) {
            try {
                if (!logFolder.exists()) {
                    logFolder.mkdirs();
                }

                // Both names come from one Date with one-second resolution, so two crashes within
                // the same second overwrite each other's files.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
                Date date = new Date();
                String filename = dateFormat.format(date) + ".stacktrace";
                String filenameTXT = dateFormat.format(date) + ".txt";

                File reportFile = new File(logFolder, filename);
                File txtFile = new File(logFolder, filenameTXT);

                // try-with-resources closes both writers; any failure is only logged, so
                // uncaughtException still goes on to chain to defaultUEH.
                try (FileWriter reportWriter = new FileWriter(reportFile);
                     FileWriter txtWriter = new FileWriter(txtFile)) {
                    reportWriter.append(currentStacktrace);
                    txtWriter.append(currentStacktrace);
                    reportWriter.flush();
                    txtWriter.flush();
                }
            } catch (Exception e) {
                // String.valueOf turns a null message into the text "null" before it reaches
                // Log.e.
                Log.e("ExceptionHandler", String.valueOf(e.getMessage()));
            }
        }
    }
}
