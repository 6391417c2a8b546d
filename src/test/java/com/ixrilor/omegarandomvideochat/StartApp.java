/*
 * Uses AppTest's start and idle helpers to bring up MainActivity, then draws its whole decor view
 * into an ARGB bitmap the size of the window and writes that bitmap to disk as a PNG.
 */
package com.ixrilor.omegarandomvideochat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way the host would (CommonApplication, then the launcher MainActivity) with
 * the API stand-in running, and saves a picture of the home screen as target/home-screen.png.
 * Run it with the command in README.md; the test run leaves it out (its name ends in neither Test).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        MainActivity main = start(MainActivity.class);
        idle(1000);
        View screen = main.getWindow().getDecorView();
        // The bitmap takes the laid-out decor size. For the configured w360dp-h640dp-xhdpi screen
        // (density 2), that is 720 by 1280 pixels. A view with no layout yet would have width 0,
        // and createBitmap throws on that.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory. The target folder must already exist, or
        // FileOutputStream throws FileNotFoundException.
        File picture = new File("target/home-screen.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so Android ignores the quality value of 100 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen saved to " + picture.getAbsolutePath());
    }
}
