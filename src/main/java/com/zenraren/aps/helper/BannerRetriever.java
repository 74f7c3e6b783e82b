/*
 * Keeps one banner image per download id in the app's private files and shows it in an ImageView.
 * setImage only reads the kept file. retrieveBanner downloads the image on a background thread,
 * writes it to that same file and then, back on the main thread, shows it through setImage or runs
 * the fallback.
 */
package com.zenraren.aps.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * The custom banner of a download id, kept in the app's files and shown in the drawer header.
 */
public class BannerRetriever {

    /**
     * Example: id ABCDE12 with ext png gives banner_ABCDE12.png in the files directory.
     */
    private static File getBannerFile(Context context, String downloadId, String ext) {
        return new File(context.getFilesDir(), "banner_" + downloadId + "." + ext);
    }

    /**
     * Shows the kept banner, or runs onMissing (when given) if there is none.
     */
    public static void setImage(Context context, ImageView imageView, String downloadId, String ext, Runnable onMissing) {
        // decodeFile returns null for a missing or undecodable file, which counts as no banner.
        Bitmap bitmap = BitmapFactory.decodeFile(getBannerFile(context, downloadId, ext).getPath());
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (onMissing != null) {
            onMissing.run();
        }
    }

    /**
     * Downloads the banner from the configuration server off the UI thread, keeps it and shows
     * it; runs onMissing (when given) if the download fails.
     */
    public static void retrieveBanner(final Context context, final ImageView imageView, final String downloadId, final String ext, final Runnable onMissing) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                File file = getBannerFile(context, downloadId, ext);
                try {
                    // The first five characters of the id form one path segment and the rest,
                    // lowercased, the file name: ABCDE12 with png gives ABCDE/12.png. An id
                    // shorter than five characters throws here and takes the failure path.
                    String url = "https://www.config-server.example/aps/" + downloadId.substring(0, 5) + "/" + downloadId.substring(5).toLowerCase() + "." + ext;
                    InputStream in = new URL(url).openStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                    out.close();
                    in.close();
                    success = true;
                } catch (Exception e) {
                    Log.e("BannerRetriever", "retrieveBanner", e);
                    // The partly written file is removed so a later setImage finds no banner
                    // instead of a broken one.
                    file.delete();
                }
                final boolean retrieved = success;
                // Views may only be touched on the main thread, so the outcome is handed to the
                // main looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (retrieved) {
                            setImage(context, imageView, downloadId, ext, onMissing);
                        } else if (onMissing != null) {
                            onMissing.run();
                        }
                    }
                });
            }
        }).start();
    }
}
