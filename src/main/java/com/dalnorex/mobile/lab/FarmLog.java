/*
 * Keeps a process-wide singleton that writes timestamped log lines to a file in app storage on one
 * background thread. Each write first checks the size of the current file and may rotate it to a
 * single backup file. A session header with device, WebView, memory and experiment-flag details is
 * queued at construction, so it lands ahead of any line logged through that instance. Before init
 * is called, log lines go only to Logcat. The export method waits for queued writes, then joins
 * the backup and current files into one shareable file under the same lock the writers use.
 */
package com.dalnorex.mobile.lab;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import androidx.webkit.WebViewCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** 
 * FarmLog: Persistent file-based log system to track farm events and diagnostic status.
 * Features rotation between a current and a previous file (512KB cap), background writing, and memory info logging.
 */
public class FarmLog {
    private static final String TAG = "DarkFarmLog";
    private static final String LOG_DIR_NAME = "logs";
    private static final String LOG_FILE_CURRENT = "farm_log_current.txt";
    private static final String LOG_FILE_PREVIOUS = "farm_log_previous.txt";
    private static final String LOG_EXPORT_FILE = "dark_launcher_diagnostics.txt";
    /**
     * The size is checked before each write, so the current file can grow past this limit by one
     * write before it is rotated.
     */
    private static final long MAX_FILE_SIZE = 512 * 1024; // 512 KB local rotation limit

    /**
     * Stays null until init runs; the static log methods check it on each call.
     */
    private static FarmLog instance;
    private final Context appContext;
    private final File logDir;
    private final File currentFile;
    private final File previousFile;
    /**
     * A single thread runs tasks in submission order, so lines reach the file in the order they
     * were logged.
     */
    private final ExecutorService logExecutor = Executors.newSingleThreadExecutor();
    /**
     * Shared by writeRaw, rotateFiles and prepareExportFile, so an export never reads a file
     * during an append or a rename.
     */
    private final Object fileLock = new Object();
    /**
     * Used only inside tasks on logExecutor, so it is only ever touched by that one thread.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private FarmLog(Context context) {
        this.appContext = context;
        this.logDir = new File(context.getFilesDir(), LOG_DIR_NAME);
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        this.currentFile = new File(logDir, LOG_FILE_CURRENT);
        this.previousFile = new File(logDir, LOG_FILE_PREVIOUS);
        // Queued before init returns, so the header is the first task on the executor.
        logHeader();
    }

    /** Inicializa o singleton FarmLog de forma thread-safe para o processo. */
    public static synchronized void init(Context context) {
        // Only the first call creates the instance; contexts passed to later calls are ignored.
        if (instance == null) {
            // Stores the application context, not the caller's, because the singleton lives as
            // long as the process.
            instance = new FarmLog(context.getApplicationContext());
        }
    }

    /** Retorna a instância do FarmLog. Pode ser nulo se ainda não inicializado. */
    public static FarmLog get() {
        // Returns null until init has been called.
        return instance;
    }

    private void logHeader() {
        logExecutor.execute(() -> {
            try {
                StringBuilder header = new StringBuilder();
                header.append("\n=======================================================\n");
                header.append("DARK LAUNCHER MOBILE - DIAGNOSTIC SESSION LOG\n");
                header.append("Started: ").append(dateFormat.format(new Date())).append("\n");
                header.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n");
                header.append("Model: ").append(Build.MODEL).append(" (").append(Build.DEVICE).append(")\n");
                header.append("Android SDK: ").append(Build.VERSION.SDK_INT).append(" (Release ").append(Build.VERSION.RELEASE).append(")\n");

                // WebView version check
                try {
                    // Any Throwable from the WebView lookup becomes a text line, so the rest of
                    // the header is still written.
                    PackageInfo webViewPkg = WebViewCompat.getCurrentWebViewPackage(appContext);
                    if (webViewPkg != null) {
                        header.append("Android WebView: ").append(webViewPkg.packageName)
                                .append(" v").append(webViewPkg.versionName)
                                .append(" (").append(webViewPkg.versionCode).append(")\n");
                    } else {
                        header.append("Android WebView: Unknown/Standard\n");
                    }
                } catch (Throwable t) {
                    header.append("Android WebView: Detection failed: ").append(t.getMessage()).append("\n");
                }

                // Initial Memory Status
                try {
                    ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                    if (am != null) {
                        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                        am.getMemoryInfo(mi);
                        // Bytes are divided down to whole megabytes.
                        header.append("RAM Total: ").append(mi.totalMem / (1024 * 1024)).append(" MB\n");
                        header.append("RAM Available on Start: ").append(mi.availMem / (1024 * 1024)).append(" MB\n");
                        header.append("Low RAM Device: ").append(am.isLowRamDevice()).append("\n");
                    }
                } catch (Throwable ignored) {}

                // Experimental flags state
                header.append("Experiment Flags: ").append(ExperimentFlags.summary(appContext)).append("\n");
                header.append("=======================================================\n");

                // The whole header is passed to writeRaw as one string, so it is written in a
                // single append.
                writeRaw(header.toString());
            } catch (Throwable t) {
                Log.e(TAG, "Failed writing header", t);
            }
        });
    }

    /** Grava um log por categoria; sem instância inicializada, vai apenas para o Logcat. */
    public static void log(String category, String message) {
        // Without an instance the message goes only to Logcat and is not kept in the file.
        if (instance != null) {
            instance.appendLog(category, message);
        } else {
            Log.i(TAG, "[" + category + "] " + message);
        }
    }

    /** Grava um log de erro. */
    public static void log(String category, String message, Throwable t) {
        if (instance != null) {
            // A full stack trace is appended to the message text; a null throwable adds nothing.
            String errStr = t != null ? " - Exception: " + Log.getStackTraceString(t) : "";
            instance.appendLog(category, message + errStr);
        } else {
            Log.e(TAG, "[" + category + "] " + message, t);
        }
    }

    private void appendLog(String category, String message) {
        // Returns at once; the timestamp is taken when the task runs on the executor, not when log
        // was called.
        logExecutor.execute(() -> {
            try {
                String timestamp = dateFormat.format(new Date());
                String line = timestamp + " [" + category + "] " + message + "\n";
                writeRaw(line);
                // Each line is also mirrored to Logcat after the file write.
                Log.i(TAG, "[" + category + "] " + message);
            } catch (Throwable t) {
                Log.e(TAG, "Error appending log", t);
            }
        });
    }

    private void writeRaw(String text) {
        synchronized (fileLock) {
            try {
                // For example, a file at 524,000 bytes is not over 524,288, so a 1,000-byte line
                // makes it 525,000, and the next write rotates it first.
                if (currentFile.exists() && currentFile.length() > MAX_FILE_SIZE) {
                    rotateFiles();
                }
                // Append mode creates the file when it is missing, including right after a
                // rotation.
                try (FileWriter fw = new FileWriter(currentFile, true);
                     PrintWriter pw = new PrintWriter(fw)) {
                    pw.print(text);
                    pw.flush();
                }
            } catch (Throwable t) {
                Log.e(TAG, "File write error in FarmLog", t);
            }
        }
    }

    /**
     * Only writeRaw calls this, while already holding fileLock; Java monitors are reentrant, so
     * the nested lock is taken again without blocking.
     */
    private void rotateFiles() {
        synchronized (fileLock) {
            try {
                // Delete old backup
                if (previousFile.exists()) {
                    // Only one previous generation is kept, so the two files on disk total about
                    // twice the limit at most.
                    previousFile.delete();
                }
                // Rename current to previous backup
                if (currentFile.exists()) {
                    currentFile.renameTo(previousFile);
                }
            } catch (Throwable t) {
                Log.e(TAG, "Failed rotating log files", t);
            }
        }
    }

    /** Empacota ambos os logs (rotacionado e atual) em um único arquivo de exportação pronto para compartilhar. */
    public File prepareExportFile() {
        // Flush pending background writes so we don't miss the very latest logs
        try {
            // This empty task runs only after every task queued before it, so waiting on it means
            // earlier lines are on disk; a timeout or interruption is ignored and the export goes
            // ahead.
            logExecutor.submit(() -> {
                // Force execution of previous tasks in queue
            }).get(2, TimeUnit.SECONDS);
        } catch (Throwable ignored) {}

        File exportFile = new File(logDir, LOG_EXPORT_FILE);
        synchronized (fileLock) {
            try {
                // Each export rebuilds the file from scratch instead of appending to an earlier
                // export.
                if (exportFile.exists()) {
                    exportFile.delete();
                }
                try (FileOutputStream fos = new FileOutputStream(exportFile)) {
                    // Write previous log first (if exists)
                    if (previousFile.exists()) {
                        try (FileInputStream fis = new FileInputStream(previousFile)) {
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = fis.read(buffer)) != -1) {
                                fos.write(buffer, 0, read);
                            }
                        }
                        // The transition marker is written only when a previous file exists, and
                        // it separates older lines from newer ones.
                        fos.write("\n--- [ROTATION TRANSITION] ---\n\n".getBytes());
                    }
                    // Write current active log
                    if (currentFile.exists()) {
                        try (FileInputStream fis = new FileInputStream(currentFile)) {
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = fis.read(buffer)) != -1) {
                                fos.write(buffer, 0, read);
                            }
                        }
                    }
                    fos.flush();
                }
            } catch (Throwable t) {
                Log.e(TAG, "Failed to prepare export file", t);
            }
        }
        // The file is returned even if copying failed, so it may be partial or absent.
        return exportFile;
    }
    /** Lê o MemAvailable em KB diretamente do kernel Linux (/proc/meminfo). Retorna -1 em caso de falha. */
    public static long getMemAvailableKb() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemAvailable:")) {
                    // Strips every non-digit character, so a line such as "MemAvailable:   1234567
                    // kB" yields 1234567.
                    String numStr = line.replaceAll("[^0-9]", "");
                    if (!numStr.isEmpty()) {
                        return Long.parseLong(numStr);
                    }
                }
            }
        } catch (Throwable ignored) {}
        // Returned when the line is absent, has no digits, or the file cannot be read.
        return -1;
    }

    /** Retorna a linha crua do MemAvailable do /proc/meminfo para microdiagnósticos. */
    public static String getMemInfoAvailableString() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemAvailable:")) {
                    // The line is returned trimmed but with its label and unit kept.
                    return line.trim();
                }
            }
        } catch (Throwable ignored) {}
        // Returned when the line is absent or the file cannot be read.
        return "Unknown";
    }
}
