package com.brilavik.sdk.mobileprinter.utility;

import android.util.Log;

import com.brilavik.sdk.mobileprinter.LogFileSize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Writes to logcat and appends tab-separated lines to PrinterManager.log.0 in a chosen folder,
 * filtered by level. Up to five rotated files are kept.
 */
public class Logging {
    private enum Level {
        /**
         * Higher values are more verbose. A message goes to the file when currentLevel's value is
         * at least the message level's value. The default, ERROR, writes only errors.
         */
        DEBUG(3), INFO(2), WARNING(1), ERROR(0);

        private final int value;

        private Level(int value) {
            this.value = value;
        }

        public int getIntValue() {
            return value;
        }
    };

    private static final int FILE_NUMBERS = 5;
    private static File logFile;
    private static Map<Integer, Level> levelMap = new HashMap<Integer, Level>();
    private static LogFileSize maxSize = LogFileSize.LOG_FILE_SIZE_50MB;
    private static Level currentLevel = Level.ERROR;
    private static boolean writeToFile = true;

    private static final String logFileName = "PrinterManager.log";
    public static final String TAG = Logging.class.getSimpleName();

    static {
        // The map lets setupLogLevel turn a plain int from 0 to 3 into a Level.
        for (Level l : Level.values()) {
            levelMap.put(l.getIntValue(), l);
        }
    }

    /**
     * Set up log file path. The directory your specified should already exist!
     * @param logFilePath The path of folder to put log file
     */
    public static void setupLogFile(String logFilePath) {
        // The active file always has the suffix .0. Rotation moves older content to .1 through .4.
        Logging.logFile = new File(logFilePath, logFileName + ".0");
        i(TAG, "", "Set up file path to " + Logging.logFile.getAbsolutePath());
    }

    /**
     * get current log file
     */
    public static File getLogFile() {
        return logFile;
    }

    /**
     * Set up log level. The level should be 3, 2, 1 or 0
     * @param level Log level
     */
    public static synchronized void setupLogLevel(int level) {
        i(TAG, "", "Set up log level to " + level);
        // A value outside 0 to 3 leaves the level unchanged and logs a warning.
        if (levelMap.containsKey(level)) {
            Logging.currentLevel = levelMap.get(level);
        } else {
            w(TAG, "", "Incorrect log level!");
        }
    }

    /**
     * Set up log file size.
     * @param size The maximum size of one log file
     */
    public static synchronized void setupLogFileSize(LogFileSize size) {
        i(TAG, "", "Set up log file size to " + size);
        Logging.maxSize = size;
    }

    /**
     * Write debug information log to log file.
     * @param tag The context tag of the log
     * @param ip The IP address of the printer
     * @param msg The information log
     */
    public static void i(String tag, String ip, String msg) {
        // The thread id is appended to the tag so that interleaved lines from several threads can
        // be told apart.
        tag += "(" + Thread.currentThread().getId() + ")";
        Log.i(tag, msg);

        if (Logging.currentLevel.getIntValue() >= Level.INFO.getIntValue()) {
            handleLog(Logging.generateInfoWithFormat(Level.INFO, ip, tag, msg));
        }
    }

    /**
     * Write debug information warning to log file.
     * @param tag The context tag of the log
     * @param ip The IP address of the printer
     * @param msg The warning log
     */
    public static void w(String tag, String ip, String msg) {
        tag += "(" + Thread.currentThread().getId() + ")";
        Log.w(tag, msg);

        if (Logging.currentLevel.getIntValue() >= Level.WARNING.getIntValue()) {
            handleLog(Logging.generateInfoWithFormat(Level.WARNING, ip, tag, msg));
        }
    }

    /**
     * Write debug information error to log file.
     * @param tag The context tag of the log
     * @param ip The IP address of the printer
     * @param msg The error log
     */
    public static void e(String tag, String ip, String msg) {
        tag += "(" + Thread.currentThread().getId() + ")";
        Log.e(tag, msg);

        if (Logging.currentLevel.getIntValue() >= Level.ERROR.getIntValue()) {
            handleLog(Logging.generateInfoWithFormat(Level.ERROR, ip, tag, msg));
        }
    }

    /**
     * Write debug information message to log file.
     * @param tag The context tag of the log
     * @param ip The IP address of the printer
     * @param msg The message log
     */
    public static void d(String tag, String ip, String msg) {
        // Unlike the other levels, debug messages go only to the file and never to logcat.
        tag += "(" + Thread.currentThread().getId() + ")";

        if (Logging.currentLevel.getIntValue() >= Level.DEBUG.getIntValue()) {
            handleLog(Logging.generateInfoWithFormat(Level.DEBUG, ip, tag, msg));
        }
    }

    /**
     * Generate the log line from information input
     * @param level The log level
     * @param ip The IP address of the printer
     * @param tag The context tag of the log
     * @param msg The message log
     */
    private static String generateInfoWithFormat(Level level, String ip, String tag, String msg) {
        // Builds "timestamp\tip\tLEVEL\ttag(threadId)\tmsg\n". The time is formatted in the
        // device's default time zone.
        long deltaMS = (System.currentTimeMillis());
        SimpleDateFormat sdfWithTimezone = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timestamp = sdfWithTimezone.format(new Date(deltaMS));
        String levelMsg = level.toString();
        Queue<String> logs = new LinkedList<String>();
        logs.add(timestamp);
        logs.add(ip);
        logs.add(levelMsg);
        logs.add(tag);
        logs.add(msg);

        StringBuilder sb = new StringBuilder();
        for (String log : logs) {
            sb.append(log);
            sb.append("\t");
        }
        // Replaces the tab after the last field with the newline.
        sb.replace(sb.length() - 1, sb.length(), "\n");
        return sb.toString();
    }

    /**
     * Write log to file and handle file rotate.
     * @param logInfo The log line
     */
    private static synchronized void handleLog(String logInfo) {
        // Nothing goes to a file until setupLogFile has named one.
        if (writeToFile && logFile != null) {
            try {
                // Rotation runs before the write once the file has reached maxSize, so a file can
                // exceed that size by one line. The i() call re-enters this synchronized method on
                // the same lock. The new .0 file is empty at that point, so it does not rotate
                // again.
                if (logFile.length() >= maxSize.getValue()) {
                    rotateLogFile();
                    i(TAG, "", "Rotate log files.");
                }
                // The stream is opened in append mode and closed after each line, so nothing stays
                // buffered between calls.
                FileOutputStream fs = new FileOutputStream(logFile, true);
                try {
                    fs.write(logInfo.getBytes());
                } finally {
                    fs.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to write to file!");
            }
        }
    }

    /**
     * Rotate log file
     */
    private static boolean rotateLogFile() {
        boolean isSuccessful = true;
        String parent = logFile.getParent();
        Log.d(TAG, "parent: " + parent);
        // Renames run from the highest index down, .3 to .4 first and .0 to .1 last, so no lower
        // file is moved onto one that has not yet been shifted. Missing files are skipped.
        for (int i = FILE_NUMBERS - 2; i >= 0; --i) {
            File oldFile = new File(parent, logFileName + "." + i);
            if (oldFile.exists()) {
                File newFile = new File(parent, logFileName + "." + (i + 1));
                Log.d(TAG, "New file path: " + newFile.getAbsolutePath());
                if (!oldFile.renameTo(newFile)) {
                    isSuccessful = false;
                    Log.e(TAG, "Failed to rotate log files.");
                }
            }
        }
        // The next write creates a fresh .0 file.
        logFile = new File(logFile.getParent(), logFileName + ".0");
        return isSuccessful;
    }

    /**
     * Change byte array to string
     * @param data Byte array
     * @param length Length of the byte string
     */
    public static String getByteArrayString(byte[] data, int length) {
        // Formats the first length bytes as two upper-case hex digits plus a space each. {0x0A,
        // (byte) 0xFF} gives "0A FF ". length must not exceed data.length.
        StringBuilder res = new StringBuilder();

        for (int i = 0; i < length; i++) {
            res.append(String.format("%02X ", data[i]));
        }

        return res.toString();
    }
}
