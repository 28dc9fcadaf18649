/*
 * Builds MainActivity through Robolectric's full lifecycle on a 411x731 dp xhdpi screen and prints
 * the action bar title and the URL the WebView was asked to load. It then draws the decor view
 * into a bitmap and saves it as a PNG under target/screenshots.
 */
package com.renvinia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import com.renvinia.vdapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start: launches MainActivity as Android would, prints what it shows and writes a picture of it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.vdd_webView);
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());

        View root = activity.getWindow().getDecorView();
        // The decor view has a size only because setup() laid it out; native graphics mode is what
        // puts real pixels into this bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/main.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
