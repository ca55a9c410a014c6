/*
 * Runs a full-screen gold price board for a TV. It polls the server every 20 seconds for a payload
 * of settings and prices keyed by a device ID, then renders the title, contact bar, theme colours
 * and a price table from it. A chart panel in one WebView shows either the TradingView widget or
 * an image that is refreshed on a timer. Each good response is written to cached_data.json, which
 * is replayed when a fetch fails and also feeds the price editor. Edited prices are POSTed at
 * once; if that fails they go to the cache plus pending_prices.json, and the next successful poll
 * tries to sync that file before showing server data. Clicking the title opens a menu with the
 * price editor, device ID settings, app update download and a WebView version check.
 */
package com.example.bgv_apk;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.bgv_apk.model.ApiResponse;
import com.example.bgv_apk.model.Item;
import com.example.bgv_apk.model.Meta;
import com.example.bgv_apk.model.VersionCheckResponse;
import com.example.bgv_apk.network.ApiClient;
import com.example.bgv_apk.network.ApiService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * The poll reposts itself this long after each start, not after each reply, so a slow response
     * can overlap the next request.
     */
    private static final long POLLING_INTERVAL = 20000; // 20 seconds
    private static final long CLOCK_INTERVAL = 1000; // 1 second
    private static final long VERSION_CHECK_INTERVAL = 86400000; // 24 hours
    /**
     * Only image charts (types 1 and 2) use this. updateUI reloads them at the first poll at least
     * this long after the last reload, so with a 20 s poll a refresh lands at t=40 s, not t=30 s.
     */
    private static final long CHART_RELOAD_INTERVAL = 30000; // 30 seconds

    // Device ID Settings
    private static final String PREFS_NAME = "gold_app_prefs";
    private static final String PREF_DEVICE_ID = "device_id";
    /**
     * Returned when neither the backup file nor preferences hold an ID. getSavedDeviceId then
     * writes it into the backup file, so it persists there until a real ID is saved.
     */
    private static final String DEFAULT_DEVICE_ID = "YOUR_DEVICE_ID";
    private static final String PREF_LAST_VERSION_CHECK = "last_version_check";
    /**
     * Stored as the string "1000" or "1". updateUI treats only 1 as whole đồng and any other value
     * as thousands, while the single-item editor divides by the parsed value directly.
     */
    private static final String PREF_PRICE_UNIT = "price_unit";

    // Chart Settings
    private static final String TRADINGVIEW_SYMBOL = "OANDA:XAUUSD";
    /**
     * Image used for chart type 1. A ?t= timestamp is appended on every load so each request is
     * unique and is fetched again.
     */
    private static final String GIF_DEFAULT_URL = "https://www.kitco.com/chart-images/images/live/gold.gif";
    /**
     * Base URL for every loadDataWithBaseURL call, so the inline pages get this site's https
     * origin rather than a blank one.
     */
    private static final String TRADINGVIEW_BASE_URL = "https://www.tradingview.com";
    private int currentChartType = -1; // 0=TradingView, 1=GIF, 2=Photo, -1=Unknown
    /**
     * Last loaded chart config. updateUI compares new meta against these values to decide on a
     * reload, and resetting them to null or -1 forces the next update to reload.
     */
    private String currentTradingViewTheme = null;
    private String currentChartUrl = null;
    /**
     * Time in ms of the last chart reload, compared with CHART_RELOAD_INTERVAL to refresh image
     * charts.
     */
    private long lastChartReloadTime = 0;

    // WebView Version Update Settings
    private static final int WEBVIEW_MIN_RECOMMENDED_MAJOR_VERSION = 100;
    /**
     * Instance field because it calls ApiClient.getBaseUrl() at construction. It is downloaded
     * through the same path as app updates.
     */
    private final String WEBVIEW_UPDATE_URL = ApiClient.getBaseUrl() + "downloads/webview.apk";
    /**
     * If no page commit is reported within 12 s of a TradingView load, the watchdog retries once
     * with a software layer.
     */
    private static final long WEBVIEW_FIRST_PAINT_TIMEOUT_MS = 12000;

    // Layout Views
    private LinearLayout mainLayout;
    private View topBrandHeader;
    private TextView tvTitle, tvSlogan;
    private RelativeLayout subtitleLayout;
    private TextView tvAddress, tvPhones, tvSubtitle, tvUnit;
    private LinearLayout priceTableHeader;
    private TextView tvPriceHeaderType, tvPriceHeaderBuy, tvPriceHeaderSell;
    private LinearLayout priceTableBody;
    private View rightPanel;
    private TextView tvTime, tvTimeTop;
    private View headerDivider;
    private WebView tradingViewWebview;
    /**
     * Null-checked before every use, like tvTimeTop and headerDivider, while the other bound views
     * are used unchecked.
     */
    private ImageView ivNoInternet;
    /**
     * Set after a failed fetch or a main-frame WebView error. While it is set, the chart area
     * shows the no-internet image and onPageFinished will not reveal the WebView. Only a
     * successful fetch clears it, and doing so also resets the chart state to force a reload.
     */
    private boolean wasOffline = false;
    /**
     * Cleared when the watchdog is armed and set by onPageCommitVisible.
     */
    private boolean tradingViewFirstPaintSeen = false;
    /**
     * Never reset, so the software-layer retry happens at most once per activity instance.
     */
    private boolean tradingViewSoftwareFallbackTried = false;
    /**
     * The pending watchdog, kept so that re-arming or a first paint can remove it from the
     * WebView's message queue.
     */
    private Runnable tradingViewPaintWatchdog = null;

    // State tracking
    private final Map<String, Item> previousItemsMap = new HashMap<>();

    /**
     * All three handlers run on the main looper, so the runnables posted to them may touch views
     * directly.
     */
    private final Handler pollingHandler = new Handler(Looper.getMainLooper());
    private ApiService apiService;

    private final Handler clockHandler = new Handler(Looper.getMainLooper());
    private final Handler versionCheckHandler = new Handler(Looper.getMainLooper());

    /**
     * Colour strings for every themed element. The apply helpers pass them to Color.parseColor,
     * and null or empty entries are skipped, so the view keeps its current colour.
     */
    private static class ThemeColors {
        String titleBg, titleText;
        String sloganText;
        String subtitleBg, subtitleText;
        String addressText, phonesText;
        String priceHeaderBg, priceHeaderText;
        String timeBg, timeText;
        String priceRowBg;
        String goldTypeText, buyPriceText, sellPriceText;

        /**
         * Takes each colour from the server's per-element fields. This is the result unless
         * activeTheme names one of the two presets.
         */
        static ThemeColors fromMeta(Meta meta) {
            ThemeColors c = new ThemeColors();
            c.titleBg = meta.getTitleBgColor();
            c.titleText = meta.getTitleTextColor();
            c.sloganText = meta.getSloganTextColor();
            c.subtitleBg = meta.getSubtitleBgColor();
            c.subtitleText = meta.getSubtitleTextColor();
            c.addressText = meta.getAddressTextColor();
            c.phonesText = meta.getPhonesTextColor();
            c.priceHeaderBg = meta.getPriceHeaderBgColor();
            c.priceHeaderText = meta.getPriceHeaderTextColor();
            c.timeBg = meta.getTimeBgColor();
            c.timeText = meta.getTimeTextColor();
            c.priceRowBg = meta.getPriceRowBgColor();
            c.goldTypeText = meta.getGoldTypeTextColor();
            c.buyPriceText = meta.getBuyPriceTextColor();
            c.sellPriceText = meta.getSellPriceTextColor();
            return c;
        }

        /**
         * Preset chosen when activeTheme is "theme1", ignoring case. It replaces every server
         * colour, including null ones.
         */
        static ThemeColors theme1() {
            ThemeColors c = new ThemeColors();
            c.titleBg = "#000000"; c.titleText = "#ffff00";
            c.sloganText = "#ffffff";
            c.subtitleBg = "#8B0000"; c.subtitleText = "#ffffff";
            c.addressText = "#ffffff"; c.phonesText = "#ffffff";
            c.priceHeaderBg = "#7a0000"; c.priceHeaderText = "#ffcc00";
            c.timeBg = "#7a0000"; c.timeText = "#ffffff";
            c.priceRowBg = "#8B0000";
            c.goldTypeText = "#ffcc00"; c.buyPriceText = "#ffff00"; c.sellPriceText = "#ffff00";
            return c;
        }

        /**
         * Preset chosen for "theme2": a navy title bar with a white price table and dark price
         * text.
         */
        static ThemeColors theme2() {
            ThemeColors c = new ThemeColors();
            c.titleBg = "#000080"; c.titleText = "#ffff00";
            c.sloganText = "#ffffff";
            c.subtitleBg = "#8B0000"; c.subtitleText = "#ffffff";
            c.addressText = "#ffffff"; c.phonesText = "#ffffff";
            c.priceHeaderBg = "#dbe4ee"; c.priceHeaderText = "#000080";
            c.timeBg = "#dbe4ee"; c.timeText = "#000000";
            c.priceRowBg = "#ffffff";
            c.goldTypeText = "#000080"; c.buyPriceText = "#000000"; c.sellPriceText = "#000000";
            return c;
        }
    }

    /**
     * Fetches, then schedules itself 20 s later. Because fetchData only enqueues the request, the
     * period does not wait for the reply. startPolling posts it once and stopPolling removes the
     * pending instance.
     */
    private final Runnable pollingRunnable = new Runnable() {
        @Override
        public void run() {
            fetchData();
            pollingHandler.postDelayed(this, POLLING_INTERVAL);
        }
    };

    /**
     * Ticks the clock once a second on the main thread, independent of polling.
     */
    private final Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            updateTime();
            clockHandler.postDelayed(this, CLOCK_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ngăn màn hình tắt
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Fullscreen
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // Must come before initViews, since findViewById searches this layout.
        setContentView(R.layout.activity_main);

        // Retrofit service used for the config fetch and the version check. It is created before
        // polling starts because the first poll runs on the next main-loop turn.
        apiService = ApiClient.getClient().create(ApiService.class);

        // Order matters: views are bound before the WebView is configured and the title click is
        // wired, and all of this happens before the first poll calls updateUI.
        initViews();
        initTradingView();
        setupMainMenu();

        startPolling();
        startClock();
    }

    /**
     * Binds layout views to fields. tvTimeTop, headerDivider and ivNoInternet are null-checked
     * later, so a missing id there is tolerated; the other views are used unchecked.
     */
    private void initViews() {
        mainLayout = findViewById(R.id.main_layout);

        topBrandHeader = findViewById(R.id.top_brand_header);
        tvTitle = findViewById(R.id.tv_title);
        tvSlogan = findViewById(R.id.tv_slogan);

        subtitleLayout = findViewById(R.id.subtitle_layout);
        tvAddress = findViewById(R.id.tv_address);
        tvPhones = findViewById(R.id.tv_phones);
        tvSubtitle = findViewById(R.id.tv_subtitle);
        tvUnit = findViewById(R.id.tv_unit);

        priceTableHeader = findViewById(R.id.price_table_header);
        tvPriceHeaderType = findViewById(R.id.tv_header_gold_type);
        tvPriceHeaderBuy = findViewById(R.id.tv_header_buy);
        tvPriceHeaderSell = findViewById(R.id.tv_header_sell);
        priceTableBody = findViewById(R.id.price_table_body);

        rightPanel = findViewById(R.id.right_panel);
        tvTime = findViewById(R.id.tv_time);
        tvTimeTop = findViewById(R.id.tv_time_top);
        headerDivider = findViewById(R.id.header_divider);

        tradingViewWebview = findViewById(R.id.trading_view_webview);
        ivNoInternet = findViewById(R.id.iv_no_internet);
    }

    /**
     * Configures the single chart WebView once. It enables JavaScript and DOM storage, uses
     * wide-viewport scaling, and accepts cookies including third-party ones. The clients installed
     * here log output, detect the first paint, and switch to the no-internet image on main-frame
     * errors.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initTradingView() {
        WebSettings settings = tradingViewWebview.getSettings();
        // Logs the provider before settings change. On releases before Android O,
        // logWebViewProvider returns without logging.
        logWebViewProvider();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setBlockNetworkLoads(false);
        // A fixed 100% text zoom keeps page text independent of the system font scale.
        settings.setTextZoom(100);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(false);
        // With setUseWideViewPort, pages are laid out to the viewport declared in their meta tag
        // and fitted to the view's size.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        // Starts with no layer; the paint watchdog may later switch to LAYER_TYPE_SOFTWARE.
        tradingViewWebview.setLayerType(View.LAYER_TYPE_NONE, null);
        // Shows black, matching the image page's background, until page content is drawn.
        tradingViewWebview.setBackgroundColor(Color.BLACK);
        tradingViewWebview.setVerticalScrollBarEnabled(false);
        tradingViewWebview.setHorizontalScrollBarEnabled(false);

        // Lets the inline pages load http subresources even though their base origin is https.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setOffscreenPreRaster(true);

        // Accept cookies, including third-party
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, so cookies set inside the widget's iframe
        // are accepted too.
        cookieManager.setAcceptThirdPartyCookies(tradingViewWebview, true);

        // Every page in this WebView, including the widget iframe, is requested with a desktop
        // browser user-agent string.
        settings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36");
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // WebView remote debugging
        WebView.setWebContentsDebuggingEnabled(true);

        // Routes page console output to logcat. It also logs load progress with the view size and
        // layer type, which shows whether a stalled chart had a zero-size view.
        tradingViewWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String msg = consoleMessage.message();
                String lvl = (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) ? "ERROR" : "INFO";
                Log.d(TAG, "TradingView JS [" + lvl + "]: " + msg + " -- line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
                // Returning true marks the message as handled, so the WebView does not log it a
                // second time.
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Log.d(TAG, "TradingView loading: " + newProgress + "%, size=" + view.getWidth() + "x" + view.getHeight() + ", layer=" + view.getLayerType());
            }
        });

        tradingViewWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
                Log.w(TAG, "WebView SSL Error: " + error.toString() + " -> Cancelling load");
                // Cancelling stops the load instead of proceeding past the certificate error.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures switch to the offline image; errors in images, scripts
                // or the iframe just reach super.
                if (request.isForMainFrame()) {
                    Log.e(TAG, "WebView Main Frame Error: " + (error != null ? error.getDescription() : "unknown"));
                    MainActivity.this.runOnUiThread(() -> {
                        wasOffline = true; // onPageFinished keeps the no-internet image; the next good fetch reloads
                        tradingViewWebview.setVisibility(View.GONE);
                        if (ivNoInternet != null) ivNoInternet.setVisibility(View.VISIBLE);
                    });
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "TradingView page finished: " + url);
                // After a main-frame error wasOffline stays true, so a later finish event for the
                // same load does not uncover the WebView.
                if (!wasOffline) {
                    tradingViewWebview.setVisibility(View.VISIBLE);
                    if (ivNoInternet != null) ivNoInternet.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Any committed visible page counts as first paint here, including an image chart
                // page, and cancels the pending watchdog.
                markTradingViewFirstPaint("onPageCommitVisible: " + url);
            }
        });
    }

    /**
     * Arms the watchdog before loading so the 12 s window covers the whole load. Only this path
     * arms it; image chart pages do not.
     */
    private void loadTradingView(String theme) {
        String html = buildTradingViewHtml(theme);
        armTradingViewPaintWatchdog(theme);
        tradingViewWebview.loadDataWithBaseURL(TRADINGVIEW_BASE_URL, html, "text/html", "UTF-8", null);
    }

    private void logWebViewProvider() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        PackageInfo info = WebView.getCurrentWebViewPackage();
        String provider = info == null ? "unknown" : info.packageName + " " + info.versionName;
        Log.w(TAG, "Android WebView provider: " + provider);
    }

    /**
     * Removes any pending watchdog, then posts a new one on the WebView's queue. When it fires, it
     * does nothing if a first paint was seen, the fallback was already tried, or the app is
     * offline. Otherwise it switches to a software layer, forces a relayout and reloads the same
     * theme's HTML directly. That reload does not re-arm the watchdog, so there is only one retry.
     */
    private void armTradingViewPaintWatchdog(String theme) {
        tradingViewFirstPaintSeen = false;
        if (tradingViewPaintWatchdog != null) {
            tradingViewWebview.removeCallbacks(tradingViewPaintWatchdog);
        }
        tradingViewPaintWatchdog = () -> {
            if (tradingViewFirstPaintSeen || tradingViewSoftwareFallbackTried || wasOffline) {
                return;
            }
            Log.w(TAG, "WebView did not report first visible paint. Retrying TradingView with SOFTWARE layer.");
            tradingViewSoftwareFallbackTried = true;
            tradingViewWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            tradingViewWebview.invalidate();
            tradingViewWebview.requestLayout();
            tradingViewWebview.loadDataWithBaseURL(TRADINGVIEW_BASE_URL, buildTradingViewHtml(theme), "text/html", "UTF-8", null);
        };
        tradingViewWebview.postDelayed(tradingViewPaintWatchdog, WEBVIEW_FIRST_PAINT_TIMEOUT_MS);
    }

    /**
     * Called from onPageCommitVisible. Removing the callback means a watchdog armed for this load
     * never runs its fallback.
     */
    private void markTradingViewFirstPaint(String source) {
        tradingViewFirstPaintSeen = true;
        if (tradingViewPaintWatchdog != null) {
            tradingViewWebview.removeCallbacks(tradingViewPaintWatchdog);
        }
        Log.d(TAG, "TradingView first visible paint: " + source);
    }

    /**
     * Builds a full-screen page holding the widget in one iframe. Any theme other than "light"
     * (ignoring case), including null, becomes dark. For example, "Light" gives a white page with
     * toolbar f1f3f6, while null gives the #131722 pair. The toolbar colour has no '#' because it
     * goes into a query string, where '#' would start a fragment.
     */
    private String buildTradingViewHtml(String theme) {
        String t = "light".equalsIgnoreCase(theme) ? "light" : "dark";
        String bgColor = "light".equals(t) ? "#ffffff" : "#131722";
        String toolbarBg = "light".equals(t) ? "f1f3f6" : "131722";
        // Interval, timezone and locale are fixed in the query string; only the theme and toolbar
        // colour vary.
        String widgetUrl = "https://s.tradingview.com/widgetembed/?symbol=XAUUSD&interval=15&theme=" + t + "&hidesidetoolbar=1&symboledit=0&saveimage=0&toolbarbg=" + toolbarBg + "&studies=[]&hideideas=1&timezone=Asia%2FHo_Chi_Minh&locale=vi_VN";

        // Zero margins and 100% sizes on html, body and iframe make the widget fill the WebView
        // exactly, with no scrollbars.
        return "<!DOCTYPE html><html><head><meta charset='UTF-8'>" +
                "<meta name='viewport' content='width=device-width,height=device-height,initial-scale=1.0,user-scalable=no'>" +
                "<style>* { margin:0; padding:0; box-sizing:border-box; }" +
                "html,body{width:100%;height:100%;overflow:hidden;background:" + bgColor + ";}" +
                "iframe{width:100%;height:100%;border:none;display:block;background:" + bgColor + ";}</style></head>" +
                "<body><iframe id='tv_frame' src='" + widgetUrl + "' allowtransparency='true' frameborder='0' scrolling='no' allowfullscreen></iframe></body></html>";
    }

    /**
     * Shows one image stretched to fill the view. If the image fails to load, the inline onerror
     * handler replaces the whole document with the TradingView page for the same theme. The
     * chartImg id is what the refresh script in updateUI targets.
     */
    private String buildImageChartHtml(String imageUrl, String theme) {
        // Entity-escapes the characters that would end or corrupt the single-quoted src attribute.
        // & is replaced first so the entities added afterwards are not escaped again.
        String safeUrl = imageUrl.replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;");

        // Fall back to the TradingView widget if the image fails to load
        String tvFallback = toSingleQuotedJs(buildTradingViewHtml("light".equalsIgnoreCase(theme) ? "light" : "dark"));

        return "<!DOCTYPE html><html><head><meta charset='UTF-8'>" +
                "<meta name='viewport' content='width=device-width,height=device-height,initial-scale=1.0,user-scalable=no'>" +
                "<style>html,body{margin:0;padding:0;width:100%;height:100%;overflow:hidden;background:black;}" +
                "img{display:block;width:100%;height:100%;object-fit:fill;}</style></head>" +
                "<body><img id='chartImg' src='" + safeUrl + "' />" +
                "<script>document.getElementById('chartImg').onerror=function(){document.open();document.write('" + tvFallback + "');document.close();};</script>" +
                "</body></html>";
    }

    /**
     * Makes a string fit inside a '...' JavaScript literal in an inline script. Backslashes are
     * doubled first, so the ones added before quotes are not doubled again; for example, a'b\c
     * becomes a\'b\\c. CR and LF are dropped because such a literal cannot span lines. "</script>"
     * is split so the HTML parser does not end the script early.
     */
    private String toSingleQuotedJs(String value) {
        return value
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\r", "")
                .replace("\n", "")
                .replace("</script>", "<\\/script>");
    }


    // ==================== DATA FETCHING ====================

    private void fetchData() {
        // Read on every poll, so an ID saved from the dialog is used by the next request.
        String deviceId = getSavedDeviceId();
        Call<ApiResponse> call = apiService.getConfigDataByDeviceId(deviceId);
        // Retrofit delivers these callbacks on the main thread on Android, so they can call
        // updateUI directly.
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse> call, @NonNull Response<ApiResponse> response) {
                // Success means a 2xx status with a parsed body; anything else takes the offline
                // path.
                if (response.isSuccessful() && response.body() != null) {
                    // Check pending local edits before overwriting with server data
                    File pendingFile = new File(getFilesDir(), "pending_prices.json");
                    // Wrapped so it can run immediately or be handed to syncPendingPrices as its
                    // failure path.
                    Runnable showServerData = () -> {
                        // Back online: reset chart state so the chart gets reloaded
                        if (wasOffline) {
                            wasOffline = false;
                            // With the type back at -1, the next updateUI sees typeChanged and
                            // reloads the chart, after the WebView cache has been cleared.
                            currentChartType = -1;
                            currentChartUrl = null;
                            currentTradingViewTheme = null;
                            runOnUiThread(() -> tradingViewWebview.clearCache(true));
                        }
                        // Renders first, then overwrites cached_data.json with this response,
                        // replacing any locally edited prices stored there.
                        updateUI(response.body());
                        saveCachedData(response.body());
                    };
                    // While a pending file exists, server data waits for the sync attempt. On
                    // success the sync deletes the file and starts a new fetch, which then shows
                    // the updated board.
                    if (pendingFile.exists()) {
                        // If the sync fails, the server's board is shown; the edits stay pending
                        syncPendingPrices(pendingFile, showServerData);
                    } else {
                        showServerData.run();
                    }
                } else {
                    Log.e(TAG, "Failed to fetch data. Code: " + response.code());
                    // Marks the app offline, so updateUI shows the no-internet image instead of
                    // the chart while it renders the cached board.
                    wasOffline = true;
                    loadCachedData();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponse> call, @NonNull Throwable t) {
                Log.e(TAG, "Error fetching data: " + t.getMessage());
                wasOffline = true;
                loadCachedData();
            }
        });
    }

    /**
     * Serialises the whole response with Gson, so loadCachedData, getCachedApiResponse and the
     * editor can restore it. Write errors are only logged.
     */
    private void saveCachedData(ApiResponse data) {
        try {
            String json = new com.google.gson.Gson().toJson(data);
            File file = new File(getFilesDir(), "cached_data.json");
            FileOutputStream fos = new FileOutputStream(file);
            // Uses the platform default charset, which is UTF-8 on Android, matching the reader.
            fos.write(json.getBytes());
            fos.close();
        } catch (Exception e) {
            Log.e(TAG, "Error saving cache: " + e.getMessage());
        }
    }

    /**
     * Replays the last saved response through updateUI. A missing file does nothing, and read or
     * parse errors are only logged. Lines are joined without separators, which does not affect the
     * compact JSON written by Gson and JSONObject.
     */
    private void loadCachedData() {
        try {
            File file = new File(getFilesDir(), "cached_data.json");
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                fis.close();

                ApiResponse response = new com.google.gson.Gson().fromJson(sb.toString(), ApiResponse.class);
                if (response != null) {
                    updateUI(response);
                    Log.d(TAG, "Loaded cached data successfully");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading cache: " + e.getMessage());
        }
    }

    /**
     * Renders one response: texts, colours and sizes, the chart panel, and a fresh set of price
     * rows. It is called for live data, for the cache when offline, and after a local save, so it
     * handles wasOffline in either state. A response without meta is ignored and the previous
     * screen stays.
     */
    private void updateUI(ApiResponse response) {
        if (response == null || response.getMeta() == null) return;

        Meta meta = response.getMeta();

        // Update title bar
        tvTitle.setText(meta.getTitle());
        tvSlogan.setText(meta.getSlogan());

        // Update subtitle bar
        tvSubtitle.setText(meta.getSubtitle());
        tvAddress.setText(meta.getAddress());
        tvPhones.setText(meta.getPhones());

        // Apply theme
        String activeTheme = meta.getActiveTheme();
        // Per-field server colours are the default; a named preset below replaces all of them.
        ThemeColors colors = ThemeColors.fromMeta(meta);

        if ("theme1".equalsIgnoreCase(activeTheme)) {
            colors = ThemeColors.theme1();
        } else if ("theme2".equalsIgnoreCase(activeTheme)) {
            colors = ThemeColors.theme2();
        }

        // Apply colors from theme or individual overrides
        applyBackgroundColor(topBrandHeader, colors.titleBg);
        applyTextColor(tvTitle, colors.titleText);
        // Font sizes arrive as strings in sp. Empty or unparsable values leave the current size
        // unchanged.
        applyTextSize(tvTitle, meta.getTitleFontSize());

        applyTextColor(tvSlogan, colors.sloganText);
        applyTextSize(tvSlogan, meta.getSloganFontSize());

        applyBackgroundColor(subtitleLayout, colors.subtitleBg);
        applyTextColor(tvSubtitle, colors.subtitleText);
        applyTextSize(tvSubtitle, meta.getSubtitleFontSize());

        applyTextColor(tvAddress, colors.addressText);
        applyTextSize(tvAddress, meta.getAddressFontSize());

        applyTextColor(tvPhones, colors.phonesText);
        applyTextSize(tvPhones, meta.getPhonesFontSize());
        // The unit label reuses the phones font size.
        applyTextSize(tvUnit, meta.getPhonesFontSize());

        // Update Unit Text based on Settings
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Any parsed value other than 1 shows prices in thousands. The same factor is used below
        // when formatting each row.
        int unitFactor = Integer.parseInt(prefs.getString(PREF_PRICE_UNIT, "1000"));
        if (unitFactor == 1) {
            tvUnit.setText("Đơn vị tính: 1 VNĐ/Chỉ");
        } else {
            tvUnit.setText("Đơn vị tính: 1.000 VNĐ/Chỉ");
        }

        applyBackgroundColor(priceTableHeader, colors.priceHeaderBg);
        // The time cell shares the price header's background colour.
        applyBackgroundColor(tvTime, colors.priceHeaderBg);
        applyTextColor(tvPriceHeaderType, colors.priceHeaderText);
        applyTextColor(tvPriceHeaderBuy, colors.priceHeaderText);
        applyTextColor(tvPriceHeaderSell, colors.priceHeaderText);
        applyTextSize(tvPriceHeaderType, meta.getGoldTypeFontSize());
        applyTextSize(tvPriceHeaderBuy, meta.getBuyPriceFontSize());
        applyTextSize(tvPriceHeaderSell, meta.getSellPriceFontSize());

        applyTextColor(tvTime, colors.timeText);
        applyTextSize(tvTime, meta.getTimeFontSize());

        // Toggle TradingView panel
        if (meta.isShowTradingView()) {
            // With the chart shown, the clock sits beside the price header in tvTime and the top
            // clock is hidden; the else branch reverses this.
            rightPanel.setVisibility(View.VISIBLE);
            tvTime.setVisibility(View.VISIBLE);
            if (headerDivider != null) headerDivider.setVisibility(View.VISIBLE);

            if (tvTimeTop != null) tvTimeTop.setVisibility(View.GONE);

            // Offline keeps the chart hidden and leaves the stored chart config untouched. Coming
            // back online resets that config in fetchData, which triggers a reload.
            if (wasOffline) {
                tradingViewWebview.setVisibility(View.GONE);
                if (ivNoInternet != null) ivNoInternet.setVisibility(View.VISIBLE);
            } else {
                tradingViewWebview.setVisibility(View.VISIBLE);
                if (ivNoInternet != null) ivNoInternet.setVisibility(View.GONE);

                // Determine chart config from meta
                String metaTvTheme = meta.getTradingviewTheme();
                int metaChartType = meta.getChartType();
                String metaChartUrl = meta.getChartUrl();

                // The first render always reloads, because currentChartType starts at -1. A null
                // theme or URL in meta never counts as a change.
                boolean typeChanged = (metaChartType != currentChartType);
                boolean themeChanged = (metaTvTheme != null && !metaTvTheme.equals(currentTradingViewTheme));
                boolean urlChanged = (metaChartUrl != null && !metaChartUrl.equals(currentChartUrl));
                long now = System.currentTimeMillis();
                // Only image charts refresh on a timer. The TradingView widget reloads only when
                // the type, theme or URL changes.
                boolean isRefreshTime = ((metaChartType == 1 || metaChartType == 2) && (now - lastChartReloadTime) >= CHART_RELOAD_INTERVAL);

                boolean shouldReload = typeChanged || themeChanged || urlChanged || isRefreshTime;

                if (shouldReload) {
                    // The new config is stored before loading, so a failed load is not retried
                    // until something changes or the refresh time comes round.
                    currentChartType = metaChartType;
                    currentTradingViewTheme = metaTvTheme;
                    currentChartUrl = metaChartUrl;
                    lastChartReloadTime = now;

                    if (metaChartType == 1 || metaChartType == 2) {
                        // GIF or Photo
                        String url;
                        if (metaChartType == 1) {
                            // A fresh timestamp on each reload makes the URL unique, so the image
                            // is fetched again.
                            url = GIF_DEFAULT_URL + "?t=" + System.currentTimeMillis();
                        } else {
                            // Photo - use chart_url filename
                            String photoFile = meta.getChartUrl();
                            if (photoFile == null || photoFile.isEmpty()) photoFile = "";
                            // Photo charts use chart_url as a file name under photos/ on the API
                            // host. A missing name leaves just the folder path plus the timestamp.
                            url = ApiClient.getBaseUrl() + "photos/" + photoFile + "?t=" + System.currentTimeMillis();
                        }

                        // Only replace HTML if type/theme/URL changed; otherwise swap the image via JS
                        if (typeChanged || themeChanged || urlChanged) {
                            // A config change rebuilds the whole page, passing the stored theme
                            // for the TradingView fallback.
                            String html = buildImageChartHtml(url, currentTradingViewTheme);
                            tradingViewWebview.loadDataWithBaseURL(TRADINGVIEW_BASE_URL, html, "text/html", "UTF-8", null);
                        } else if (isRefreshTime) {
                            // Preload new image in background, then swap src after load
                            String js = "var img = new Image();"
                                    + "img.onload = function() { document.getElementById('chartImg').src = this.src; };"
                                    + "img.onerror = function() { document.open(); document.write('" + toSingleQuotedJs(buildTradingViewHtml(currentTradingViewTheme)) + "'); document.close(); };"
                                    + "img.src = '" + toSingleQuotedJs(url) + "';";
                            // Loads the new image off-screen and swaps it in only after it has
                            // loaded, so the old chart stays visible meanwhile. If it fails, the
                            // document is rewritten as the TradingView widget.
                            tradingViewWebview.evaluateJavascript(js, null);
                        }
                    } else {
                        // TradingView widget
                        loadTradingView(currentTradingViewTheme);
                    }
                }
            }
        } else {
            // Hiding the chart moves the clock to tvTimeTop in the header, styled with the same
            // time colour and size.
            rightPanel.setVisibility(View.GONE);
            tvTime.setVisibility(View.GONE);
            if (headerDivider != null) headerDivider.setVisibility(View.GONE);

            if (tvTimeTop != null) {
                tvTimeTop.setVisibility(View.VISIBLE);
                applyTextColor(tvTimeTop, colors.timeText);
                applyTextSize(tvTimeTop, meta.getTimeFontSize());
            }

            // Resetting the type makes the chart reload as soon as it is shown again.
            currentChartType = -1;
        }

        // Update price items
        priceTableBody.removeAllViews();

        // Rows are rebuilt from scratch on every update; a response with null items leaves the
        // table empty.
        if (response.getItems() != null) {
            // Keep the previous trend when a price is unchanged
            for (Item item : response.getItems()) {
                // If the previous render had an item with the same name and an identical price,
                // its trend replaces the server's. For example, buy 7,850,000 both times with a
                // previous trend of "up" and a new trend of "flat" keeps "up". A changed price
                // keeps the server's trend.
                Item prevItem = previousItemsMap.get(item.getName());
                if (prevItem != null) {
                    if (Double.compare(item.getBuy(), prevItem.getBuy()) == 0) {
                        item.setBuyTrend(prevItem.getBuyTrend());
                    }
                    if (Double.compare(item.getSell(), prevItem.getSell()) == 0) {
                        item.setSellTrend(prevItem.getSellTrend());
                    }
                }
            }

            // Update the map for next poll
            previousItemsMap.clear();
            // The map is rebuilt from this response, so items missing from it are forgotten; the
            // stored objects already carry the adjusted trends.
            for (Item item : response.getItems()) {
                previousItemsMap.put(item.getName(), item);
            }

            LayoutInflater inflater = LayoutInflater.from(this);

            // Dùng Locale.US với dấu . làm phân cách nghìn
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
            symbols.setGroupingSeparator('.'); // Đảm bảo dùng dấu . 
            // Groups digits with '.' and shows no decimals. For example, 7,850,000 appears as
            // 7.850 in thousands mode and 7.850.000 in whole đồng. Fractions are rounded with
            // DecimalFormat's default half-even mode.
            DecimalFormat decimalFormat = new DecimalFormat("#,###", symbols);

            for (Item item : response.getItems()) {
                // Inflated without attaching, so the weighted params set below are in place before
                // addView.
                View itemView = inflater.inflate(R.layout.price_row_item, priceTableBody, false);

                // Set layout params với weight
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1.0f);
                // A height of 0 with weight 1 splits the table body's height evenly, so five rows
                // each get a fifth.
                itemView.setLayoutParams(params);

                // Set focusable
                itemView.setFocusable(true);
                // Focusable for D-pad navigation but not in touch mode, so taps do not leave a row
                // highlighted.
                itemView.setFocusableInTouchMode(false);

                // Row takes focus before its children
                if (itemView instanceof LinearLayout) {
                    ((LinearLayout) itemView).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                }

                TextView tvGoldType = itemView.findViewById(R.id.tv_gold_type);
                TextView tvBuyPrice = itemView.findViewById(R.id.tv_buy_price);
                TextView tvSellPrice = itemView.findViewById(R.id.tv_sell_price);
                ImageView ivBuyTrend = itemView.findViewById(R.id.iv_buy_trend);
                ImageView ivSellTrend = itemView.findViewById(R.id.iv_sell_trend);

                tvGoldType.setText(item.getName());

                // Show raw price (VNĐ) or thousands based on Unit setting
                if (unitFactor == 1) {
                    tvBuyPrice.setText(decimalFormat.format(item.getBuy()));
                    tvSellPrice.setText(decimalFormat.format(item.getSell()));
                } else {
                    // Dividing in double keeps the fraction until formatting; for example,
                    // 7,850,400 / 1000 = 7850.4, shown as 7.850.
                    tvBuyPrice.setText(decimalFormat.format(item.getBuy() / 1000.0));
                    tvSellPrice.setText(decimalFormat.format(item.getSell() / 1000.0));
                }

                // Apply theme colors
                applyBackgroundColor(itemView, colors.priceRowBg);
                applyTextColor(tvGoldType, colors.goldTypeText);
                applyTextColor(tvBuyPrice, colors.buyPriceText);
                applyTextColor(tvSellPrice, colors.sellPriceText);
                applyTextSize(tvGoldType, meta.getGoldTypeFontSize());
                applyTextSize(tvBuyPrice, meta.getBuyPriceFontSize());
                applyTextSize(tvSellPrice, meta.getSellPriceFontSize());

                // Runs after the text sizes are applied, because the icon size is derived from the
                // price text size.
                updateTrendIcon(ivBuyTrend, tvBuyPrice, item.getBuyTrend(), meta.isShowArrows());
                updateTrendIcon(ivSellTrend, tvSellPrice, item.getSellTrend(), meta.isShowArrows());

                // Store original sizes in SP for focus scaling
                final float origTypeSize = tvGoldType.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                final float origBuySize = tvBuyPrice.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                final float origSellSize = tvSellPrice.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                final String bgColor = colors.priceRowBg;
                // 30% lighter than the row colour. lightenColor returns an unparsable colour
                // unchanged, in which case focus brings no colour change.
                final String focusedBg = lightenColor(bgColor, 0.3f);

                // Focus change listener
                itemView.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) {
                        Log.d(TAG, "Row focused: " + tvGoldType.getText());
                        applyBackgroundColor(v, focusedBg);
                        itemView.setScaleX(1.02f); // Slight zoom
                        itemView.setScaleY(1.02f);

                        // Make text bigger on focus
                        tvGoldType.setTextSize(TypedValue.COMPLEX_UNIT_SP, origTypeSize * 1.5f);
                        tvBuyPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, origBuySize * 1.5f);
                        tvSellPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, origSellSize * 1.5f);
                    } else {
                        Log.d(TAG, "Row unfocused: " + tvGoldType.getText());
                        applyBackgroundColor(v, bgColor);
                        itemView.setScaleX(1.0f);
                        itemView.setScaleY(1.0f);

                        // Restore original text size
                        tvGoldType.setTextSize(TypedValue.COMPLEX_UNIT_SP, origTypeSize);
                        tvBuyPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, origBuySize);
                        tvSellPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, origSellSize);
                    }
                });

                priceTableBody.addView(itemView);
            }
        }
    }

    /**
     * Moves each RGB channel toward 255 by the given fraction and returns an opaque #RRGGBB
     * string, dropping any alpha. For example, #8B0000 with 0.3 gives red 139 + 116×0.3 = 173.8,
     * truncated to 173 (AD), and green and blue 0 + 255×0.3 = 76.5, truncated to 76 (4C), so
     * #AD4C4C. Invalid input is returned as is.
     */
    private String lightenColor(String hex, float factor) {
        try {
            int color = Color.parseColor(hex);
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            r = Math.min(255, (int) (r + (255 - r) * factor));
            g = Math.min(255, (int) (g + (255 - g) * factor));
            b = Math.min(255, (int) (b + (255 - b) * factor));
            return String.format("#%02X%02X%02X", r, g, b);
        } catch (Exception e) {
            return hex;
        }
    }

    // ==================== UI HELPERS ====================

    private void applyTextColor(TextView view, String color) {
        // A null view or an empty colour is a no-op; an unparsable colour is logged and the
        // current colour kept.
        if (view == null || color == null || color.isEmpty()) return;
        try {
            view.setTextColor(Color.parseColor(color));
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Invalid text color string: " + color);
        }
    }

    /**
     * Interprets the size as sp: "24" sets 24 sp, while "24px" fails to parse and is only logged.
     */
    private void applyTextSize(TextView view, String size) {
        if (view == null || size == null || size.isEmpty()) return;
        try {
            float fontSize = Float.parseFloat(size);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Invalid font size string: " + size);
        }
    }

    /**
     * Same guards as applyTextColor. It replaces the view's whole background drawable with a flat
     * colour.
     */
    private void applyBackgroundColor(View view, String color) {
        if (view == null || color == null || color.isEmpty()) return;
        try {
            view.setBackgroundColor(Color.parseColor(color));
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Invalid background color string: " + color);
        }
    }

    /**
     * Sizes the icon to three quarters of the price text height, at least 1 px; for example, 40 px
     * text gives a 30 px icon. It then shows an up or down arrow. The arrow is hidden when arrows
     * are disabled, or when the trend is null, empty, exactly "flat" or any unrecognised word.
     */
    private void updateTrendIcon(ImageView iconView, TextView priceView, String trend, boolean showArrows) {
        // Resize icon to 3/4 of the text size
        if (priceView != null) {
            float textSizePx = priceView.getTextSize();
            int iconSizePx = Math.max(1, Math.round(textSizePx * 0.75f));
            if (iconView.getLayoutParams() != null) {
                iconView.getLayoutParams().width = iconSizePx;
                iconView.getLayoutParams().height = iconSizePx;
                iconView.requestLayout();
            }
        }

        // INVISIBLE keeps the icon's space, so price columns do not shift when arrows appear or
        // disappear.
        if (!showArrows || trend == null || trend.isEmpty() || Objects.equals(trend, "flat")) {
            iconView.setVisibility(View.INVISIBLE);
            return;
        }

        iconView.setVisibility(View.VISIBLE);
        if ("up".equalsIgnoreCase(trend)) {
            iconView.setImageResource(R.drawable.ic_trend_up);
        } else if ("down".equalsIgnoreCase(trend)) {
            iconView.setImageResource(R.drawable.ic_trend_down);
        } else {
            iconView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Formats with the device's default locale. Both clocks get the same string, whichever one is
     * visible.
     */
    private void updateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        String currentTime = sdf.format(new Date());
        tvTime.setText(currentTime);
        if (tvTimeTop != null) {
            tvTimeTop.setText(currentTime);
        }
    }

    // ==================== POLLING ====================

    private void startPolling() {
        // Posts for immediate execution, so the first fetch runs as soon as onCreate returns to
        // the main loop.
        pollingHandler.post(pollingRunnable);
    }

    private void stopPolling() {
        pollingHandler.removeCallbacks(pollingRunnable);
    }

    private void startClock() {
        clockHandler.post(clockRunnable);
    }

    private void stopClock() {
        clockHandler.removeCallbacks(clockRunnable);
    }

    // ==================== DEVICE ID MANAGEMENT ====================

    private String getSavedDeviceId() {
        // The backup file wins over preferences and is copied into them on every call, which
        // includes every poll. Without a file, the preference or the default placeholder is
        // returned and written to the file, so from then on the file supplies it.
        String restoredId = restoreDeviceIdFromFile();
        if (restoredId != null && !restoredId.isEmpty()) {
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .edit()
                    .putString(PREF_DEVICE_ID, restoredId)
                    .apply();
            return restoredId;
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String deviceId = prefs.getString(PREF_DEVICE_ID, DEFAULT_DEVICE_ID);
        if (deviceId != null && !deviceId.isEmpty()) {
            backupDeviceIdToFile(deviceId);
        }
        return deviceId;
    }

    /**
     * Writes both stores, so the next getSavedDeviceId, which reads the file first, returns the
     * new ID.
     */
    private void saveDeviceId(String deviceId) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit().putString(PREF_DEVICE_ID, deviceId).apply();
        backupDeviceIdToFile(deviceId);
    }

    /**
     * Truncates the file and writes only the ID bytes; failures are only logged.
     */
    private void backupDeviceIdToFile(String deviceId) {
        try {
            File file = new File(getFilesDir(), "device_id_backup.txt");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(deviceId.getBytes());
            fos.close();
            Log.d(TAG, "Device ID backed up to file");
        } catch (Exception e) {
            Log.e(TAG, "Error backing up device ID: " + e.getMessage());
        }
    }

    /**
     * Returns the first line of the file, or null when the file is missing or unreadable. An empty
     * file gives null from readLine, and the caller then falls back to preferences.
     */
    private String restoreDeviceIdFromFile() {
        try {
            File file = new File(getFilesDir(), "device_id_backup.txt");
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                String deviceId = reader.readLine();
                reader.close();
                fis.close();
                Log.d(TAG, "Device ID restored from file");
                return deviceId;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error restoring device ID from file: " + e.getMessage());
        }
        return null;
    }

    /**
     * The title is the only entry point to the settings. Making it focusable lets a remote's D-pad
     * reach and click it.
     */
    private void setupMainMenu() {
        tvTitle.setOnClickListener(v -> showMainMenu());
        tvTitle.setFocusable(true);
    }

    /**
     * Gives buttons and text fields a remote-friendly focus style. While focused they get a yellow
     * background, black text and a 10% zoom; otherwise light grey at normal size. This replaces
     * any background set earlier once focus first changes, so the red delete button turns grey
     * after losing focus.
     */
    private void styleDialogButton(View v) {
        if (v == null) return;
        v.setFocusable(true);
        v.setFocusableInTouchMode(false);
        v.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                view.setBackgroundColor(Color.parseColor("#FFCC00"));
                if (view instanceof Button) ((Button) view).setTextColor(Color.BLACK);
                else if (view instanceof EditText) ((EditText) view).setTextColor(Color.BLACK);
                view.setScaleX(1.1f);
                view.setScaleY(1.1f);
            } else {
                view.setBackgroundColor(Color.parseColor("#EEEEEE"));
                if (view instanceof Button) ((Button) view).setTextColor(Color.BLACK);
                else if (view instanceof EditText) ((EditText) view).setTextColor(Color.BLACK);
                view.setScaleX(1.0f);
                view.setScaleY(1.0f);
            }
        });
    }

    /**
     * Builds the settings menu in code. Each button dismisses the menu before opening its own
     * flow, so only one dialog is up at a time.
     */
    private void showMainMenu() {
        LinearLayout menuLayout = new LinearLayout(this);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        menuLayout.setPadding(60, 40, 60, 40);
        menuLayout.setBackgroundColor(Color.WHITE);

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        btnParams.setMargins(0, 0, 0, 20);

        // Nút Sửa giá
        Button btnEditPrice = new Button(this);
        btnEditPrice.setText("Sửa giá");
        btnEditPrice.setAllCaps(false);
        btnEditPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        btnEditPrice.setLayoutParams(btnParams);
        styleDialogButton(btnEditPrice);

        // Nút Cập nhật Device ID
        Button btnDeviceId = new Button(this);
        btnDeviceId.setText("Cập nhật Device ID");
        btnDeviceId.setAllCaps(false);
        btnDeviceId.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        btnDeviceId.setLayoutParams(btnParams);
        styleDialogButton(btnDeviceId);

        // Nút Cập nhật phần mềm
        Button btnUpdateSoftware = new Button(this);
        btnUpdateSoftware.setText("Cập nhật phần mềm");
        btnUpdateSoftware.setAllCaps(false);
        btnUpdateSoftware.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        btnUpdateSoftware.setLayoutParams(btnParams);
        styleDialogButton(btnUpdateSoftware);

        // Nút Kiểm tra Android WebView
        Button btnWebView = new Button(this);
        btnWebView.setText("Kiểm tra Android WebView");
        btnWebView.setAllCaps(false);
        btnWebView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        btnWebView.setLayoutParams(btnParams);
        styleDialogButton(btnWebView);

        menuLayout.addView(btnEditPrice);
        menuLayout.addView(btnDeviceId);
        menuLayout.addView(btnUpdateSoftware);
        menuLayout.addView(btnWebView);

        // Created before the click listeners are set, because those listeners capture menuDialog
        // to dismiss it.
        AlertDialog menuDialog = new AlertDialog.Builder(this)
                .setTitle("Cài đặt hệ thống")
                .setView(menuLayout)
                .create();

        btnEditPrice.setOnClickListener(v -> {
            menuDialog.dismiss();
            showEditPriceNative();
        });

        btnDeviceId.setOnClickListener(v -> {
            menuDialog.dismiss();
            showDeviceIdDialog();
        });

        btnUpdateSoftware.setOnClickListener(v -> {
            menuDialog.dismiss();
            checkForUpdates();
        });

        btnWebView.setOnClickListener(v -> {
            menuDialog.dismiss();
            checkWebViewVersion();
        });

        menuDialog.show();
        // Focus is requested after show, so the remote starts on the first button.
        btnEditPrice.requestFocus();
    }

    /**
     * Opens the price editor on copies of the cached items, held in three lists (name, buy, sell)
     * that share indices. Edits change only these lists. Nothing is sent until Save All passes
     * them to savePricesFromLists, and Cancel discards them. It needs cached_data.json, so it
     * refuses until at least one response has been cached.
     */
    private void showEditPriceNative() {
        // Get items from cached data
        ApiResponse cached = getCachedApiResponse();
        if (cached == null || cached.getItems() == null || cached.getItems().isEmpty()) {
            Toast.makeText(this, "Chưa có dữ liệu giá. Vui lòng đợi cập nhật.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Build mutable lists
        ArrayList<String> priceNames = new ArrayList<>();
        // Index i of each list describes the same row, so every add or remove must touch all
        // three.
        final ArrayList<Double> priceBuys = new ArrayList<>();
        final ArrayList<Double> priceSells = new ArrayList<>();

        for (Item item : cached.getItems()) {
            priceNames.add(item.getName());
            priceBuys.add(item.getBuy());
            priceSells.add(item.getSell());
        }

        // Build main layout
        LinearLayout mainLL = new LinearLayout(this);
        mainLL.setOrientation(LinearLayout.VERTICAL);
        mainLL.setPadding(60, 30, 60, 30);
        mainLL.setBackgroundColor(Color.WHITE);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setGroupingSeparator('.');
        final DecimalFormat fmt = new DecimalFormat("#,###", symbols);

        // --- Action Row ---
        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setPadding(0, 0, 0, 20);

        Button btnSaveAll = new Button(this);
        btnSaveAll.setText("Lưu tất cả");
        btnSaveAll.setAllCaps(false);
        btnSaveAll.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        styleDialogButton(btnSaveAll);
        
        Button btnCancel = new Button(this);
        btnCancel.setText("Hủy");
        btnCancel.setAllCaps(false);
        styleDialogButton(btnCancel);

        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        btnLp.setMargins(10, 0, 10, 0);
        btnSaveAll.setLayoutParams(btnLp);
        btnCancel.setLayoutParams(btnLp);
        
        topRow.addView(btnSaveAll);
        topRow.addView(btnCancel);
        mainLL.addView(topRow);

        // Unit Row
        TextView lblUnit = new TextView(this);
        lblUnit.setText("Đơn vị tính hiển thị:");
        lblUnit.setTextColor(Color.DKGRAY);
        lblUnit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        lblUnit.setPadding(0, 10, 0, 5);
        mainLL.addView(lblUnit);

        LinearLayout unitRow = new LinearLayout(this);
        unitRow.setOrientation(LinearLayout.HORIZONTAL);
        unitRow.setPadding(0, 0, 0, 20);
        
        Button btnUnit1000 = new Button(this);
        btnUnit1000.setText("1.000 VNĐ");
        btnUnit1000.setAllCaps(false);
        styleDialogButton(btnUnit1000);

        Button btnUnit1 = new Button(this);
        btnUnit1.setText("1 VNĐ (Đầy đủ số 0)");
        btnUnit1.setAllCaps(false);
        styleDialogButton(btnUnit1);

        LinearLayout.LayoutParams unitBtnLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        unitBtnLp.setMargins(10, 0, 10, 0);
        btnUnit1000.setLayoutParams(unitBtnLp);
        btnUnit1.setLayoutParams(unitBtnLp);

        unitRow.addView(btnUnit1000);
        unitRow.addView(btnUnit1);
        mainLL.addView(unitRow);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The current unit is used here only to highlight the matching button.
        String currentUnit = prefs.getString(PREF_PRICE_UNIT, "1000");

        // Set initial highlight
        if ("1".equals(currentUnit)) {
            btnUnit1.setBackgroundColor(Color.parseColor("#FFCC00"));
        } else {
            btnUnit1000.setBackgroundColor(Color.parseColor("#FFCC00"));
        }

        // Saves the unit at once, independently of Save All, and refetches so the board redraws in
        // the new unit. The editor's row list keeps showing thousands.
        btnUnit1000.setOnClickListener(v -> {
            prefs.edit().putString(PREF_PRICE_UNIT, "1000").apply();
            btnUnit1000.setBackgroundColor(Color.parseColor("#FFCC00"));
            btnUnit1.setBackgroundColor(Color.parseColor("#EEEEEE"));
            fetchData(); // Re-render UI
        });
        
        btnUnit1.setOnClickListener(v -> {
            prefs.edit().putString(PREF_PRICE_UNIT, "1").apply();
            btnUnit1.setBackgroundColor(Color.parseColor("#FFCC00"));
            btnUnit1000.setBackgroundColor(Color.parseColor("#EEEEEE"));
            fetchData(); // Re-render UI
        });

        // Adds a placeholder row with zero prices and opens its editor. Cancelling that editor
        // keeps the placeholder in the lists, so Save All would upload it.
        Button btnAddPrice = new Button(this);
        btnAddPrice.setText("+ Thêm loại vàng mới");
        btnAddPrice.setAllCaps(false);
        btnAddPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LinearLayout.LayoutParams addLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addLP.setMargins(0, 0, 0, 15);
        btnAddPrice.setLayoutParams(addLP);
        styleDialogButton(btnAddPrice);
        mainLL.addView(btnAddPrice);

        final LinearLayout itemsLL = new LinearLayout(this);
        itemsLL.setOrientation(LinearLayout.VERTICAL);
        mainLL.addView(itemsLL);

        // A one-element holder, so the refresh lambda can pass itself to each row's editor as the
        // callback that rebuilds the list.
        final Runnable[] refreshItemsRef = new Runnable[1];
        refreshItemsRef[0] = () -> {
            itemsLL.removeAllViews();
            // Rebuilds every row button from the lists, capturing each current index, so indices
            // stay correct after a delete.
            for (int i = 0; i < priceNames.size(); i++) {
                final int idx = i;
                Button btnRow = new Button(this);
                
                // Display prices in thousands on the dialog row
                String buyK = fmt.format(priceBuys.get(i) / 1000.0);
                String sellK = fmt.format(priceSells.get(i) / 1000.0);
                String rowLabel = priceNames.get(i) + "   Mua: " + buyK + "   Bán: " + sellK;
                
                btnRow.setText(rowLabel);
                btnRow.setAllCaps(false);
                btnRow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rowLp.setMargins(0, 0, 0, 8);
                btnRow.setLayoutParams(rowLp);
                styleDialogButton(btnRow);

                btnRow.setOnClickListener(v -> {
                    showEditSingleItem(priceNames, priceBuys, priceSells, idx, fmt, refreshItemsRef[0]);
                });
                itemsLL.addView(btnRow);
            }
        };
        refreshItemsRef[0].run();

        // Add ScrollView
        ScrollView sv = new ScrollView(this);
        sv.addView(mainLL);

        // Create dialog
        final AlertDialog dialog = new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
                .setTitle("Sửa giá vàng")
                .setView(sv)
                .setCancelable(true)
                .create();

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        btnAddPrice.setOnClickListener(v -> {
            priceNames.add("Vàng mới");
            priceBuys.add(0.0);
            priceSells.add(0.0);
            refreshItemsRef[0].run();
            showEditSingleItem(priceNames, priceBuys, priceSells, priceNames.size() - 1, fmt, refreshItemsRef[0]);
        });

        // Dismisses first, then uploads the whole list; the row order becomes sort_order.
        btnSaveAll.setOnClickListener(v -> {
            dialog.dismiss();
            savePricesFromLists(priceNames, priceBuys, priceSells);
        });

        // 70% of screen width
        dialog.setOnShowListener(d -> {
            // Width is 70% of the screen; for example, a 1920 px wide display gives a 1344 px
            // dialog.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.7),
                        WindowManager.LayoutParams.WRAP_CONTENT);
            }
        });

        dialog.show();
        btnSaveAll.requestFocus();
    }

    /**
     * Edits row idx of the shared lists in place. Prices are shown divided by the unit and
     * multiplied back on save, so in thousands mode any part below 1,000 is dropped: 7,850,500
     * shows as 7850 and saves as 7,850,000. On Done or Delete it calls refreshCb to rebuild the
     * parent's rows before closing.
     */
    private void showEditSingleItem(final ArrayList<String> names, final ArrayList<Double> buys, final ArrayList<Double> sells, final int idx, final DecimalFormat fmt, final Runnable refreshCb) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 10, 40, 10);
        layout.setBackgroundColor(Color.WHITE);

        // Header Row: All buttons at top
        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setPadding(0, 0, 0, 8);

        Button btnSave = new Button(this);
        btnSave.setText("Xong");
        btnSave.setAllCaps(false);
        btnSave.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        styleDialogButton(btnSave);

        Button btnDel = new Button(this);
        btnDel.setText("Xóa");
        btnDel.setAllCaps(false);
        btnDel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        btnDel.setTextColor(Color.WHITE);
        btnDel.setBackgroundColor(Color.parseColor("#CC0000"));
        styleDialogButton(btnDel);

        Button btnCancel = new Button(this);
        btnCancel.setText("Hủy");
        btnCancel.setAllCaps(false);
        btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        styleDialogButton(btnCancel);

        LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        lpBtn.setMargins(10, 0, 10, 0);
        btnSave.setLayoutParams(lpBtn);
        btnDel.setLayoutParams(lpBtn);
        btnCancel.setLayoutParams(lpBtn);

        topRow.addView(btnSave);
        topRow.addView(btnDel);
        topRow.addView(btnCancel);
        layout.addView(topRow);

        // Name
        TextView lblName = new TextView(this);
        lblName.setText("Tên loại vàng:");
        lblName.setTextColor(Color.DKGRAY);
        lblName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        layout.addView(lblName);

        final EditText input = new EditText(this);
        input.setText(names.get(idx));
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setTextColor(Color.BLACK);
        input.setPadding(20, 10, 20, 10);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        input.setBackgroundColor(Color.parseColor("#F0F0F0"));
        LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        inputLp.setMargins(0, 2, 0, 5);
        input.setLayoutParams(inputLp);
        layout.addView(input);

        // Fetch pref again for display
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Read again so the labels and the scaling match the current unit setting.
        int unitFactor = Integer.parseInt(prefs.getString(PREF_PRICE_UNIT, "1000"));

        // Buy
        TextView lblBuy = new TextView(this);
        lblBuy.setText(unitFactor == 1 ? "Giá Mua (VNĐ):" : "Giá Mua (nghìn):");
        lblBuy.setTextColor(Color.DKGRAY);
        lblBuy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        layout.addView(lblBuy);

        // The cast truncates toward zero after the division.
        long dispBuy = (long) (buys.get(idx) / unitFactor);
        final EditText buyInput = new EditText(this);
        buyInput.setText(String.valueOf(dispBuy));
        buyInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        buyInput.setTextColor(Color.BLACK);
        buyInput.setPadding(20, 10, 20, 10);
        buyInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        buyInput.setBackgroundColor(Color.parseColor("#F0F0F0"));
        buyInput.setLayoutParams(inputLp);
        layout.addView(buyInput);

        // Sell
        TextView lblSell = new TextView(this);
        lblSell.setText(unitFactor == 1 ? "Giá Bán (VNĐ):" : "Giá Bán (nghìn):");
        lblSell.setTextColor(Color.DKGRAY);
        lblSell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        layout.addView(lblSell);

        long dispSell = (long) (sells.get(idx) / unitFactor);
        final EditText sellInput = new EditText(this);
        sellInput.setText(String.valueOf(dispSell));
        sellInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        sellInput.setTextColor(Color.BLACK);
        sellInput.setPadding(20, 10, 20, 10);
        sellInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        sellInput.setBackgroundColor(Color.parseColor("#F0F0F0"));
        sellInput.setLayoutParams(inputLp);
        layout.addView(sellInput);

        // Create 70% width dialog
        final AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
                .setView(layout)
                .setCancelable(true)
                .create();
        
        dialog.setOnShowListener(d -> {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.7),
                        WindowManager.LayoutParams.WRAP_CONTENT);
            }
        });

        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
        });

        btnSave.setOnClickListener(v -> {
            try {
                String newName = input.getText().toString().trim();
                // An empty name stops the save and keeps the dialog open.
                if (newName.isEmpty()) {
                    Toast.makeText(this, "Tên không được để trống", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Empty or non-numeric text throws NumberFormatException, which is caught below.
                // The lists change only after both numbers parse.
                long newBuy = Long.parseLong(buyInput.getText().toString().trim()) * unitFactor;
                long newSell = Long.parseLong(sellInput.getText().toString().trim()) * unitFactor;
                
                // Write back
                names.set(idx, newName);
                buys.set(idx, (double)newBuy);
                sells.set(idx, (double)newSell);
                
                refreshCb.run();
                dialog.dismiss();
            } catch (NumberFormatException e) {
                Toast.makeText(this, "Vui lòng nhập số hợp lệ", Toast.LENGTH_SHORT).show();
            }
        });

        // Asks for confirmation. On yes, the same index is removed from all three lists and both
        // the list and this editor are refreshed and closed.
        btnDel.setOnClickListener(v -> {
            new AlertDialog.Builder(this)
                    .setTitle("Xác nhận xóa")
                    .setMessage("Bạn có chắc muốn xóa \"" + names.get(idx) + "\"?")
                    .setPositiveButton("Xóa", (d, w) -> {
                        names.remove(idx);
                        buys.remove(idx);
                        sells.remove(idx);
                        refreshCb.run();
                        dialog.dismiss();
                    })
                    .setNegativeButton("Không", null)
                    .show();
        });

        dialog.show();
        input.requestFocus();
    }

    /**
     * Same read as loadCachedData, but returns the object instead of rendering it. Returns null
     * when the file is missing or cannot be read or parsed.
     */
    private ApiResponse getCachedApiResponse() {
        try {
            File file = new File(getFilesDir(), "cached_data.json");
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
                fis.close();
                return new com.google.gson.Gson().fromJson(sb.toString(), ApiResponse.class);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading cache: " + e.getMessage());
        }
        return null;
    }

    /**
     * Uploads the full edited list on a worker thread while a non-cancellable progress dialog
     * blocks input. Success is decided by an "ok" key in the JSON reply, not by the HTTP status. A
     * reply without it, a non-JSON body or any network error saves the lists locally as pending
     * instead. Only success triggers a new fetch.
     */
    private void savePricesFromLists(ArrayList<String> names, ArrayList<Double> buys, ArrayList<Double> sells) {
        // Read on the UI thread before the worker thread starts.
        String deviceId = getSavedDeviceId();

        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Đang lưu giá lên server...");
        progress.setCancelable(false);
        progress.show();

        new Thread(() -> {
            try {
                // Build POST data
                JSONObject postData = new JSONObject();
                postData.put("device_id", deviceId);
                JSONArray itemsArr = new JSONArray();
                for (int i = 0; i < names.size(); i++) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("name", names.get(i));
                    itemJson.put("buy", buys.get(i));
                    itemJson.put("sell", sells.get(i));
                    // sort_order records the editor's row order, starting at 0.
                    itemJson.put("sort_order", i);
                    itemsArr.put(itemJson);
                }
                postData.put("items", itemsArr);

                // POST to server
                String apiUrl = ApiClient.getBaseUrl() + "api.php";

                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                Request request = new Request.Builder()
                        .url(apiUrl)
                        .post(RequestBody.create(postData.toString(), JSON))
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                        .build();

                // A separate OkHttp client limits each connect and each read to 10 seconds.
                okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                        .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                        .build();

                okhttp3.Response response = client.newCall(request).execute();
                String body = response.body() != null ? response.body().string() : "";

                // Throws for an empty or non-JSON body, which leads to the catch and the local
                // fallback.
                JSONObject result = new JSONObject(body);
                if (result.has("ok")) {
                    runOnUiThread(() -> {
                        progress.dismiss();
                        Toast.makeText(MainActivity.this, "Đã lưu giá lên Server thành công!", Toast.LENGTH_SHORT).show();
                        fetchData();
                    });
                } else {
                    String err = result.optString("err", "Lỗi không xác định");
                    // Runs on the worker thread; saveListsToLocalCache posts its own UI update.
                    saveListsToLocalCache(names, buys, sells);
                    runOnUiThread(() -> {
                        progress.dismiss();
                        Toast.makeText(MainActivity.this, "Server lỗi (" + err + "). Đã lưu giá tạm trên TV.", Toast.LENGTH_LONG).show();
                    });
                }

            } catch (Exception e) {
                Log.e(TAG, "Error saving prices: " + e.getMessage());
                saveListsToLocalCache(names, buys, sells);
                runOnUiThread(() -> {
                    progress.dismiss();
                    Toast.makeText(MainActivity.this, "Không có kết nối Server. Đã lưu giá tạm trên TV.", Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * Rewrites cached_data.json with the cached meta and the edited items, all with flat trends.
     * It then writes pending_prices.json with the device ID and the same items for a later sync,
     * and posts a redraw from the new cache. It needs an existing cache for the meta; without one
     * it returns before writing either file.
     */
    private void saveListsToLocalCache(ArrayList<String> names, ArrayList<Double> buys, ArrayList<Double> sells) {
        try {
            ApiResponse existing = getCachedApiResponse();
            if (existing == null) return;

            // Update cached_data.json so UI shows edited prices immediately
            JSONObject root = new JSONObject();
            // Meta is passed through Gson and back into a JSONObject, so its field names match
            // what Gson reads later.
            root.put("meta", new JSONObject(new com.google.gson.Gson().toJson(existing.getMeta())));
            JSONArray itemsArr = new JSONArray();
            for (int i = 0; i < names.size(); i++) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("name", names.get(i));
                itemJson.put("buy", buys.get(i));
                itemJson.put("sell", sells.get(i));
                // Flat trends mean edited rows show no arrows, unless updateUI's carry-over keeps
                // an earlier trend for an unchanged price.
                itemJson.put("buy_trend", "flat");
                itemJson.put("sell_trend", "flat");
                itemsArr.put(itemJson);
            }
            root.put("items", itemsArr);

            File cacheFile = new File(getFilesDir(), "cached_data.json");
            FileOutputStream fos = new FileOutputStream(cacheFile);
            fos.write(root.toString().getBytes());
            fos.close();

            // Also save as pending so it syncs when server comes back online
            JSONObject pendingData = new JSONObject();
            pendingData.put("device_id", getSavedDeviceId());
            // The pending body has the same shape as the direct upload, but its items carry trend
            // fields instead of sort_order.
            pendingData.put("items", itemsArr);
            File pendingFile = new File(getFilesDir(), "pending_prices.json");
            FileOutputStream fPending = new FileOutputStream(pendingFile);
            fPending.write(pendingData.toString().getBytes());
            fPending.close();

            // wasOffline is left as it is, so the chart panel keeps its current state during this
            // redraw.
            runOnUiThread(() -> {
                ApiResponse refreshed = getCachedApiResponse();
                if (refreshed != null) updateUI(refreshed);
            });
            Log.d(TAG, "Saved edited prices to local cache + pending sync");
        } catch (Exception e) {
            Log.e(TAG, "Error saving to local cache: " + e.getMessage());
        }
    }

    /**
     * Sends the pending file unchanged on a worker thread. On an "ok" reply the file is deleted
     * and a fresh fetch shows the server's board. On any other reply or error, onSyncFailed runs
     * on the UI thread and the file stays for the next successful poll. The device ID inside the
     * body is the one saved with the edit, not necessarily the current one.
     */
    private void syncPendingPrices(File pendingFile, Runnable onSyncFailed) {
        new Thread(() -> {
            try {
                FileInputStream fis = new FileInputStream(pendingFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
                fis.close();

                String jsonBody = sb.toString();
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                Request request = new Request.Builder()
                        .url(ApiClient.getBaseUrl() + "api.php")
                        .post(RequestBody.create(jsonBody, JSON))
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36")
                        .build();

                okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                        .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                        .build();

                okhttp3.Response response = client.newCall(request).execute();
                String body = response.body() != null ? response.body().string() : "";
                JSONObject result = new JSONObject(body);
                if (result.has("ok")) {
                    // Deleted before the refetch, so that fetch takes the plain path instead of
                    // syncing again.
                    pendingFile.delete();
                    Log.d(TAG, "Synced pending prices to server successfully");
                    runOnUiThread(() -> fetchData());
                } else {
                    Log.e(TAG, "Sync failed: " + result.optString("err"));
                    runOnUiThread(onSyncFailed);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error syncing pending prices: " + e.getMessage());
                runOnUiThread(onSyncFailed);
            }
        }).start();
    }


    private void showDeviceIdDialog() {
        String currentDeviceId = getSavedDeviceId();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(60, 20, 60, 40);
        layout.setBackgroundColor(Color.WHITE);

        final EditText input = new EditText(this);
        input.setText(currentDeviceId);
        input.setTextColor(Color.BLACK);
        input.setHintTextColor(Color.GRAY);
        input.setPadding(40, 40, 40, 40);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // The text field gets the same focus highlight as the buttons.
        styleDialogButton(input);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 20, 0, 40);
        input.setLayoutParams(lp);
        layout.addView(input);

        LinearLayout btnLayout = new LinearLayout(this);
        btnLayout.setOrientation(LinearLayout.HORIZONTAL);
        btnLayout.setGravity(Gravity.END);

        Button btnBack = new Button(this);
        btnBack.setText("Quay lại");
        btnBack.setAllCaps(false);
        styleDialogButton(btnBack);

        Button btnSave = new Button(this);
        btnSave.setText("Lưu");
        btnSave.setAllCaps(false);
        styleDialogButton(btnSave);

        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        btnLp.setMargins(10, 0, 10, 0);
        btnBack.setLayoutParams(btnLp);
        btnSave.setLayoutParams(btnLp);

        btnLayout.addView(btnBack);
        btnLayout.addView(btnSave);
        layout.addView(btnLayout);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Cài đặt Device ID")
                .setView(layout)
                .setCancelable(true)
                .create();

        btnBack.setOnClickListener(v -> dialog.dismiss());

        btnSave.setOnClickListener(v -> {
            String newDeviceId = input.getText().toString().trim();
            if (newDeviceId.isEmpty()) {
                Toast.makeText(this, "Vui lòng nhập Device ID", Toast.LENGTH_SHORT).show();
                return;
            }

            // Saved before fetching, so the refetch uses the new ID; the chart state and previous
            // trends are not reset.
            saveDeviceId(newDeviceId);
            Toast.makeText(this, "Đã lưu Device ID mới", Toast.LENGTH_SHORT).show();
            fetchData();
            dialog.dismiss();
        });

        dialog.show();
        input.requestFocus();
    }

    // ==================== APP UPDATE ====================

    private void checkForUpdates() {
        // Sends the installed versionName to the server, which decides whether an update exists.
        // The reply leads to either the update dialog or a toast.
        String currentVersion = getAppVersion();

        Call<VersionCheckResponse> call = apiService.checkAppVersion("check_app_version", currentVersion);

        call.enqueue(new Callback<VersionCheckResponse>() {
            @Override
            public void onResponse(@NonNull Call<VersionCheckResponse> call, @NonNull Response<VersionCheckResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    VersionCheckResponse versionData = response.body();

                    if (versionData.isHasUpdate()) {
                        showUpdateDialog(versionData);
                    } else {
                        Toast.makeText(MainActivity.this, "Bạn đã cài đặt phiên bản mới nhất", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Log.e(TAG, "Failed to check version. Code: " + response.code());
                    Toast.makeText(MainActivity.this, "Không thể kiểm tra cập nhật", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<VersionCheckResponse> call, @NonNull Throwable t) {
                Log.e(TAG, "Error checking version: " + t.getMessage());
                Toast.makeText(MainActivity.this, "Lỗi: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Falls back to "1.0" when the name is missing or the lookup fails.
     */
    private String getAppVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName != null ? info.versionName : "1.0";
        } catch (Exception e) {
            Log.e(TAG, "Error getting app version: " + e.getMessage());
            return "1.0";
        }
    }

    /**
     * Shows the new version and release notes with one button that starts the download; dismissing
     * the dialog does nothing else.
     */
    private void showUpdateDialog(VersionCheckResponse versionData) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(60, 40, 60, 40);
        layout.setBackgroundColor(Color.WHITE);

        TextView tvNotes = new TextView(this);
        tvNotes.setText("Phiên bản: " + versionData.getNewVersion() + "\n\nThông tin cập nhật:\n"
                + versionData.getReleaseNotes());
        tvNotes.setTextColor(Color.BLACK);
        tvNotes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvNotes.setPadding(0, 0, 0, 40);
        layout.addView(tvNotes);

        Button btnUpdate = new Button(this);
        btnUpdate.setText("Cập nhật ngay");
        btnUpdate.setAllCaps(false);
        styleDialogButton(btnUpdate);
        layout.addView(btnUpdate);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Có phiên bản mới")
                .setView(layout)
                .setCancelable(true)
                .create();

        btnUpdate.setOnClickListener(v -> {
            dialog.dismiss();
            downloadAndInstallAPK(versionData.getDownloadUrl());
        });

        dialog.show();
        btnUpdate.requestFocus();
    }

    /**
     * Shared by app updates and the WebView APK. It shows a blocking horizontal progress dialog
     * and downloads on a worker thread; any exception closes the dialog and shows a toast.
     */
    private void downloadAndInstallAPK(String downloadUrl) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Đang cập nhật");
        progressDialog.setMessage("Đang tải xuống phiên bản mới...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread(() -> {
            try {
                downloadAPKFile(downloadUrl, progressDialog);
            } catch (Exception e) {
                Log.e(TAG, "Error downloading APK: " + e.getMessage());
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(MainActivity.this, "Lỗi tải APK: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Streams the URL into UpdateApp.apk in the cache directory, overwriting any earlier download,
     * and reports percent progress when the length is known. For example, 2,048,000 of 4,096,000
     * bytes gives (2,048,000×100)/4,096,000 = 50. The product is computed as a long, so large
     * files do not overflow an int. HTTP error statuses make getInputStream throw, which the
     * caller reports.
     */
    private void downloadAPKFile(String downloadUrl, ProgressDialog progressDialog) throws Exception {
        URL url = new URL(downloadUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);

        // Connects and reads the Content-Length header, which is -1 when the server does not send
        // one.
        int fileSize = connection.getContentLength();
        File apkFile = new File(getCacheDir(), "UpdateApp.apk");
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(apkFile)) {

            byte[] buffer = new byte[4096];
            long totalRead = 0;
            int count;

            while ((count = input.read(buffer)) != -1) {
                totalRead += count;
                output.write(buffer, 0, count);

                // Content length is unknown (-1) or zero for some servers
                if (fileSize > 0) {
                    int progress = (int) ((totalRead * 100) / fileSize);
                    runOnUiThread(() -> progressDialog.setProgress(progress));
                }
            }

            output.flush();
        } finally {
            // Runs after try-with-resources has closed the streams, so the file is complete before
            // the install step.
            connection.disconnect();
        }

        // The three posts run in order on the main thread: the message change, the install intent,
        // then dismissal. The dialog closes right after the installer is started, not after it
        // finishes.
        runOnUiThread(() -> {
            progressDialog.setMessage("Đang cài đặt...");
            progressDialog.setIndeterminate(true);
        });

        runOnUiThread(() -> installAPK(apkFile));
        runOnUiThread(progressDialog::dismiss);
    }

    private void installAPK(File apkFile) {
        try {
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);

            Uri apkUri = androidx.core.content.FileProvider.getUriForFile(
                    this,
                    getApplicationContext().getPackageName() + ".fileprovider",
                    apkFile);

            intent.setData(apkUri);
            // Grants the installer read access to the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);

            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Error installing APK: " + e.getMessage());
            Toast.makeText(this, "Lỗi cài đặt APK: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // ==================== WEBVIEW VERSION MANAGEMENT ====================

    private void checkWebViewVersion() {
        // Finds the active WebView's version: from the current provider on Android O and later,
        // otherwise from the first installed package in a fixed list. It then parses the major
        // version; for example, "124.0.6367.82" splits to "124", giving 124. Any exception, such
        // as a first segment with no digits, leaves majorVersion at 0, which the dialog reports as
        // unknown.
        String packageName = "";
        String versionName = "Không xác định";
        int majorVersion = 0;

        try {
            PackageInfo webViewPackage;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && (webViewPackage = WebView.getCurrentWebViewPackage()) != null) {
                versionName = webViewPackage.versionName;
                packageName = webViewPackage.packageName;
            } else {
                versionName = "Không xác định";
                packageName = "";
            }

            // Fallback: Check known WebView package names directly
            if ("Không xác định".equals(versionName)) {
                // Runs only when the provider lookup found nothing. Candidates are tried in order,
                // and a package that is not installed throws and is skipped.
                PackageManager pm = getPackageManager();
                String[] candidates = {
                    "com.google.android.webview", // Google System WebView
                    "com.android.webview",        // AOSP WebView
                    "com.chrome.beta",            // Chrome Beta
                    "com.android.chrome"          // Chrome Stable
                };
                for (String pkg : candidates) {
                    try {
                        PackageInfo info = pm.getPackageInfo(pkg, 0);
                        if (info != null && info.versionName != null) {
                            versionName = info.versionName;
                            packageName = pkg;
                            break;
                        }
                    } catch (Exception packageException) {
                    }
                }
            }

            // Extract major version
            if (!"Không xác định".equals(versionName)) {
                String[] parts = versionName.split("\\.");
                if (parts.length > 0) {
                    // Strips non-digits, so a first segment with a letter prefix still parses.
                    String majorStr = parts[0].replaceAll("\\D+", ""); // strip non-digits
                    majorVersion = Integer.parseInt(majorStr);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Lỗi kiểm tra phiên bản WebView: " + e.getMessage());
        }

        showWebViewStatusDialog(versionName, majorVersion, packageName);
    }

    /**
     * Chooses one of three texts: 1 to 99 is too old (red text, with the download offered as an
     * update), 100 and above is fine, and 0 is unknown. For example, major version 95 is too old
     * and 124 is fine.
     */
    private void showWebViewStatusDialog(String versionName, int majorVersion, String packageName) {
        LinearLayout dialogLayout = new LinearLayout(this);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setPadding(60, 40, 60, 40);
        dialogLayout.setBackgroundColor(Color.WHITE);

        boolean isTooOld = majorVersion > 0 && majorVersion < WEBVIEW_MIN_RECOMMENDED_MAJOR_VERSION;

        TextView tvStatus = new TextView(this);
        StringBuilder statusText = new StringBuilder();
        statusText.append("Phiên bản WebView hiện tại trên TV:\n")
                .append(versionName)
                .append(packageName.isEmpty() ? "\n\n" : " (" + packageName + ")\n\n");

        if (isTooOld) {
            statusText.append("⚠️ CẢNH BÁO:\n")
                    .append("Phiên bản WebView trên TV quá cũ (dưới v100)!\n")
                    .append("Đây là nguyên nhân chính khiến biểu đồ TradingView bị trắng xóa.\n")
                    .append("Vui lòng cập nhật lên bản mới để hiển thị biểu đồ.");
        } else if (majorVersion >= WEBVIEW_MIN_RECOMMENDED_MAJOR_VERSION) {
            statusText.append("✅ TRẠNG THÁI TỐT:\n")
                    .append("Phiên bản WebView hiện tại (v").append(majorVersion).append(") đủ điều kiện hiển thị mượt mà biểu đồ TradingView.");
        } else {
            statusText.append("Không thể xác định chính xác phiên bản WebView của hệ thống.\n")
                    .append("Bạn có thể tải và cập nhật để đảm bảo biểu đồ hoạt động tốt.");
        }

        tvStatus.setText(statusText.toString());
        tvStatus.setTextColor(isTooOld ? Color.RED : Color.BLACK);
        tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvStatus.setPadding(0, 0, 0, 30);
        dialogLayout.addView(tvStatus);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 15);

        Button btnDownload = new Button(this);
        btnDownload.setText(isTooOld ? "Cập nhật WebView ngay (Tải APK)" : "Cài đặt lại WebView (Tải APK)");
        btnDownload.setAllCaps(false);
        btnDownload.setLayoutParams(lp);
        styleDialogButton(btnDownload);
        dialogLayout.addView(btnDownload);

        Button btnPlayStore = new Button(this);
        btnPlayStore.setText("Cập nhật qua CH Play");
        btnPlayStore.setAllCaps(false);
        btnPlayStore.setLayoutParams(lp);
        styleDialogButton(btnPlayStore);
        dialogLayout.addView(btnPlayStore);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Kiểm tra Android WebView")
                .setView(dialogLayout)
                .setCancelable(true)
                .create();

        btnDownload.setOnClickListener(v -> {
            dialog.dismiss();
            // Downloads the WebView APK from the app's own server and installs it through the same
            // path as app updates.
            downloadAndInstallAPK(WEBVIEW_UPDATE_URL);
        });

        btnPlayStore.setOnClickListener(v -> {
            dialog.dismiss();
            try {
                // Tries the store app first. If nothing handles the market: URI, it falls back to
                // the store web page, and then to a toast.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.webview"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception ex) {
                    Toast.makeText(this, "Không thể mở CH Play trên TV này", Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
        btnDownload.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // Removes both repeating runnables so they stop touching this activity's views, then
        // releases the WebView.
        super.onDestroy();
        stopPolling();
        stopClock();
        if (tradingViewWebview != null) {
            tradingViewWebview.destroy();
        }
    }
}
