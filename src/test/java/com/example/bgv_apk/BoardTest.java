/*
 * Drives MainActivity's board through BoardTestBase: each test queues JSON bodies from board() on
 * the mock server, launches, then reads views, app files and WebView shadows. Later boards arrive
 * through poll(), often with a changed slogan whose only job is to show that this poll was drawn.
 * Extra meta keys repeat keys of BOARD's meta, and the expected values show that the later key is
 * the one used.
 */
package com.example.bgv_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 2-4: the price board, the offline board and the chart panel, with the rules they rest on. */
public class BoardTest extends BoardTestBase {

    /**
     * Returns the drawable resource the arrow was made from, or 0 when the arrow is not VISIBLE,
     * so 0 means "no arrow" whether it is hidden or invisible.
     */
    int trendIcon(int row, int id) {
        ImageView icon = rows().getChildAt(row).findViewById(id);
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    /**
     * Divides the pixel text size by scaledDensity to get sp back, so sizes compare directly with
     * the server's font-size numbers.
     */
    float sp(TextView v) {
        return v.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity;
    }

    WebView web() {
        return activity.findViewById(R.id.trading_view_webview);
    }

    String chartPage() {
        // Gives the content of the last loadDataWithBaseURL call; it throws NullPointerException
        // if the WebView has loaded no page yet.
        return shadowOf(web()).getLastLoadDataWithBaseURL().data;
    }

    /** Answers the next 20 s poll with this board and waits until the condition shows it drawn. */
    void poll(String body, java.util.function.BooleanSupplier drawn) throws Exception {
        // The body is queued before the looper moves, so it is ready when the timer's fetch
        // reaches the server.
        server.enqueue(json(body));
        advance(20000);
        waitUntil(drawn);
    }

    @Test
    public void boardShowsServerPricesThemeAndFocus() throws Exception {
        // Prices display in thousands with dot grouping: 75500000 shows as "75.500" and the second
        // row's 63000000 as "63.000".
        launchBoard(board(",\"gold_type_font_size\":\"30\"", 63000000, "up"));
        assertEquals("Vàng Bạc Kim Ngân", text(R.id.tv_title));
        assertEquals("Uy tín", text(R.id.tv_slogan));
        assertEquals("12 Lê Lợi", text(R.id.tv_address));
        assertEquals("0909 123 456", text(R.id.tv_phones));
        assertEquals("Đơn vị tính: 1.000 VNĐ/Chỉ", text(R.id.tv_unit));
        assertEquals(Color.GREEN, ((TextView) activity.findViewById(R.id.tv_title)).getCurrentTextColor());
        assertEquals(2, rows().getChildCount());
        View row = rows().getChildAt(0);
        assertEquals("SJC", text(row, R.id.tv_gold_type));
        assertEquals("75.500", text(row, R.id.tv_buy_price));
        assertEquals("77.000", text(row, R.id.tv_sell_price));
        // buy_price_text_color "#FF8800" has no alpha, so the view's colour reads as opaque
        // 0xFFFF8800.
        assertEquals(0xFFFF8800, ((TextView) row.findViewById(R.id.tv_buy_price)).getCurrentTextColor());
        assertEquals(30f, sp(row.findViewById(R.id.tv_gold_type)), 0.01);
        assertEquals(R.drawable.ic_trend_up, trendIcon(0, R.id.iv_buy_trend));
        assertEquals(R.drawable.ic_trend_down, trendIcon(0, R.id.iv_sell_trend));
        // The second row's sell trend is "flat", and the board is expected to show no arrow for
        // it.
        assertEquals(0, trendIcon(1, R.id.iv_sell_trend));
        assertTrue(read(file("cached_data.json")).contains("Nhẫn 9999"));

        // The focused row is expected to turn lighter, scale to 1.02 and grow its font 1.5 times
        // (30 sp to 45 sp); moving focus to another row restores the meta background and size.
        assertTrue(row.requestFocus());
        assertEquals(0xFF626262, bg(row));
        assertEquals(1.02f, row.getScaleX(), 0.001);
        assertEquals(45f, sp(row.findViewById(R.id.tv_gold_type)), 0.01);
        rows().getChildAt(1).requestFocus();
        assertEquals(0xFF202020, bg(row));
        assertEquals(30f, sp(row.findViewById(R.id.tv_gold_type)), 0.01);
    }

    @Test
    @Config(instrumentedPackages = "com.example.bgv_apk") // its clock then follows the main looper's
    public void chartPanelFollowsChartTypeAndRefreshesImages() throws Exception {
        launchBoard(board(",\"tradingview_theme\":\"light\"", 63000000, "up"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.right_panel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_time).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_time_top).getVisibility());
        // The chart page is loaded as HTML data against a fixed base URL, with the meta's
        // tradingview_theme written into its markup.
        assertEquals("https://www.tradingview.com", shadowOf(web()).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(chartPage().contains("theme=light"));
        // chart_type 1 is expected to swap in a fixed image page, and chart_type 2 a page showing
        // chart_url from the server's /photos/ path with a ?t= query added.
        poll(board(",\"chart_type\":1", 63000000, "up"), () -> chartPage().contains("kitco.com/chart-images/images/live/gold.gif"));
        poll(board(",\"chart_type\":2,\"chart_url\":\"chart.png\"", 63000000, "up"),
                () -> chartPage().contains(server.url("/photos/chart.png?t=").toString()));
        // The slogan only marks that this poll was drawn; with the image chart unchanged, no
        // JavaScript refresh is expected yet, while the following poll refreshes the image in
        // place through evaluateJavascript with a new ?t= URL.
        poll(board(",\"chart_type\":2,\"chart_url\":\"chart.png\",\"slogan\":\"60 s\"", 63000000, "up"),
                () -> text(R.id.tv_slogan).equals("60 s"));
        assertEquals(null, shadowOf(web()).getLastEvaluatedJavascript());
        poll(board(",\"chart_type\":2,\"chart_url\":\"chart.png\"", 63000000, "up"),
                () -> shadowOf(web()).getLastEvaluatedJavascript() != null);
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("/photos/chart.png?t="));
    }

    @Test
    public void firstPaintWatchdogRetriesOnceInSoftware() throws Exception {
        launchBoard(board("", 63000000, "up"));
        assertEquals(View.LAYER_TYPE_NONE, web().getLayerType());
        // Nothing paints under Robolectric, so after 12 s of looper time the WebView is expected
        // to have switched to a software layer and loaded the page again, still with the default
        // dark theme.
        advance(12000);
        assertEquals(View.LAYER_TYPE_SOFTWARE, web().getLayerType());
        assertTrue(chartPage().contains("theme=dark"));
    }

    @Test
    public void hiddenChartPanelMovesTimeToTop() throws Exception {
        // show_tradingview 0 hides the chart panel and the side clock, and the clock moves into
        // tv_time_top in the time_text_color.
        launchBoard(board(",\"show_tradingview\":0,\"time_text_color\":\"#123456\"", 63000000, "up"));
        assertEquals(View.GONE, activity.findViewById(R.id.right_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_time).getVisibility());
        TextView top = activity.findViewById(R.id.tv_time_top);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(0xFF123456, top.getCurrentTextColor());
    }

    @Test
    public void failedFetchShowsCachedBoardThenGoodFetchReloadsChart() throws Exception {
        // The cache is written before launch, so the first fetch's 500 leaves the cached board
        // (second row buy 61000000, shown as "61.000") to draw, with the no-internet icon shown
        // and no chart page loaded; the next good poll must replace the prices and load the chart.
        write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "cached_data.json"), board("", 61000000, "down"));
        server.enqueue(new MockResponse().setResponseCode(500));
        launch();
        waitUntil(() -> rows().getChildCount() == 2);
        assertEquals("61.000", text(rows().getChildAt(1), R.id.tv_buy_price));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_no_internet).getVisibility());
        assertEquals(View.GONE, web().getVisibility());
        assertEquals(null, shadowOf(web()).getLastLoadDataWithBaseURL());
        poll(board("", 62000000, "down"), () -> shadowOf(web()).getLastLoadDataWithBaseURL() != null);
        assertEquals("62.000", text(rows().getChildAt(1), R.id.tv_buy_price));
        assertEquals(View.VISIBLE, web().getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_no_internet).getVisibility());
    }

    @Test
    public void noConnectionShowsCachedBoard() throws Exception {
        // Port 1 on localhost refuses connections, so the fetch fails with no server answer and
        // the cached board is drawn.
        System.setProperty("bgv.api.base_url", "http://localhost:1/");
        write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "cached_data.json"), board("", 61000000, "down"));
        launch();
        waitUntil(() -> rows().getChildCount() == 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_no_internet).getVisibility());
        assertEquals(null, shadowOf(web()).getLastLoadDataWithBaseURL());
    }

    @Test
    public void activeThemeOverridesMetaColours() throws Exception {
        // active_theme overrides the meta colours: theme2 gives white rows, a yellow title and a
        // navy header, and "THEME1" in capitals on the next poll still selects theme1, so the
        // match ignores case.
        launchBoard(board(",\"active_theme\":\"theme2\"", 63000000, "up"));
        assertEquals(Color.WHITE, bg(rows().getChildAt(0)));
        assertEquals(Color.YELLOW, ((TextView) activity.findViewById(R.id.tv_title)).getCurrentTextColor());
        assertEquals(0xFF000080, bg(activity.findViewById(R.id.top_brand_header)));
        poll(board(",\"active_theme\":\"THEME1\"", 63000000, "up"), () -> bg(rows().getChildAt(0)) == 0xFF8B0000);
        assertEquals(Color.BLACK, bg(activity.findViewById(R.id.top_brand_header)));
    }

    @Test
    public void fullVndUnitShowsEveryDigit() throws Exception {
        // commit() writes the unit preference synchronously before launch, so the very first draw
        // already uses full VNĐ.
        RuntimeEnvironment.getApplication().getSharedPreferences("gold_app_prefs", Context.MODE_PRIVATE)
                .edit().putString("price_unit", "1").commit();
        launchBoard(board("", 63000000, "up"));
        assertEquals("Đơn vị tính: 1 VNĐ/Chỉ", text(R.id.tv_unit));
        assertEquals("75.500.000", text(rows().getChildAt(0), R.id.tv_buy_price));
        assertEquals("64.000.000", text(rows().getChildAt(1), R.id.tv_sell_price));
    }

    @Test
    public void unchangedPriceKeepsItsTrend() throws Exception {
        launchBoard(board("", 63000000, "up"));
        // A "flat" trend with the buy price unchanged keeps the earlier up arrow; only a real
        // drop, 63000000 to 62000000, turns it down.
        poll(board(",\"slogan\":\"2\"", 63000000, "flat"), () -> text(R.id.tv_slogan).equals("2"));
        assertEquals(R.drawable.ic_trend_up, trendIcon(1, R.id.iv_buy_trend));
        poll(board(",\"slogan\":\"3\"", 62000000, "down"), () -> text(R.id.tv_slogan).equals("3"));
        assertEquals(R.drawable.ic_trend_down, trendIcon(1, R.id.iv_buy_trend));
    }

    @Test
    public void arrowsOffHidesEveryTrend() throws Exception {
        launchBoard(board(",\"show_arrows\":0", 63000000, "up"));
        assertEquals(0, trendIcon(0, R.id.iv_buy_trend));
        assertEquals(0, trendIcon(0, R.id.iv_sell_trend));
        assertEquals(0, trendIcon(1, R.id.iv_buy_trend));
    }

    @Test
    public void badColourAndFontSizeAreIgnored() throws Exception {
        // Invalid values leave the defaults: colour "gold" gives the yellow title instead of
        // meta's green, font size "big" leaves 34 sp, and an empty row colour gives 0xFF8B0000
        // instead of #202020.
        launchBoard(board(",\"title_text_color\":\"gold\",\"title_font_size\":\"big\",\"price_row_bg_color\":\"\"", 63000000, "up"));
        TextView title = activity.findViewById(R.id.tv_title);
        assertEquals("Vàng Bạc Kim Ngân", title.getText().toString());
        assertEquals(Color.YELLOW, title.getCurrentTextColor());
        assertEquals(34f, sp(title), 0.01);
        assertEquals(0xFF8B0000, bg(rows().getChildAt(0)));
    }
}
