/*
 * Static helpers for the app's files: reading text from assets, disk or HTTP; writing and
 * appending text; downloading to a file; unzipping next to the archive; and copying or deleting
 * folder trees. All byte transfer goes through the private copy loop, and all text is decoded
 * through readAll as UTF-8. Failures are reported in different ways. The read helpers print the
 * stack trace and return null for local sources or "" for remote ones. The download and unzip
 * methods throw IOException to the caller. copyFolder and write print the error and carry on.
 */
package com.sh.utils;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 文件读写、下载、解压
 */
public class FileTool {

    public static String readAsset(AssetManager assets, String name) {
        // try-with-resources closes the asset stream whether or not the read succeeds.
        try (InputStream in = assets.open(name)) {
            return readAll(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 文件不存在时返回null */
    public static String readFile(String path) {
        File file = new File(path);
        // isFile is false both for missing paths and for directories, so both return null without
        // opening anything.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 读不到时返回"" */
    public static String readRemoteFile(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // An HTTP error status makes getInputStream throw, so those responses also come back
            // as "".
            try (InputStream in = conn.getInputStream()) {
                return readAll(in);
            } finally {
                // disconnect runs after the resource block has already closed the stream.
                conn.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void writeFile(String content, String path) {
        write(content, path, false);
    }

    public static void appendFile(String content, String path) {
        write(content, path, true);
    }

    /** 下载热更新包 */
    public static void loadRemoteFile(String url, String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The target file is overwritten, not appended to. An IOException from connecting, reading
        // or writing goes to the caller after both streams are closed and the connection is
        // released.
        try (InputStream in = conn.getInputStream(); OutputStream os = new FileOutputStream(path)) {
            copy(in, os);
        } finally {
            conn.disconnect();
        }
    }

    /** 下载游戏内预加载包 */
    public static void loadIngameFile(String url, String path) throws IOException {
        loadRemoteFile(url, path);
    }

    /** 解压到zip所在目录，返回解压出的文件路径 */
    public static ArrayList<String> unzip(File zipFile) throws IOException {
        ArrayList<String> paths = new ArrayList<>();
        // Entries are placed relative to the zip's own folder. For /d/v2.zip holding "a/" and
        // "a/b.js", this creates /d/a, writes /d/a/b.js, and returns only ["/d/a/b.js"].
        File dir = zipFile.getParentFile();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are created for every file, because an archive need not list a
                // folder entry before the files in it.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    // ZipInputStream returns -1 at the end of the current entry, so copy writes
                    // exactly this entry and the loop then moves to the next one.
                    copy(in, os);
                }
                paths.add(out.getPath());
            }
        }
        return paths;
    }

    public static void copyFolder(String from, String to) {
        File src = new File(from);
        File[] files = src.listFiles();
        // listFiles is null when from is missing or is not a directory; nothing is created at to
        // in that case.
        if (files == null) {
            return;
        }
        new File(to).mkdirs();
        for (File file : files) {
            String target = to + File.separator + file.getName();
            if (file.isDirectory()) {
                copyFolder(file.getPath(), target);
            } else {
                // Files already at the target are overwritten. A file that fails is logged, and
                // the remaining files are still copied.
                try (InputStream in = new FileInputStream(file); OutputStream os = new FileOutputStream(target)) {
                    copy(in, os);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** 删除文件，或目录及其中所有内容 */
    public static void delete(String path) {
        File file = new File(path);
        // Children are deleted first because File.delete fails on a non-empty directory. For a
        // plain file or a missing path, listFiles is null and only the final delete runs; its
        // result is not checked.
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                delete(child.getPath());
            }
        }
        file.delete();
    }

    private static void write(String content, String path, boolean append) {
        // The path must have a parent folder; that folder and any missing ancestors are created
        // first.
        new File(path).getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(path, append)) {
            os.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        // All bytes are collected before decoding, so a multi-byte UTF-8 character split across
        // two 8192-byte reads still decodes correctly.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
