/*
 * Shares setup and view helpers for the board tests. Each test gets a fresh MockWebServer whose
 * URL goes into the bgv.api.base_url property that ApiClient reads, so the property must be set
 * before the activity starts. Tests queue responses, launch through Robolectric's
 * ActivityController, then alternate idling the main looper with short real sleeps, because
 * Retrofit answers come from OkHttp threads while its callbacks are posted to the main looper. The
 * dialog helpers find views by walking the decor view tree depth first.
 */
package com.example.bgv_apk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Launches MainActivity under Robolectric against a MockWebServer that stands for the price-board API. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public abstract class BoardTestBase {
    /**
     * Three %s slots take the extra meta keys, the second row's buy price and its buy trend;
     * board("", 63000000, "up") fills in 63000000 and "up".
     */
    static final String BOARD = "{\"meta\":{\"title\":\"Vàng Bạc Kim Ngân\",\"slogan\":\"Uy tín\",\"subtitle\":\"Giá vàng hôm nay\","
            + "\"address\":\"12 Lê Lợi\",\"phones\":\"0909 123 456\",\"show_arrows\":1,\"show_tradingview\":1,\"chart_type\":0,"
            + "\"title_text_color\":\"#00FF00\",\"price_row_bg_color\":\"#202020\",\"buy_price_text_color\":\"#FF8800\"%s},"
            + "\"items\":[{\"name\":\"SJC\",\"buy\":75500000,\"sell\":77000000,\"buy_trend\":\"up\",\"sell_trend\":\"down\"},"
            + "{\"name\":\"Nhẫn 9999\",\"buy\":%s,\"sell\":64000000,\"buy_trend\":\"%s\",\"sell_trend\":\"flat\"}]}";

    MockWebServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** The board JSON, with extra meta keys (each starting with a comma) and the second row's buy and trend. */
    static String board(String extraMeta, long buy2, String trend2) {
        // %s prints the long with no grouping, so the JSON keeps a plain number.
        return String.format(BOARD, extraMeta, buy2, trend2);
    }

    static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    @Before
    public void startServer() throws Exception {
        // A device starts each run in a new process; here FileProvider's roots outlive a test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        server = new MockWebServer();
        server.start();
        // server.url("/") ends in '/', which Retrofit requires of a base URL.
        System.setProperty("bgv.api.base_url", server.url("/").toString());
    }

    @After
    public void stopServer() throws Exception {
        // controller is null when a test has already destroyed the activity itself, which keeps it
        // from being destroyed twice.
        if (controller != null) controller.pause().stop().destroy();
        server.shutdown();
    }

    MainActivity launch() {
        // setup() runs create, start, resume and makes the activity visible, so the first fetch
        // has started before launch returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Launches and waits until the first fetch has drawn the board. */
    MainActivity launchBoard(String body) throws Exception {
        server.enqueue(json(body));
        launch();
        // Waiting for the request first makes sure the queued body was taken before the test waits
        // for rows.
        takeRequest();
        waitUntil(() -> rows().getChildCount() > 0);
        return activity;
    }

    /** Runs the main looper while OkHttp's threads answer, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The 10 s limit is wall-clock time, not looper time, because answers come from real
        // network threads; each round idles the looper so posted callbacks run, then sleeps 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static void advance(long ms) {
        // Moves the main looper's clock forward and runs everything due meanwhile, which fires the
        // 20 s poll and the 1 s clock without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next request that reached the server, running the main looper meanwhile. */
    RecordedRequest takeRequest() throws InterruptedException {
        // A one-element array lets the lambda hand out the request, and each try waits at most 10
        // ms so the main looper keeps turning between tries.
        RecordedRequest[] taken = new RecordedRequest[1];
        waitUntil(() -> {
            try {
                return (taken[0] = server.takeRequest(10, TimeUnit.MILLISECONDS)) != null;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return taken[0];
    }

    ViewGroup rows() {
        return activity.findViewById(R.id.price_table_body);
    }

    String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    File file(String name) {
        return new File(activity.getFilesDir(), name);
    }

    static int bg(View v) {
        // Throws ClassCastException if the background is not a plain colour drawable.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File f, String s) throws Exception {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The first view in the dialog whose text starts with the label. */
    static View button(Dialog dialog, String label) {
        View found = find(dialog.getWindow().getDecorView(), label);
        if (found == null) throw new AssertionError("no view " + label);
        return found;
    }

    /** The dialog's n-th text field. */
    static EditText input(Dialog dialog, int n) {
        java.util.List<EditText> found = new java.util.ArrayList<>();
        collect(dialog.getWindow().getDecorView(), found);
        // Fields are numbered in depth-first tree order; an index past their count throws
        // IndexOutOfBoundsException.
        return found.get(n);
    }

    static void collect(View v, java.util.List<EditText> found) {
        if (v instanceof EditText) found.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), found);
        }
    }

    static View find(View v, String label) {
        // Matches by prefix, so "SJC" also matches "SJC 1L" or a label with prices after it; the
        // first match in depth-first order wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(label)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Clicks in the latest dialog and returns that dialog. */
    static Dialog click(String label) {
        return click(latestDialog(), label);
    }

    static Dialog click(Dialog dialog, String label) {
        button(dialog, label).performClick();
        // Idling after the click lets dialogs and toasts posted by the click handler appear before
        // the caller looks for them.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the settings menu the way a user does: by clicking the shop's title. */
    void openMenu() {
        activity.findViewById(R.id.tv_title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
