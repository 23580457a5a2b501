/*
 * Resolves the target file through GeoipManager, then on a new thread downloads into a ".tmp"
 * sibling and renames it into place. Any failure deletes the temp file and goes to
 * Callback.onError, and success goes to onSuccess, both on that thread.
 */
package com.cybetro.deepseeg.subscription.data;

import android.content.Context;
import android.util.Log;

import com.cybetro.deepseeg.vpn.GeoipManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads geoip-cn.db for RULE mode into the file GeoipManager names. The URL is the system
 * property {@code deepseeg.geoip.url}. A failed download leaves any earlier file as it was.
 */
public abstract class GeoipDownloadManager {

    private static final String DEFAULT_URL =
            "https://github.com/SagerNet/sing-geoip/releases/latest/download/geoip-cn.db";

    /** Both methods are called on the download thread. */
    public interface Callback {
        void onSuccess(File file);

        void onError(String message, Throwable error);
    }

    public static boolean isAvailable(Context context) {
        return GeoipManager.isAvailable(context);
    }

    public static void downloadAsync(Context context, Callback callback) {
        // The target path is resolved on the caller's thread, before the worker starts.
        File target = GeoipManager.getGeoipFile(context.getApplicationContext());
        new Thread(() -> {
            File temp = new File(target.getPath() + ".tmp");
            try {
                download(System.getProperty("deepseeg.geoip.url", DEFAULT_URL), temp);
                // renameTo reports failure by returning false, not by throwing. Turning that into
                // an IOException sends it through the same cleanup and onError path.
                if (!temp.renameTo(target)) {
                    throw new IOException("无法写入 " + target.getName());
                }
                callback.onSuccess(target);
            } catch (Throwable t) {
                temp.delete();
                Log.w("DeepseegGeoip", "geoip-cn download failed", t);
                // Falls back to the class's simple name when there is no message; for example, a
                // NullPointerException without a message reports "NullPointerException".
                callback.onError(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName(), t);
            }
        }, "deepseeg-geoip-download").start();
    }

    private static void download(String url, File temp) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15_000);
            // The read timeout covers each blocking read, not the whole transfer, so a slow but
            // steady download does not time out.
            connection.setReadTimeout(60_000);
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            long total = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                }
            }
            // A 2xx response with an empty body counts as a failure. The empty temp file is then
            // deleted instead of replacing the target.
            if (total == 0) {
                throw new IOException("下载内容为空");
            }
        } finally {
            connection.disconnect();
        }
    }
}
