/*
 * Routes log calls to both the Android log and a text file in the app's storage directory, with
 * each call first filtered by one global level. The v, d, i, w and e methods check allowLogLevel,
 * then hand the same tag and pattern to appendLog and to android.util.Log. appendLog is
 * synchronized on the class, so file trimming, the relative-time state and each write are
 * serialized across threads. In the default LOG_DISABLE_INFO_IN_RELEASE mode, warnings and errors
 * still reach Logcat but nothing is written to the file.
 */
package com.eldarix.ae.helpers;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.eldarix.ae.ActivityMain;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Logger {

    /**
     * Used in place of a null pattern, so String.format is never handed null as the pattern.
     */
    private static final String EMPTY = "";

    /**
     * Global filter shared by every caller; setLogLevel replaces it with no synchronization.
     */
    private static LogLevel mLogLevel = LogLevel.LOG_DISABLE_INFO_IN_RELEASE;
    private static final String TAG = Logger.class.getSimpleName();
    /**
     * Cached on first use by getLogFile, so the storage path is resolved only once per process.
     */
    static File logFile;

    // setup stuff for relative timestamps
    private static String firstLoggedTimeString = null;
    /**
     * Set only by the first appendLog write; every later line stamps its time as an offset from
     * this elapsedRealtime value.
     */
    private static long firstLoggedTimeMSec = 0;


    /**
     * Declaration order is significant: allowLogLevel compares ordinals, so VERBOSE(1) through
     * ERROR(5) must stay in ascending severity, with LOG_DISABLE_INFO_IN_RELEASE at 0 and
     * LOG_DISABLED at 6.
     */
    public enum LogLevel {
        LOG_DISABLE_INFO_IN_RELEASE,
        LOG_VERBOSE,
        LOG_DEBUG,
        LOG_INFO,
        LOG_WARNING,
        LOG_ERROR,
        LOG_DISABLED,
    }


    public static void setLogLevel(LogLevel logLevel) {
        mLogLevel = logLevel;
    }

    /**
     * With mLogLevel at LOG_INFO (3), d at DEBUG (2) is rejected and w at WARNING (4) passes;
     * LOG_DISABLE_INFO_IN_RELEASE passes only ordinals 4 and above, and LOG_DISABLED passes
     * nothing.
     */
    private static boolean allowLogLevel(LogLevel logLevel) {
        boolean allowed = true;
        if (mLogLevel == LogLevel.LOG_DISABLED) {
            allowed = false;
        } else if (mLogLevel == LogLevel.LOG_DISABLE_INFO_IN_RELEASE) {
            // only warnings and errors pass in this mode
            if (LogLevel.LOG_WARNING.ordinal() > logLevel.ordinal()) {
                allowed = false;
            }
        } else if (mLogLevel.ordinal() > logLevel.ordinal()) {
            allowed = false;
        }
        return allowed;
    }

    /**
     * Returns 0 when filtered out, otherwise whatever Log.v returns; d, w, i and e follow the same
     * pattern.
     */
    public static int v(String tag, String format, Object... args) {
        if (!allowLogLevel(LogLevel.LOG_VERBOSE)) {
            return 0;
        }
        appendLog("v:" + tag, format, args);
        return Log.v(tag, format(format, args));
    }

    public static int d(String tag, String format, Object... args) {
        if (!allowLogLevel(LogLevel.LOG_DEBUG)){
            return 0;
        }
        appendLog("d:"+tag, format, args);
        return Log.d(tag, format(format, args));
    }

    public static int w(String tag, String format, Object... args) {
        if (!allowLogLevel(LogLevel.LOG_WARNING)) {
            return 0;
        }
        appendLog("w:"+tag, format, args);
        return Log.w(tag, format(format, args));
    }

    public static int i(String tag, String format, Object... args) {
        if (!allowLogLevel(LogLevel.LOG_INFO)) {
            return 0;
        }
        appendLog("i:"+tag, format, args);
        return Log.i(tag, format(format, args));
    }

    /**
     * The stack trace is joined into the message and passed with no args, so format leaves it as
     * is and any '%' in the trace is never parsed.
     */
    public static int e(String tag, String msg, Throwable tr) {

        if (!allowLogLevel(LogLevel.LOG_ERROR)) {
            return 0;
        }

        final String exceptionStr = android.util.Log.getStackTraceString(tr);
        appendLog("e:"+tag, msg + "\n" + exceptionStr + "\n");
        return Log.e(tag, msg, tr);
    }


    public static int e(String tag, String format, Object... args) {
        if (!allowLogLevel(LogLevel.LOG_ERROR)) {
            return 0;
        }
        appendLog("e:"+tag, format, args);
        return Log.e(tag, format(format, args));
    }


    /**
     * Skips String.format when there are no args, so a message without args is kept literally even
     * if it contains '%'.
     */
    private static String format(String format, Object... args) {
        try {
            // Don't format if not needed
            if (args.length != 0)
                format = String.format((format != null) ? format : EMPTY, args);
        } catch (RuntimeException ex) {
            v(TAG, "format error. reason=%s, format=%s", ex.getMessage(), format);
            // A RuntimeException such as a mismatched pattern lands here; the raw pattern text is
            // kept instead of the formatted message.
            format = String.format("%s", format);
        }
        return format;
    }


    public static void deleteLogFile() {
        // Deletes the cached path even if the storage directory has changed since first use; the
        // result of delete is ignored.
        File log = getLogFile();
        log.delete();
    }

    private static String getLogFileName(){
        String fileName = "eldarix_log.txt";
        // Joined onto GlobalHelper.getStorageDir() with a '/' separator.
        String completePath = GlobalHelper.getStorageDir() + "/" + fileName;
        return completePath;
    }


    private static File getLogFile() {
        if (logFile == null) {
            logFile = new File(getLogFileName());
        }
        return logFile;
    }

    public static Uri getFileUri() {
        Uri fileUri = Uri.fromFile(getLogFile());
        return fileUri;
    }


    /**
     * Each line is written as "[time]|x:tag|message", where x is the one-letter level prefix added
     * by the caller.
     */
    private static synchronized void appendLog(String tag, String format, Object... args) {

        // The default mode never writes the file, even for the warnings and errors that
        // allowLogLevel lets through.
        if (mLogLevel == LogLevel.LOG_DISABLE_INFO_IN_RELEASE) {
            return;
        }

        File logFile = getLogFile();

        // Once the file is over 5,000,000 bytes (and only while ActivityMain has an instance), it
        // is read fully and rewritten with its second half.
        if (logFile.length() > 5000000 && ActivityMain.getInstance() != null) {

            try {
                StringBuilder sb = new StringBuilder();

                try {
                    FileInputStream  fis = new FileInputStream(logFile);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append('\n');
                    }
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The cut is by character count, not by line, so the kept text can begin partway
                // through a line; a failed read leaves sb empty and the file is emptied.
                String result = sb.substring(sb.length() / 2);
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, false));
                try {
                    buf.write(result);
                } finally {
                    buf.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        try {
            String text = "|" + tag + "|" + format(format, args);

            final String timeString;
            // The first line written gets an absolute US-format date; later lines get seconds
            // since then, for example 1500 ms later gives "1.5".
            if (firstLoggedTimeString == null) {
                firstLoggedTimeMSec = SystemClock.elapsedRealtime();
                DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
                Date today = Calendar.getInstance().getTime();
                firstLoggedTimeString = df.format(today);
                timeString = firstLoggedTimeString;
            } else {
                final long mSecOffset = SystemClock.elapsedRealtime() - firstLoggedTimeMSec;
                timeString = String.valueOf(((double)mSecOffset)/1000d);
            }
            text = "["+timeString+"]" + text;

            // The 1000-character limit covers the timestamp and tag as well as the message.
            if (text.length() > 1000) {
                // don't overflow the log...
                text = text.substring(0, 1000);
            }

            // Append mode; the writer is closed in the finally block even if the write fails.
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            try {
                buf.append(text);
                buf.newLine();
            } finally {
                buf.close();
            }
        } catch (IOException e) {
            android.util.Log.v("aetrace", "exception in logger");
        }
    }

}
