/*
 * Writes a string to a file as UTF-8, replacing any earlier contents. An IOException on open or
 * write is swallowed, and the stream is closed if it was opened.
 */
package com.norrelio.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class File {
    public static void writeFile(final String fileName, final String content) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(fileName);
            os.write(content.getBytes("UTF-8"));
        } catch (IOException e) {
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
