/*
 * Lists the log file size limits in bytes, each a megabyte count times 1024 * 1024, so
 * LOG_FILE_SIZE_50MB gives 52,428,800, which still fits in an int.
 */
package com.brilavik.sdk.mobileprinter;

/**
 * Maximum size of the log file in bytes.
 */
public enum LogFileSize {

    LOG_FILE_SIZE_1MB(1024 * 1024),
    LOG_FILE_SIZE_5MB(5 * 1024 * 1024),
    LOG_FILE_SIZE_10MB(10 * 1024 * 1024),
    LOG_FILE_SIZE_50MB(50 * 1024 * 1024);

    private final int intValue;

    private LogFileSize(int intValue) {
        this.intValue = intValue;
    }

    public int getValue() {
        return intValue;
    }
}
