package com.brilavik.sdk.mobileprinter.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads settings from PrinterManager.conf, a file of KEY=VALUE lines in a chosen folder. A missing
 * file or key gives the caller's default. The file is read on every call, so a change takes effect
 * at the next one.
 */
public class ConfigFileReader {

    private static final String CONFIG_FILE_NAME = "PrinterManager.conf";

    private static File configFile;

    /**
     * @param dirPath the folder that holds the settings file
     */
    public static synchronized void setConfigFile(String dirPath) {
        configFile = new File(dirPath, CONFIG_FILE_NAME);
    }

    /**
     * @param key the setting's name
     * @param defaultValue the value used when the file or the key is missing
     * @return the setting's value
     * @throws IOException if the file exists but cannot be read
     */
    public static synchronized String get(String key, String defaultValue) throws IOException {
        if (configFile == null || !configFile.isFile()) {
            return defaultValue;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(configFile)) {
            properties.load(in);
        }
        return properties.getProperty(key, defaultValue).trim();
    }
}
