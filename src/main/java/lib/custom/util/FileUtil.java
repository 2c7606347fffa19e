package lib.custom.util;

import java.io.File;

public class FileUtil {
    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    /**
     * The text after the last dot of the name, or "" when the name has no dot.
     */
    public static String getFileExtensionName(File file) {
        String name = file.getName();
        int pos = name.lastIndexOf('.');
        return pos == -1 ? "" : name.substring(pos + 1);
    }
}
