package net.zalvovan.impl;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.zalvovan.Log;

/**
 * Keeps the trace log in a file of the app's files directory.
 */
public class LogImpl {
    private static final String TAG = "LogImpl";
    private static final String TRACE_LOG_FILE = "zalvovan_trace.log";

    /**
     * The holder creates the instance on the first getInstance, and class loading makes that
     * thread-safe.
     */
    private static class LogImplHolder {
        static final LogImpl instance = new LogImpl();
    }

    public static LogImpl getInstance() {
        return LogImplHolder.instance;
    }

    /**
     * @return the stored trace log, empty when there is none
     */
    public synchronized String readTraceLog(Context context) throws IOException {
        // Both methods lock the instance, so a read never overlaps an append.
        File file = new File(context.getFilesDir(), TRACE_LOG_FILE);
        if (!file.exists()) {
            return "";
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Appends the text to the trace log; null clears the trace log.
     */
    public synchronized void writeTraceLog(Context context, String traceLog) {
        File file = new File(context.getFilesDir(), TRACE_LOG_FILE);
        if (traceLog == null) {
            // The result of delete is ignored. A missing file already counts as cleared.
            file.delete();
            return;
        }

        // Append mode: the file is created on the first write and later text is added at its end.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(traceLog.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "Fail to write trace log : " + e);
        }
    }
}
