/*
 * Runs the app once from launch to its first routed screen and leaves the output for a person to
 * inspect; it asserts nothing. It fails only if launching, waiting or writing the picture throws.
 */
package com.ralvora.privilege3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start example (README): starts the stand-ins, launches the app as a new device in Great
 * Britain would, waits until the splash has routed, prints the texts of the screen it reached and
 * saves a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        ActivityController<PMMainActivity> app = Harness.launchNewDevice("gb");
        PMMainActivity activity = app.get();
        Harness.awaitScreen(activity, com.ralvora.privilege3.fragments.HowItWorksFragment.class);
        View root = activity.getWindow().getDecorView().getRootView();
        System.out.println("Screen: " + Harness.screen(activity).getClass().getSimpleName());
        for (String text : Harness.texts(root))
            System.out.println("  " + text);
        // Bitmap.createBitmap throws for a zero width or height, so the root must already be laid
        // out at this point.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path: it resolves against the working directory, and FileOutputStream fails
        // if target does not exist there.
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Saved " + out.getAbsolutePath());
        Harness.shutDown(app);
    }
}
