package com.rd.xpkuisdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DirectoryUtils {

    /**
     * A failed mkdirs is not reported; the File comes back whether or not the folder exists.
     */
    public static File getDirectory(String path, boolean create) {
        File dir = new File(path);
        if (create) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Extracts the zip file into dir and returns the folder that holds what was in it, with a
     * separator at its end: the zip's one top folder when all its entries lie in one, else dir.
     */
    public static String unzip(String zipPath, String dir) throws IOException {
        File target = new File(dir);
        // Canonical, with a separator at its end, so the startsWith test below cannot let a
        // sibling pass: without it, /a/bc would match /a/b.
        String targetPath = target.getCanonicalPath() + File.separator;
        String topFolder = null;
        boolean oneTopFolder = true;
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
        try {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(target, entry.getName());
                // A name with .. or an absolute path that resolves outside dir stops the
                // extraction. Files already written stay.
                if (!file.getCanonicalPath().startsWith(targetPath)) {
                    throw new IOException("Zip entry outside the folder: " + entry.getName());
                }
                String name = entry.getName();
                int slash = name.indexOf('/');
                // A name with no slash (a file at the top) or one that starts with / has no top
                // folder.
                String top = slash > 0 ? name.substring(0, slash) : null;
                // For example, a/x.txt and a/y/z.png keep a. Adding b.txt or c/d.txt turns the
                // flag false for good.
                if (top == null || (topFolder != null && !topFolder.equals(top))) {
                    oneTopFolder = false;
                }
                topFolder = top;
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // An entry may come without entries for its folders, so the parent is made here.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int read;
                    // read returns -1 at the end of this entry, not at the end of the zip.
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
        // An empty zip leaves topFolder null, so dir itself is returned.
        if (oneTopFolder && topFolder != null) {
            return targetPath + topFolder + File.separator;
        }
        return targetPath;
    }

    /**
     * The file's text in UTF-8, or null when it cannot be read.
     */
    public static String readFile(String path) {
        try {
            // A missing file throws FileNotFoundException, so it also gives null.
            return readText(new FileInputStream(path));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The stream's text in UTF-8; the stream is closed.
     */
    public static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoded only once every byte is in, so a character split across two reads stays
            // whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Writes the text in UTF-8 as the whole file; false when it cannot be written.
     */
    public static boolean writeFile(String path, String text) {
        try {
            // An existing file is cut to nothing first. The text must not be null, or getBytes
            // throws outside the catch.
            OutputStream out = new FileOutputStream(path);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
