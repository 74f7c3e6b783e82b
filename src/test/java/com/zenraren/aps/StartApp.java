/*
 * Launches the main activity through AppHost, prints its action bar title and each visible
 * non-empty text under the fragment container, then draws the whole decor view into an ARGB bitmap
 * saved as a PNG.
 */
package com.zenraren.aps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenraren.aps.stubs.ShadowFusedLocationProviderClient;
import com.zenraren.aps.stubs.ShadowGoogleApiAvailability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host: `mvn -q test -Dtest=StartApp`. Prints what the main screen shows and
 * writes it to target/screen.png. Not a test (the suite runs *Test classes only).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = {ShadowGoogleApiAvailability.class, ShadowFusedLocationProviderClient.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.reset();
        MainActivity activity = AppHost.start();
        View root = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        print(root.findViewById(R.id.fragment_container));

        // The bitmap takes the decor view's current size, and native graphics mode lets draw put
        // real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
    }

    // The walk is depth-first, and the early return skips a view that is not VISIBLE together with
    // all of its children.
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView subclasses such as buttons print under their own class name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
