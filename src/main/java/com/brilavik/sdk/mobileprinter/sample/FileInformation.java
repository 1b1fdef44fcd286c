package com.brilavik.sdk.mobileprinter.sample;

import java.io.File;
import java.util.Locale;

/**
 * The information of file.
 *
 */
public class FileInformation implements Comparable<FileInformation>
{
    private File mFile;

    /**
     * Create a new FileInformation.
     *
     * @param file The file.
     */
    public FileInformation(File file) { mFile = file; }

    /**
     * Compare the file name matches the order.
     *
     * @param fI The diff FileInformation.
     *
     * @return The result of compare.
     */
    public int compareTo(FileInformation fI) {
        // Directories sort before files; within each group names compare case-insensitively using
        // Locale.US so the order does not change with the device locale. E.g. a folder "b" comes
        // before a file "a.txt".
        if (this.mFile.isDirectory() && !fI.getFile().isDirectory())
            return -1;
        else if (!this.mFile.isDirectory() && fI.getFile().isDirectory())
            return 1;
        else
            return this.mFile.getName().toLowerCase(Locale.US).compareTo(fI.getFile()
                .getName().toLowerCase(Locale.US));
    }

    /**
     * Get instance of file.
     *
     * @return File the instance of file.
     */
    public File getFile()
    {
        return mFile;
    }
}
