/*
 * Robolectric tests that drive the board activity's menu against a mock web server to check the
 * app update and the WebView version check. Each test queues the server responses before the click
 * that sends the request, because the server answers requests in queue order. It then waits for a
 * dialog, a toast or an install intent. The helpers build the version JSON, check the install
 * intent and the cached file, and open the WebView dialog for a chosen provider package.
 */
package com.example.bgv_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.widget.TextView;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 10 and 11: the app update and the WebView check, both installing through the FileProvider. */
public class UpdateTest extends BoardTestBase {

    /**
     * The download_url points at the same mock server, so the download shows up in takeRequest.
     * The "1.1" version and "Sửa lỗi" notes are the exact text the dialog assertions expect.
     */
    String versionAnswer(boolean hasUpdate, String file) {
        return "{\"has_update\":" + hasUpdate + ",\"new_version\":\"1.1\",\"release_notes\":\"Sửa lỗi\",\"download_url\":\""
                + server.url("/downloads/" + file) + "\"}";
    }

    /** Waits for the install intent and checks that it hands over the downloaded file. */
    void assertInstalls(String content) throws Exception {
        // A one-element array lets the polling lambda keep the intent it found, because a lambda
        // can only capture effectively final locals.
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started[0].getAction());
        // The app update and the WebView reinstall both save to UpdateApp.apk in the cache, so
        // both tests expect this same URI.
        assertEquals("content://com.example.bgv_apk.fileprovider/cache/UpdateApp.apk", started[0].getData().toString());
        assertEquals(content, read(new File(activity.getCacheDir(), "UpdateApp.apk")));
    }

    TextView webViewStatus(PackageInfo provider) throws Exception {
        // Sets the WebView package that Robolectric reports. Passing null makes the check find no
        // current provider.
        ShadowWebView.setCurrentWebViewPackage(provider);
        launchBoard(board("", 63000000, "up"));
        openMenu();
        click("Kiểm tra Android WebView");
        return (TextView) button(latestDialog(), "Phiên bản WebView hiện tại trên TV:");
    }

    static PackageInfo packageInfo(String name, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = version;
        return info;
    }

    @Test
    public void appUpdateIsDownloadedAndInstalled() throws Exception {
        launchBoard(board("", 63000000, "up"));
        // Queued before the click so the version-check request receives this answer.
        server.enqueue(json(versionAnswer(true, "app.apk")));
        openMenu();
        click("Cập nhật phần mềm");
        assertEquals("/api.php?action=check_app_version&current_version=1.0", takeRequest().getPath());
        waitUntil(() -> find(latestDialog().getWindow().getDecorView(), "Phiên bản: 1.1") != null);
        button(latestDialog(), "Phiên bản: 1.1\n\nThông tin cập nhật:\nSửa lỗi");
        // Queued only after the dialog appears, so this body answers the APK download and not the
        // version check.
        server.enqueue(new MockResponse().setBody("APK-1.1"));
        click("Cập nhật ngay");
        assertEquals("/downloads/app.apk", takeRequest().getPath());
        assertInstalls("APK-1.1");
    }

    @Test
    public void updateCheckToastsNoUpdateAndFailures() throws Exception {
        launchBoard(board("", 63000000, "up"));
        server.enqueue(json(versionAnswer(false, "app.apk")));
        openMenu();
        click("Cập nhật phần mềm");
        waitUntil(() -> "Bạn đã cài đặt phiên bản mới nhất".equals(toast()));

        // A 500 on the version check must give the failure toast, not a dialog.
        server.enqueue(new MockResponse().setResponseCode(500));
        openMenu();
        click("Cập nhật phần mềm");
        waitUntil(() -> "Không thể kiểm tra cập nhật".equals(toast()));

        // The version check succeeds, but the download then gets a 404, so no install intent may
        // be started.
        server.enqueue(json(versionAnswer(true, "missing.apk")));
        server.enqueue(new MockResponse().setResponseCode(404));
        openMenu();
        click("Cập nhật phần mềm");
        waitUntil(() -> find(latestDialog().getWindow().getDecorView(), "Cập nhật ngay") != null);
        click("Cập nhật ngay");
        waitUntil(() -> toast().startsWith("Lỗi tải APK: "));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void recentWebViewCanBeReinstalledFromServer() throws Exception {
        // A major version of 120 gives the good status, and the major number is shown as "(v120)".
        TextView status = webViewStatus(packageInfo("com.google.android.webview", "120.0.6099.43"));
        assertTrue(status.getText().toString().contains("120.0.6099.43 (com.google.android.webview)"));
        assertTrue(status.getText().toString().contains("TRẠNG THÁI TỐT"));
        assertTrue(status.getText().toString().contains("(v120)"));
        server.enqueue(new MockResponse().setBody("WEBVIEW"));
        click("Cài đặt lại WebView (Tải APK)");
        // The reinstall downloads from a fixed webview.apk path, not from the version answer.
        assertEquals("/downloads/webview.apk", takeRequest().getPath());
        assertInstalls("WEBVIEW");
    }

    @Test
    public void oldChromeFoundByPackageNameIsWarnedAbout() throws Exception {
        // Chrome 95 is installed while no current WebView package is set. The status must report
        // it in red with a warning.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .installPackage(packageInfo("com.android.chrome", "95.0.4638.74"));
        TextView status = webViewStatus(null);
        assertTrue(status.getText().toString().contains("95.0.4638.74 (com.android.chrome)"));
        assertTrue(status.getText().toString().contains("CẢNH BÁO"));
        assertEquals(Color.RED, status.getCurrentTextColor());
        // The update button is only looked up, not clicked.
        button(latestDialog(), "Cập nhật WebView ngay (Tải APK)");
    }

    @Test
    public void unknownWebViewOffersStoreOrToast() throws Exception {
        TextView status = webViewStatus(null);
        assertTrue(status.getText().toString().contains("Không xác định\n\nKhông thể xác định chính xác"));
        Dialog dialog = click("Cập nhật qua CH Play");
        assertEquals("market://details?id=com.google.android.webview",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity resolves the market intent. The second click therefore takes the failure path
        // and shows the toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(dialog, "Cập nhật qua CH Play");
        assertEquals("Không thể mở CH Play trên TV này", toast());
    }
}
