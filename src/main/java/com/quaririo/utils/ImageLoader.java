package com.quaririo.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a picture for an ImageView into a local file in the background and reports on the
 * main thread: onComplete with the file's path, or with "" when the download failed; onCancel
 * when the view was given another download meanwhile (a recycled list row), so this one no longer
 * belongs to it.
 */
public class ImageLoader {

    private static final String THIS_FILE = "ImageLoader";
    private static final int TIMEOUT_MS = 15000;

    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnLoadingCompleteListener {
        void onComplete(ImageView imageView, String fileName);

        void onCancel(ImageView imageView);
    }

    public void loadImage(final ImageView imageView, final String url, final String destFile, final OnLoadingCompleteListener listener) {
        imageView.setTag(destFile);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean saved = download(url, destFile);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!destFile.equals(imageView.getTag())) {
                            listener.onCancel(imageView);
                            return;
                        }
                        listener.onComplete(imageView, saved ? destFile : "");
                    }
                });
            }
        });
    }

    /** Writes the body of url to a temporary file and moves it to destFile when complete. */
    private static boolean download(String url, String destFile) {
        File dest = new File(destFile);
        File part = new File(destFile + ".part");
        HttpURLConnection connection = null;
        try {
            File dir = dest.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(THIS_FILE, "download " + url + " : HTTP " + connection.getResponseCode());
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            return part.renameTo(dest);
        } catch (Exception e) {
            Log.e(THIS_FILE, "download " + url, e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (part.exists()) {
                part.delete();
            }
        }
    }
}
