/*
 * Static helper that reads a single line from a file.
 */
package com.valrelia.android.dc.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class MiscHelper {

    /**
     * Returns the first line of the file, or null if it is empty or cannot be read.
     */
    public static String fileGetLine(File file) {
        // try-with-resources closes the reader on both the return path and the exception path.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }
}
