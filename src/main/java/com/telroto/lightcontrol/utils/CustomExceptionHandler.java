/*
 * Captures uncaught exceptions and explicit debug reports and turns each into a text report. The
 * report holds the package, version and build time, static Build fields, device identifiers, a
 * stack trace and recent logcat lines, and is posted as a form on a background thread. The
 * constructor makes the instance the process default handler and publishes it to the static
 * instance that the uploadLog helpers use, so those helpers do nothing until a handler has been
 * constructed. A crash report that fails to send is written under localPath and resent by
 * processLocalLogs on the next construction. checkDump watches heap use and writes staged heap
 * dumps, which are uploaded and then deleted.
 */
package com.telroto.lightcontrol.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telroto.lightcontrol.mqtt.IMqttConfigProvider;
import com.telroto.lightcontrol.mqtt.MqttManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static final String POST_URL = "https://logs.example/index/index/post" ;
    /**
     * Assigned at the end of the constructor, so the most recently constructed handler wins;
     * static report calls made before any construction are dropped.
     */
    private static CustomExceptionHandler instance;
    /**
     * Logcat lookback for crash reports, in milliseconds: 60000 ms is one minute, while uploadLog
     * asks for 86400000 ms (one day).
     */
    static final int INTERVAL = 60000;

    public static CustomExceptionHandler getInstance() {
        return instance;
    }

    /**
     * Explicit reports do not wait for the upload, and because wait is false a failed send is not
     * saved locally for a retry.
     */
    public static void uploadLog(Throwable throwable) {
        CustomExceptionHandler instance = getInstance();
        if(instance != null) {
            instance.saveException(throwable, 86400000, false);
        }
    }

    public static void uploadLog(String msg) {
        // printStackTrace starts with toString(), so overriding it makes the report's first line
        // read "Debug: " plus the message instead of a class name.
        uploadLog(new Throwable(msg){
            @Override
            public String toString() {
                return "Debug: " + getMessage();
            }
        });
    }

    public static void uploadLog(String msg, Throwable throwable) {
        // The wrapped throwable is passed as the cause, so its own stack also appears in the
        // report under "Caused by".
        uploadLog(new Throwable(msg, throwable){
            @Override
            public String toString() {
                return "Error: " + msg + "-" + throwable.getMessage();
            }
        });
    }

    /**
     * A null url disables every network send in this class; localPath is where heap dumps and
     * unsent crash reports are written.
     */
    public CustomExceptionHandler(@NonNull Context context, @Nullable String localPath, @Nullable String url){
        //keeps the previous default handler
        this.context = context.getApplicationContext();
        this.localPath = localPath;
        this.url = url;
        // Read before the replacement below, so it holds whichever handler was installed before
        // this one.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        //sets the instance of this class to be the default handler
        Thread.setDefaultUncaughtExceptionHandler(this);
        // Runs synchronously on the constructing thread and before instance is published.
        processLocalLogs();
        instance = this;
    }

    public static void debugError(String msg, Throwable e) {
        uploadLog(msg, e);
    }

    public static void debugError(String msg) {
        uploadLog(msg);
    }

    /**
     * Usage is a percentage of maxMemory, not of the current heap. Example: total 200 MB, free 50
     * MB, max 256 MB gives 150*100/256 = 58, so at stage 0 it passes 50 and a dump tagged "1" is
     * written. Each call advances at most one stage, so reaching 90 from stage 0 takes three
     * calls.
     */
    public void checkDump() {
        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long maxMemory = runtime.maxMemory();
        long used = (totalMemory - freeMemory) * 100 / maxMemory;
        Log.i("Memory", "free: " + freeMemory + ", total: " + totalMemory + ", max: " + maxMemory + ", percent: " + used);
        switch (stage) {
            case 0:
                if (used > 50) advanceStage();
                break;
            case 1:
                if (used > 70) advanceStage();
                break;
            case 2:
                if (used > 90) advanceStage();
                break;
        }
    }

    /**
     * Runs from 0 to 3 and is never reset, so each threshold produces at most one dump per
     * instance; at stage 3 no case matches.
     */
    private int stage = 0;
    /**
     * Set by rebooting(); when true, uncaughtException only records the report and does not
     * restart or kill the process.
     */
    private boolean rebooting;
    private void advanceStage() {
        // Pre-increment tags the dump with the stage just entered: 1, 2 or 3.
        dump("" + (++stage));
    }

    /**
     * The name joins the unique id, versionCode, the device name when MQTT config is valid, a
     * timestamp and the stage. dumpHprofData blocks the calling thread while it writes; only the
     * upload moves to a new thread.
     */
    public void dump(String stage) {
        SimpleDateFormat format = new SimpleDateFormat("");
        String timestamp = format.format(new Date());
        IMqttConfigProvider mqttConfigProvider = MqttManager.getMqttConfigProvider();
        if (mqttConfigProvider != null && mqttConfigProvider.isValid()) {
            timestamp = mqttConfigProvider.getDeviceName() + "_" + timestamp;
        }
        try {
            final File dump = new File(localPath, NetworkHelper.getUniqueId(context) + "_" +
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + "_" +
                    timestamp + "_" + stage + ".hprof");
            Debug.dumpHprofData(dump.getPath());
            // With no url the dump is never uploaded and so stays on disk.
            if (url != null) new Thread(() -> uploadFile(dump)).start();
        } catch (IOException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The endpoint comes from url with every "post" replaced by "upload", and the file is sent as
     * the multipart field "file".
     */
    private void uploadFile(File file) {
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url.replace("post", "upload"))
                .post(new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addPart(
                                Headers.of("Content-Disposition", "form-data; name=\"file\";filename=\"" + file.getName() + "\""),
                                RequestBody.create(file, MediaType.parse("application/octet-stream")))
                        .build())
                .build();
        try (Response r = okHttpClient.newCall(request).execute()) {
            Log.i("Response", r.body().string());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs after the try, so the dump is deleted whether or not the upload succeeded.
        file.delete();
    }

    private final String localPath;
    private final String url;
    /**
     * Application context, so the static instance does not keep the passed component alive.
     */
    private final Context context;
    private final Thread.UncaughtExceptionHandler defaultUEH;

    /**
     * Uses the app's external files directory for local storage and POST_URL as the report
     * endpoint.
     */
    public CustomExceptionHandler(@NonNull Context context){
        this(context, context.getExternalFilesDir("").getAbsolutePath(), POST_URL);
    }

    /**
     * File contents are read into memory before the send thread starts, so deleting the files
     * straight after does not affect the send. Only the last entry of the listing is sent, but
     * every listed file is deleted. If the directory cannot be listed, reports is null and the
     * outer catch absorbs the failure.
     */
    void processLocalLogs() {
        try {
            // Trace all exception stored locally
            File dir = new File(this.localPath);
            FilenameFilter trace_filter = (dir1, name) -> name.endsWith("");
            File reports[] = dir.listFiles(trace_filter);
            if (reports.length > 0) {
                if(url != null) {
                    final File report = reports[reports.length - 1];
                    final String content = FileHelper.readString(report);
                    final String filename = report.getName();
                    new Thread() {
                        @Override
                        public void run() {
                            // successCallback is false, so a failed resend is not written back to
                            // disk.
                            sendToServer(content, filename, false);
                        }
                    }.start();
                }
                // Delete all of the files just traced
                for(File report : reports)
                    report.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The message gets an "UNCAUGHT: " prefix, and toString returns only the message so the
        // first report line carries no class name; the original exception follows as the cause.
        Throwable wrappedThrowable = new Throwable("UNCAUGHT: " + e.getMessage(), e){
            @Override
            public String toString() {
                String message = this.getMessage();
                return message == null ? "" : message;
            }
        };
        // wait=true joins the send thread, keeping the process alive until the post completes, and
        // saves the report locally if the send fails.
        saveException(wrappedThrowable, INTERVAL, true);
        if(!rebooting) {
            UpgradeHelper.restartAppAfter(context, 1);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    public static final String LOGCAT_COMMAND = "logcat -d -v time";
    /**
     * interval sets how far back logcat lines are kept; wait decides both whether the caller
     * blocks on the send and whether a failed send is saved to disk. Any exception while building
     * the report drops the whole report after printing it.
     */
    public void saveException(Throwable e, int interval, boolean wait) {
        try {
            // Get the Logcat
            SimpleDateFormat format = new SimpleDateFormat("");
            String timestamp = format.format(new Date());
            StringWriter sw = new StringWriter(); // error message and call stack
            PrintWriter printWriter = new PrintWriter(sw);
            printWriter.append(context.getPackageName()).append(" ").
                    append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName)
                    .append(" ").append(getBuildTime()).append("\n");
            // Reflection over every static field of Build and then Build.VERSION; fields that
            // cannot be read are skipped silently.
            for (Field f : Build.class.getDeclaredFields()) {
                if ((f.getModifiers() & Modifier.STATIC) != 0) {
                    try {
                        printWriter.write(String.format("", f.getName(), f.get(null)));
                    } catch (IllegalArgumentException | IllegalAccessException ignored) {
                    }
                }
            }
            for (Field f : Build.VERSION.class.getDeclaredFields()) {
                if ((f.getModifiers() & Modifier.STATIC) != 0) {
                    try {
                        printWriter.write(String.format("", f.getName(), f.get(null)));
                    } catch (IllegalArgumentException | IllegalAccessException ignored) {
                    }
                }
            }
            IMqttConfigProvider mqttConfigProvider = MqttManager.getMqttConfigProvider();
            if (mqttConfigProvider != null && mqttConfigProvider.isValid()) {
                printWriter.write("DeviceName: " + mqttConfigProvider.getDeviceName() + "\n");
            }
            printWriter.write("DeviceId: " + NetworkHelper.getUniqueId(context) + "\n");
            printWriter.write('\n');
            e.printStackTrace(printWriter); // call stack
            // Lines are kept only when string comparison puts them after the formatted time
            // interval ms ago; the logcat command prefixes each line with its time.
            long ms = System.currentTimeMillis() - interval;
            String cutoff = new SimpleDateFormat("").format(new Date(ms));
            FileHelper.TextProcessor logProcessor = line -> {
                if(line.compareTo(cutoff) > 0) {
                    printWriter.write(line);
                    printWriter.write('\n');
                }
                // Returning true keeps the reader going through all of the output.
                return true;
            };
            // Root is probed on every report; with it, logcat runs through the su runner,
            // otherwise as a plain command line.
            if(SuperUserRunner.canSU()) {
                ((SuperUserRunner) () -> new String[]{ LOGCAT_COMMAND }).executeWithResultProcessor(logProcessor);
            } else {
                FileHelper.processCommandLineByLine(LOGCAT_COMMAND, logProcessor);
            }
            // Captured before closing; closing the writers does not clear the buffered text.
            final String stacktrace = sw.toString();
            printWriter.close();
            sw.close();
            if(url != null) {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        // The timestamp taken when the report started becomes the server-side file
                        // name and the local file name on failure.
                        sendToServer(stacktrace, timestamp + "", wait);
                    }
                };
                t.start();
                if(wait) {
                    t.join();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * First tries a static BUILD_TIME field on the app package's BuildConfig class. If that fails,
     * it formats the package's last update time, and if that also fails it returns an empty
     * result.
     */
    private String getBuildTime() {
        String pkg = context.getPackageName();
        try {
            return (String)(Class.forName(pkg + ".BuildConfig").getField("BUILD_TIME").get(null));
        } catch (Exception e1) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(context.getPackageManager().getPackageInfo(pkg, 0).lastUpdateTime));
            } catch (Exception e2) {
                return "";
            }
        }
    }

    /**
     * Writes the report under localPath/filename, replacing any file of that name.
     */
    private void writeToFile(String stacktrace, String filename) {
        try {
            BufferedWriter bos = new BufferedWriter(new FileWriter(
                    localPath + "/" + filename));
            bos.write(stacktrace);
            bos.flush();
            bos.close();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Any HTTP response counts as delivered, whatever its status; only an IOException from the
     * call leads to a local save, and only when successCallback is true and localPath is set.
     */
    private void sendToServer(String stacktrace, String filename, boolean successCallback) {
        OkHttpClient okHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("filename", filename)
                .add("stacktrace", stacktrace)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        Response response = null;
        try {
            response = okHttpClient.newCall(request).execute();
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
            if(localPath != null && successCallback) {
                writeToFile(stacktrace, filename);
            }
        }
    }

    /**
     * After this call, an uncaught exception still saves and sends its report but returns without
     * restarting or killing the process.
     */
    public void rebooting() {
        rebooting = true;
    }
}
