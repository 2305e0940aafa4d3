/*
 * Walks the CD-ROM files directory after a copy and deletes every file, unreadable entry and
 * directory that the copy did not produce, so that only the new media remains. keepPaths holds the
 * kept paths relative to rootDir: files must match a key exactly, and a directory survives only
 * when some key lies below it. Each callback then checks the service's shared generation counter
 * and ends the walk once a newer copy has been requested.
 */
package com.norrelio.console;

import android.util.Log;

import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import java.io.IOException;
import java.util.TreeMap;

class CdromMediaCleaner extends SimpleFileVisitor {
    private static final String TAG = "UsbDockManagerService";

    public final UsbDockManagerService service;
    public final long generation;
    public final Path rootDir;
    /**
     * Keys are paths relative to rootDir, kept sorted so that postVisitDirectory can find entries
     * below a directory with ceilingKey; only the keys are read here.
     */
    public final TreeMap keepPaths;

    CdromMediaCleaner(UsbDockManagerService service, long generation,
                      Path rootDir, TreeMap keepPaths) {
        this.service = service;
        this.generation = generation;
        this.rootDir = rootDir;
        this.keepPaths = keepPaths;
    }

    @Override
    public final FileVisitResult visitFile(Object file, BasicFileAttributes attrs) {
        Path path = (Path) file;
        // The root itself is never deleted; every other entry is judged by its path relative to
        // rootDir.
        if (!rootDir.equals(path)) {
            Path relativePath = rootDir.relativize(path);
            // A symbolic link is removed even when its relative path is in keepPaths.
            if (!keepPaths.containsKey(relativePath) ||
                    attrs.isSymbolicLink()) {
                Log.i(TAG, "remove old cdrom media file: " + relativePath);
                try {
                    Files.delete(path);
                } catch (Exception e) {
                    Log.e(TAG, "failed to remove cdrom media file: " + relativePath);
                }
            }
        }
        return shouldContinue();
    }

    @Override
    public final FileVisitResult visitFileFailed(Object file, IOException excp) {
        Path path = (Path) file;
        if (!rootDir.equals(path)) {
            // An entry whose attributes could not be read is removed whether or not it is in
            // keepPaths.
            Path relativePath = rootDir.relativize(path);
            Log.i(TAG, "remove cdrom media file: " + relativePath);
            try {
                Files.delete(path);
            } catch (Exception e) {
                Log.e(TAG, "failed to remove cdrom media file: " + relativePath);
            }
        }
        return shouldContinue();
    }

    @Override
    public final FileVisitResult postVisitDirectory(Object dir, IOException excp) {
        Path dir2 = (Path) dir;
        if (!rootDir.equals(dir2)) {
            dir2 = rootDir.relativize(dir2);
            // a directory is kept only if some kept path lies below it
            Path ceiling = (Path) keepPaths.ceilingKey(dir2);
            // ceilingKey gives the smallest kept path not below dir2 in sort order. Example: with
            // a/x.mp4 kept, directory a gets ceiling a/x.mp4, which starts with a, so a stays;
            // directory b with nothing kept below it gets null or an unrelated path and is
            // deleted.
            if (ceiling == null ||
                    !ceiling.startsWith(dir2)) {
                Log.i(TAG, "remove old cdrom media dir: " + dir2);
                try {
                    // Children are visited first, so the directory is usually empty by now; if one
                    // of them could not be deleted, Files.delete fails here and the failure is
                    // only logged.
                    Files.delete((Path) dir);
                } catch (Exception e) {
                    Log.e(TAG, "failed to remove cdrom media dir: " + dir2);
                }
            }
        }
        return shouldContinue();
    }

    // stops the walk once a newer copy has been requested
    public final FileVisitResult shouldContinue() {
        // The cleaner's generation is compared with the service's live counter after each entry.
        if (generation != service.generation.get()) {
            return FileVisitResult.TERMINATE;
        }
        return FileVisitResult.CONTINUE;
    }
}
