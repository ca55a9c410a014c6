/*
 * Checks the activity's start, clock and teardown against the mock server, using BoardTestBase's
 * looper helpers to move time in steps of 1 s, 20 s and 60 s.
 */
package com.example.bgv_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

/** Jobs 1, 5 and 12: the start, the clock and the stop. */
public class StartTest extends BoardTestBase {
    @Test
    public void launcherStartsBoardPollingAndClock() throws Exception {
        // Two bodies are queued, one for the launch fetch and one for the 20 s poll.
        server.enqueue(json(board("", 63000000, "up")));
        server.enqueue(json(board("", 63000000, "up")));
        launch();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNotNull(activity.findViewById(R.id.main_layout));
        assertEquals("/api.php?device_id=YOUR_DEVICE_ID", takeRequest().getPath());
        waitUntil(() -> rows().getChildCount() == 2);
        advance(20000);
        assertEquals("/api.php?device_id=YOUR_DEVICE_ID", takeRequest().getPath());
    }

    @Test
    public void clockShowsDateAndTimeEverySecond() throws Exception {
        launchBoard(board("", 63000000, "up"));
        String shown = text(R.id.tv_time);
        // The clock uses dd/MM/yyyy HH:mm:ss, 19 characters, and both clock views show the same
        // text.
        assertTrue(shown, shown.matches("\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date()), shown.substring(0, 10));
        assertEquals(shown, text(R.id.tv_time_top));
        ((TextView) activity.findViewById(R.id.tv_time)).setText("");
        ((TextView) activity.findViewById(R.id.tv_time_top)).setText("");
        // Both views were cleared just before, so text here proves the 1 s tick wrote them again
        // rather than the test reading the launch text.
        advance(1000);
        assertEquals(19, text(R.id.tv_time).length());
        assertEquals(text(R.id.tv_time), text(R.id.tv_time_top));
    }

    @Test
    public void destroyStopsPollingClockAndWebView() throws Exception {
        launchBoard(board("", 63000000, "up"));
        WebView web = activity.findViewById(R.id.trading_view_webview);
        controller.pause().stop().destroy();
        // Setting controller to null keeps stopServer from destroying the activity a second time.
        controller = null;
        assertTrue(shadowOf(web).wasDestroyCalled());
        ((TextView) activity.findViewById(R.id.tv_time)).setText("");
        // After destroy, 60 s of looper time plus real waiting must bring no new request beyond
        // the launch fetch and no clock update.
        advance(60000);
        Thread.sleep(200);
        assertEquals(1, server.getRequestCount());
        assertEquals("", text(R.id.tv_time));
    }
}
