package com.midero.novel.utils;

import android.content.Context;

import com.midero.novel.Constant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Where the app keeps its files (books, catalogs, fonts, the upgrade apk) and plain file helpers.
 */
public class FileUtils {

    public static String getExternalDirPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }

    public static String getInternalDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    private static File file(String dir, String name) {
        File folder = new File(dir);
        folder.mkdirs();
        return new File(folder, name);
    }

    public static File getBookDir(int bookId) {
        File dir = new File(Constant.PATH_BOOK + bookId);
        dir.mkdirs();
        return dir;
    }

    public static File getChapterFile(int bookId, int chapterId) {
        return new File(getBookDir(bookId), chapterId + ".txt");
    }

    public static File getCatalogFile(int bookId) {
        return new File(getBookDir(bookId), "catalog.json");
    }

    public static String getCatalogFilePath(int bookId) {
        return getCatalogFile(bookId).getAbsolutePath();
    }

    public static File getBookZipFile(int bookId) {
        return file(Constant.PATH_DATA, bookId + ".zip");
    }

    public static File getFontFile(String font) {
        return file(Constant.PATH_FONT, font + ".ttf");
    }

    public static File getFontTempFile() {
        return file(Constant.PATH_FONT, "font.tmp");
    }

    public static File getApkFile() {
        return file(Constant.PATH_DATA, "upgrade.apk");
    }

    public static File getFileByPath(String path) {
        return path == null || path.length() == 0 ? null : new File(path);
    }

    public static boolean writeFile(String path, String content, boolean append) {
        FileWriter writer = null;
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            writer = new FileWriter(file, append);
            writer.write(content);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(writer);
        }
    }

    /**
     * The file's text, lines joined with \n; "" when it can't be read.
     */
    public static String readFile(String path) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(reader);
        }
        return sb.toString();
    }

    public static long getFolderSize(String path) {
        return sizeOf(new File(path));
    }

    /**
     * The size of a file or folder as formatFileSize writes it.
     */
    public static String getSize(File file) {
        return formatFileSize(sizeOf(file));
    }

    /**
     * Bytes of a file, or of all the files under a folder.
     */
    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * For example 1536 gives "1.50KB" and 0 gives "0B".
     */
    public static String formatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    public static void deleteFile(File file) throws IOException {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        if (!file.delete()) {
            throw new IOException("can't delete " + file);
        }
    }

    public static void unzip(String zipPath, String destDir) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
        try {
            File dest = new File(destDir);
            String destPath = dest.getCanonicalPath() + File.separator;
            byte[] buf = new byte[8192];
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File out = new File(dest, entry.getName());
                if (!out.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    for (int n; (n = in.read(buf)) > 0; ) {
                        os.write(buf, 0, n);
                    }
                } finally {
                    close(os);
                }
            }
        } finally {
            close(in);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
