/*
 * Copies a file byte for byte, deletes a file tree and finds the app's primary external files
 * directory, using plain java.io streams.
 */
package app.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    /**
     * Creates or truncates dst, then streams src in 1 KB chunks until read signals the end. A
     * missing src throws before dst is opened.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Deletes children before their directory, because a non-empty directory cannot be deleted;
     * failures are ignored.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }

    /**
     * Prefers the first entry, which is the primary external storage, and falls back to the plain
     * call when the list is empty.
     */
    public static File getExternalFilesDirectory(Context context){
        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null /* type */);
        if (externalFilesDirs.length > 0){
            return externalFilesDirs[0];
        }

        return context.getExternalFilesDir(null /* type */);
    }
}
