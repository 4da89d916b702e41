/*
 * Starts the app's launcher screen as the system would and prints each cell of its program grid.
 * It then draws the laid-out window into a bitmap and writes it as a PNG, so the screen can be
 * seen without a device.
 */
package com.lorlarel.smartcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as the launcher does: prints the cells of the program list and
 * saves a picture of the screen to target/start.png. Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The launch intent names the entry activity, so the class is read from it rather than
        // fixed in the test.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Runs pending main-thread work so the grid is filled before it is read.
        shadowOf(activity.getMainLooper()).idle();
        GridView grid = activity.findViewById(R.id.gridView);
        System.out.println("Screen " + activity.getLocalClassName() + ", program grid:");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            System.out.println("  [" + i + "] " + grid.getAdapter().getItem(i));
        }
        View screen = activity.getWindow().getDecorView();
        // The decor view was laid out by setup, so its size is the screen size.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // Fails with an exception if the target directory does not exist; the quality of 100 is
        // ignored for PNG.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/start.png");
    }
}
