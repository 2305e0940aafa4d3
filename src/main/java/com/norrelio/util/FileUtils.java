/*
 * Copies files while rewriting as little as it can. copyFiles walks the regular files directly
 * inside a source directory and hands each one to writeStream under the same name in the target
 * directory, with sync on. writeStream compares incoming data block by block with the existing
 * file and truncates and writes only from the first block that differs. It then trims the file to
 * the streamed length.
 */
package com.norrelio.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public abstract class FileUtils {

    private final static int RW_BUFFER_SIZE = 16384;

    public static void copyFiles(final java.io.File sourceDirectory, final java.io.File targetDirectory) throws IOException, InterruptedException {
        // Only regular files at the top level are copied; subdirectories are skipped, not recursed
        // into.
        for (java.io.File sourceFile : sourceDirectory.listFiles()) {
            if (!sourceFile.isFile()) {
                continue;
            }

            final java.io.File targetFile = new java.io.File(targetDirectory, sourceFile.getName());

            final String sourceFilePath = sourceFile.getPath();
            final String targetFilePath = targetFile.getPath();

            final InputStream is = new FileInputStream(sourceFilePath);
            try {
                FileUtils.writeStream(is, targetFilePath, true);
            } finally {
                is.close();
            }
        }
    }

    // only rewrites the file from the first differing block on
    public static void writeStream(final InputStream is, final String path, final boolean sync) throws IOException, InterruptedException {
        final RandomAccessFile raf = new RandomAccessFile(path, "rw");
        try {
            final byte[] buffer = new byte[RW_BUFFER_SIZE];
            final byte[] fileBuffer = new byte[RW_BUFFER_SIZE];
            // Counts the input bytes handled so far, which is also the file position where a
            // rewrite begins.
            long offset = 0;
            boolean fileChanged = false;

            while(true) {
                final int bytesRead = is.read(buffer);
                if (bytesRead <= 0) {
                    break;
                }
                // Checked once per block, so interrupting the thread cancels the copy; the
                // exception propagates after the finally block has synced and closed the file.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }

                if (!fileChanged) {
                    // Reads as many bytes from the file as the block holds; while nothing has
                    // changed, the file position equals offset. A short read or end of file counts
                    // as a difference.
                    final int bytesActuallyRead = raf.read(fileBuffer, 0, bytesRead);
                    if (bytesActuallyRead <= 0 || !ByteBuffer.wrap(buffer, 0, bytesRead).equals(ByteBuffer.wrap(fileBuffer, 0, bytesActuallyRead))) {
                        // Example: for a 40000-byte file whose contents differ from the stream at
                        // byte 20000, the first 16384-byte block matches. The second block
                        // differs, so the file is sought back to 16384, cut there, and everything
                        // from that block on is written.
                        raf.seek(offset);
                        raf.setLength(offset);
                        fileChanged = true;
                        raf.write(buffer, 0, bytesRead);
                    }
                } else {
                    raf.write(buffer, 0, bytesRead);
                }

                offset += bytesRead;
            }

            // Covers a stream that matched but ended early. Without a change the file would keep
            // its longer tail, so it is cut to the streamed length; an empty stream leaves an
            // empty file.
            if (raf.length() != offset) {
                raf.setLength(offset);
            }
        } finally {
            try {
                if (sync) {
                    raf.getFD().sync();
                }
            } finally {
                raf.close();
            }
        }
    }
}
