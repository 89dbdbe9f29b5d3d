// Replacement for an unavailable library type: file system helpers.
package com.e1c.g5rt.utils.common.io;

import java.io.File;

/**
 * File system helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Deletes a folder with everything in it.
     *
     * @param dir Folder.
     * @return {@code true} when the folder no longer exists.
     */
    public static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDir(child);
                } else {
                    child.delete();
                }
            }
        }
        dir.delete();
        return !dir.exists();
    }
}
