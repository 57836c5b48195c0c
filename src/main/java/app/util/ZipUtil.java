/*
 * Copies files into a zip archive at a content Uri, and copies the entries of such an archive back
 * into a directory. Both go through the ContentResolver, so the Uri can be a document the user
 * picked. Both methods stream through a 1 KB buffer and close every stream in finally blocks, so a
 * failed read or write still releases the files and the Uri, and the IOException reaches the
 * caller.
 */
package app.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Writes and reads zip archives of files through the ContentResolver.
 */
public class ZipUtil {

    /**
     * Each file goes into the archive under its own name.
     */
    public static void zipToUri(Context context, Uri uri, List<File> files) throws IOException {
        ZipOutputStream zipOut = new ZipOutputStream(context.getContentResolver().openOutputStream(uri));
        try {
            byte[] buf = new byte[1024];
            for (File file : files) {
                zipOut.putNextEntry(new ZipEntry(file.getName()));

                InputStream in = new FileInputStream(file);
                try {
                    int len;
                    // read returns -1 at the end of the file, and only the bytes read in each pass
                    // are written.
                    while ((len = in.read(buf)) > 0) {
                        zipOut.write(buf, 0, len);
                    }
                } finally {
                    in.close();
                }

                zipOut.closeEntry();
            }
        } finally {
            zipOut.close();
        }
    }

    /**
     * Each entry is written into dir under its name.
     */
    public static void unzipFromUri(Context context, Uri uri, File dir) throws IOException {
        ZipInputStream zipIn = new ZipInputStream(context.getContentResolver().openInputStream(uri));
        try {
            byte[] buf = new byte[1024];
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                // The entry's file in dir is created, or truncated if it already exists.
                OutputStream out = new FileOutputStream(new File(dir, entry.getName()));
                try {
                    int len;
                    // On a ZipInputStream, read stops at the end of the current entry, so each
                    // pass of the outer loop fills exactly one file.
                    while ((len = zipIn.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zipIn.close();
        }
    }
}
