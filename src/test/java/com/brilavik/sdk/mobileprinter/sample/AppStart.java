package com.brilavik.sdk.mobileprinter.sample;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import printer.StandInPrinter;

/**
 * Starts the app: MainActivity under Robolectric, with the stand-in printer on 127.0.0.1. Saves a
 * screenshot of the main screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        try (StandInPrinter printer = new StandInPrinter(0, 0)) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            com.brilavik.sdk.mobileprinter.PrinterManagerTcpTest.writeConfig(activity, printer);
            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the laid-out size of the decor view; createBitmap throws on a zero
            // width or height, so this needs setup to have run.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory, and the target folder must
            // already exist or FileOutputStream throws.
            File file = new File("target/main-screen.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Main screen saved to " + file + "; stand-in printer on 127.0.0.1:"
                    + printer.getDataPort());
        }
    }
}
