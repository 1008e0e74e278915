/*
 * Finds the patch size by asking each URL in turn until one answers 200, and remembers that URL.
 * Bytes already in patch_<version> count as downloaded. startDownload walks the URLs with that one
 * first, and each attempt shares the same fileSize and downloadSize. A URL that fails partway
 * therefore leaves the count where it stopped, and the next URL resumes from there. stopDownload
 * only sets a flag, which the copy loop checks before each read.
 */
package com.renvanex.libuniverse.appUpdate.download;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads a patch into saveDir, resuming a partly downloaded file with a Range request and
 * trying the next URL when one fails. The constructor and startDownload do network I/O: call
 * them off the main thread.
 */
public class FileDownloader {

    /** The error code that a failed download reports. */
    public static final int ERROR_DOWNLOAD = 5;

    /**
     * Used as both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 10000;

    /**
     * The caller's list is kept as given, and getDownloadURL returns that same list.
     */
    private final ArrayList<String> urls;
    private final DownloadListener listener;
    private final File saveFile;
    /**
     * The first URL that answered 200 in the constructor, or null if none did.
     */
    private String url;
    /**
     * Set in the constructor and replaced by the content length of any later 200 answer; it stays
     * 0 when no URL answered.
     */
    private int fileSize;
    /**
     * The number of bytes in saveFile counted as downloaded, which is also the offset of the next
     * Range request; it is volatile so getDownLoadSize can be read from another thread during a
     * download.
     */
    private volatile int downloadSize;
    private volatile boolean isDownload;
    /**
     * Written by stopDownload and read by the copy loop, possibly on different threads.
     */
    private volatile boolean stop;
    private long totalTime;

    public FileDownloader(Context context, ArrayList<String> urls, File saveDir, DownloadListener listener, String version) {
        this.urls = urls;
        this.listener = listener;
        this.saveFile = new File(saveDir, "patch_" + version);
        // the size comes from the first URL that answers
        for (String u : urls) {
            try {
                HttpURLConnection conn = open(u);
                boolean answered = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
                int size = conn.getContentLength();
                conn.disconnect();
                if (answered) {
                    fileSize = size;
                    url = u;
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A file no longer than the remote size counts as partly done: 4096 bytes on disk with
        // fileSize 10000 gives downloadSize 4096. A longer file leaves the count at 0, and
        // download later truncates it.
        if (saveFile.isFile() && saveFile.length() <= fileSize) {
            downloadSize = (int) saveFile.length();
        }
    }

    private static HttpURLConnection open(String u) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(u).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getDownLoadSize() {
        return downloadSize;
    }

    /** The downloaded file once it is whole, else null. */
    public File getSaveFile() {
        // With fileSize 0, when no URL answered, the file is never reported whole, even if it is
        // empty.
        return fileSize > 0 && downloadSize == fileSize ? saveFile : null;
    }

    public ArrayList<String> getDownloadURL() {
        return urls;
    }

    public boolean getIsDownLoad() {
        return isDownload;
    }

    /** Milliseconds spent downloading. */
    public long getTotalTime() {
        return totalTime;
    }

    public void stopDownload() {
        stop = true;
    }

    public void startDownload() {
        // isDownload stays true for the whole call and is cleared in the finally block, on both
        // success and failure.
        isDownload = true;
        stop = false;
        long start = System.currentTimeMillis();
        // This message is reported only when the list is empty; otherwise each failure replaces it
        // with that URL's error.
        String error = "no download url";
        try {
            // A copy is reordered, so the caller's list keeps its order.
            ArrayList<String> order = new ArrayList<>(urls);
            if (url != null) {
                order.remove(url);
                order.add(0, url);
            }
            for (String u : order) {
                try {
                    download(u);
                    // A stopped download returns here without calling onSuccess or onError.
                    if (!stop) {
                        listener.onSuccess();
                    }
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    error = u + ": " + e.getMessage();
                }
            }
            listener.onError(ERROR_DOWNLOAD, error);
        } finally {
            // The time is added, so getTotalTime sums every call, including stopped and resumed
            // ones.
            totalTime += System.currentTimeMillis() - start;
            isDownload = false;
        }
    }

    private void download(String u) throws IOException {
        // A download that is already whole returns without opening a connection.
        if (fileSize > 0 && downloadSize == fileSize) {
            return;
        }
        HttpURLConnection conn = open(u);
        if (downloadSize > 0) {
            conn.setRequestProperty("Range", "bytes=" + downloadSize + "-");
        }
        int code = conn.getResponseCode();
        // A 200 carries the whole body, whether the Range header was ignored or never sent, so
        // counting restarts at 0 with this answer's size. A 206 keeps downloadSize and appends.
        // Any other code throws, and startDownload moves on to the next URL.
        if (code == HttpURLConnection.HTTP_OK) {
            downloadSize = 0;
            fileSize = conn.getContentLength();
        } else if (code != HttpURLConnection.HTTP_PARTIAL) {
            throw new IOException("response code = " + code);
        }
        try (InputStream in = conn.getInputStream(); RandomAccessFile out = new RandomAccessFile(saveFile, "rw")) {
            // Truncating to downloadSize drops any bytes past the counted ones before writing at
            // that offset. An example is an over-long old file after a 200, which is cut to 0.
            out.setLength(downloadSize);
            out.seek(downloadSize);
            byte[] buffer = new byte[8192];
            int n;
            // Progress is reported after every read, which holds at most 8192 bytes.
            while (!stop && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                downloadSize += n;
                listener.onProgress(downloadSize, fileSize);
            }
        }
        // A stop ends without an error. A body that ends short throws, so the next URL resumes
        // from the new downloadSize.
        if (!stop && downloadSize != fileSize) {
            throw new IOException("download ended at " + downloadSize + " of " + fileSize);
        }
    }
}
