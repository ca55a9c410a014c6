/*
 * Each round sleeps 100 ms of real time and then advances the main looper 100 ms, so answers from
 * OkHttp threads and the activity's timers move forward together; the default 5 s gives 50 rounds.
 * At the end the decor view is laid out at exactly 1280 by 720 and drawn into a bitmap.
 */
package com.example.bgv_apk;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (start.sh), not a test: Robolectric hosts MainActivity as a TV would, its main looper
 * runs for a while so the polls and the clock tick, and what the window shows is saved as
 * target/board.png. The server is the one that -Dbgv.api.base_url names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartBoard {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Long.getLong reads a system property, so the run length is set with -Dbgv.run_seconds.
        long seconds = Long.getLong("bgv.run_seconds", 5);
        for (long i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        View root = activity.getWindow().getDecorView();
        // The mdpi qualifier makes one dp one pixel, so exact 1280 by 720 measure specs match the
        // configured screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode gives the canvas real pixels; the PNG path is relative to the
        // working directory, so target must already exist there.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/board.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Board shown for " + seconds + " s, saved to target/board.png");
    }
}
