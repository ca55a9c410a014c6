package com.example.bgv_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.junit.Test;

public class StartTest extends BoardTestBase {
    @Test
    public void launcherStartsBoardPollingAndClock() throws Exception {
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
}
