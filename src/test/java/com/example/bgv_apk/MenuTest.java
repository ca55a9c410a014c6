/*
 * Tests the settings menu and price editing on top of BoardTestBase. openEditor launches a board,
 * opens the menu by clicking the title and returns the editor dialog; editRow then opens one row's
 * dialog, fills its three fields in the order name, buy, sell and confirms. Responses are queued
 * in the exact order requests will arrive and taken one by one with takeRequest, so an extra or
 * missing request shifts every later check. Dialogs are reached as ShadowDialog's latest dialog,
 * so the order in which they open matters.
 */
package com.example.bgv_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 6-9: the settings menu, editing prices, the pending sync and the device id. */
public class MenuTest extends BoardTestBase {

    Dialog openEditor() throws Exception {
        launchBoard(board("", 63000000, "up"));
        openMenu();
        click("Sửa giá");
        return latestDialog();
    }

    /** Opens a row of the price editor and types name, buy and sell into it. */
    static Dialog editRow(Dialog editor, String row, String name, String buy, String sell) {
        click(editor, row);
        Dialog single = latestDialog();
        input(single, 0).setText(name);
        input(single, 1).setText(buy);
        input(single, 2).setText(sell);
        // Returns the row dialog so callers can check whether it stayed open after a refused
        // entry.
        return click(single, "Xong");
    }

    @Test
    public void titleOpensSettingsMenuWithFocusHighlight() throws Exception {
        launchBoard(board("", 63000000, "up"));
        openMenu();
        Dialog menu = latestDialog();
        assertTrue(menu.isShowing());
        button(menu, "Cài đặt hệ thống");
        View edit = button(menu, "Sửa giá");
        View deviceId = button(menu, "Cập nhật Device ID");
        button(menu, "Cập nhật phần mềm");
        button(menu, "Kiểm tra Android WebView");
        // The focused menu item is expected in 0xFFFFCC00 at scale 1.1, and it goes back to
        // 0xFFEEEEEE once focus moves on.
        assertEquals(0xFFFFCC00, bg(edit));
        assertEquals(1.1f, edit.getScaleX(), 0.001);
        deviceId.requestFocus();
        assertEquals(0xFFEEEEEE, bg(edit));
        assertEquals(0xFFFFCC00, bg(deviceId));
    }

    @Test
    public void editedPricesAreSavedToServer() throws Exception {
        Dialog editor = openEditor();
        button(editor, "SJC   Mua: 75.500   Bán: 77.000");
        click(editor, "SJC");
        // The editor shows prices in the current unit, so 75500000 in thousands appears as "75500"
        // in the buy field.
        assertEquals("75500", input(latestDialog(), 1).getText().toString());
        Dialog single = editRow(editor, "SJC", "SJC 1L", "76000", "77500");
        assertFalse(single.isShowing());
        button(editor, "SJC 1L   Mua: 76.000   Bán: 77.500");

        click(editor, "Nhẫn 9999");
        // Deleting asks for confirmation, and only the AlertDialog's positive button removes the
        // row.
        click("Xóa");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(editor.getWindow().getDecorView(), "Nhẫn 9999"));

        click(editor, "+ Thêm loại vàng mới");
        Dialog added = latestDialog();
        // A new row is prefilled with a default name; its 1000 and 1100 typed in thousands become
        // 1000000 and 1100000 in the saved body.
        assertEquals("Vàng mới", input(added, 0).getText().toString());
        input(added, 1).setText("1000");
        input(added, 2).setText("1100");
        click(added, "Xong");

        // Switching to the full unit stores price_unit "1" and fetches the board again, so a board
        // body is queued first and takeRequest consumes that fetch.
        server.enqueue(json(board("", 63000000, "up")));
        click(editor, "1 VNĐ");
        assertEquals("1", RuntimeEnvironment.getApplication().getSharedPreferences("gold_app_prefs", Context.MODE_PRIVATE)
                .getString("price_unit", null));
        waitUntil(() -> text(rows().getChildAt(0), R.id.tv_buy_price).equals("75.500.000"));
        takeRequest();
        click(editor, "SJC 1L");
        Dialog inFullVnd = latestDialog();
        // After the switch the same row reads 76000000: stored values stay full and only the
        // display unit changes, so 77500000 is typed in full.
        assertEquals("76000000", input(inFullVnd, 1).getText().toString());
        input(inFullVnd, 2).setText("77500000");
        click(inFullVnd, "Xong");

        // Saving is expected to POST and then fetch again, so the success reply and a board are
        // queued in that order.
        server.enqueue(json("{\"ok\":true}"));
        server.enqueue(json(board("", 63000000, "up")));
        click(editor, "Lưu tất cả");
        RecordedRequest post = takeRequest();
        assertEquals("POST /api.php HTTP/1.1", post.getRequestLine());
        JSONObject body = new JSONObject(post.getBody().readUtf8());
        // YOUR_DEVICE_ID is the id in use when none has been set.
        assertEquals("YOUR_DEVICE_ID", body.getString("device_id"));
        JSONArray items = body.getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals("SJC 1L", items.getJSONObject(0).getString("name"));
        assertEquals(76000000, items.getJSONObject(0).getLong("buy"));
        assertEquals(77500000, items.getJSONObject(0).getLong("sell"));
        assertEquals(1100000, items.getJSONObject(1).getLong("sell"));
        // sort_order follows list position from 0, so after the deletion the added row is second
        // and gets 1.
        assertEquals(1, items.getJSONObject(1).getInt("sort_order"));
        waitUntil(() -> "Đã lưu giá lên Server thành công!".equals(toast()));
        assertEquals("/api.php?device_id=YOUR_DEVICE_ID", takeRequest().getPath());
    }

    @Test
    public void rowEditRefusesEmptyNameAndBadNumber() throws Exception {
        Dialog editor = openEditor();
        // A name of only a space counts as empty and "7,5" is not accepted as a number; each time
        // the row dialog stays open and the editor row keeps "75.500".
        Dialog single = editRow(editor, "SJC", " ", "1", "2");
        assertEquals("Tên không được để trống", toast());
        assertTrue(single.isShowing());
        input(single, 0).setText("SJC");
        input(single, 1).setText("7,5");
        click(single, "Xong");
        assertEquals("Vui lòng nhập số hợp lệ", toast());
        assertTrue(single.isShowing());
        button(editor, "SJC   Mua: 75.500");
    }

    @Test
    public void refusedSaveKeepsEditsOnTheTv() throws Exception {
        Dialog editor = openEditor();
        editRow(editor, "SJC", "SJC", "80000", "81000");
        // A JSON reply with err instead of ok counts as refused, and the toast quotes the err
        // value.
        server.enqueue(json("{\"err\":\"locked\"}"));
        click(editor, "Lưu tất cả");
        takeRequest();
        waitUntil(() -> "Server lỗi (locked). Đã lưu giá tạm trên TV.".equals(toast()));
        waitUntil(() -> text(rows().getChildAt(0), R.id.tv_buy_price).equals("80.000"));
        // The edit kept on the TV is drawn with a flat trend, so the arrow is INVISIBLE and the
        // cache stores "flat" while keeping the server's meta.
        assertEquals(View.INVISIBLE, rows().getChildAt(0).findViewById(R.id.iv_buy_trend).getVisibility());
        JSONObject cached = new JSONObject(read(file("cached_data.json")));
        assertEquals("flat", cached.getJSONArray("items").getJSONObject(0).getString("buy_trend"));
        assertEquals("Vàng Bạc Kim Ngân", cached.getJSONObject("meta").getString("title"));
        JSONObject pending = new JSONObject(read(file("pending_prices.json")));
        assertEquals("YOUR_DEVICE_ID", pending.getString("device_id"));
        // The pending file holds full values: 81000 typed in thousands becomes 81000000.
        assertEquals(81000000, pending.getJSONArray("items").getJSONObject(0).getLong("sell"));
    }

    @Test
    public void saveWithoutServerKeepsEditsOnTheTv() throws Exception {
        Dialog editor = openEditor();
        // With the server shut down the POST cannot connect, which takes the no-connection branch
        // rather than the refused one.
        server.shutdown();
        click(editor, "Lưu tất cả");
        waitUntil(() -> "Không có kết nối Server. Đã lưu giá tạm trên TV.".equals(toast()));
        assertTrue(file("pending_prices.json").exists());
    }

    @Test
    public void editorNeedsCachedBoard() throws Exception {
        // No cached_data.json was written before launch and the fetch gets a 404, so there is no
        // board and the editor refuses to open.
        server.enqueue(new MockResponse().setResponseCode(404));
        launch();
        takeRequest();
        openMenu();
        click("Sửa giá");
        assertEquals("Chưa có dữ liệu giá. Vui lòng đợi cập nhật.", toast());
    }

    @Test
    public void pendingPricesAreRetriedUntilSynced() throws Exception {
        String pending = "{\"device_id\":\"YOUR_DEVICE_ID\",\"items\":[{\"name\":\"SJC\",\"buy\":1,\"sell\":2}]}";
        write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "pending_prices.json"), pending);
        write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "cached_data.json"), board("", 61000000, "down"));
        // Queue order matches request order: the launch fetch fails with 500, the 20 s poll
        // fetches the board, then the pending POST is refused.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(json(board("", 63000000, "up")));
        server.enqueue(json("{\"err\":\"locked\"}"));
        launch();
        takeRequest();
        waitUntil(() -> rows().getChildCount() == 2);
        advance(20000);
        takeRequest();
        takeRequest();
        // A refused sync still shows and caches the server's board, and leaves the offline state
        waitUntil(() -> text(rows().getChildAt(1), R.id.tv_buy_price).equals("63.000"));
        assertEquals(View.GONE, activity.findViewById(R.id.iv_no_internet).getVisibility());
        assertEquals(63000000, new JSONObject(read(file("cached_data.json"))).getJSONArray("items").getJSONObject(1).getLong("buy"));
        assertTrue(file("pending_prices.json").exists());

        // Second round: a fetch, then the pending file POSTed byte for byte and accepted with ok
        // 1, then another fetch; success deletes the file.
        server.enqueue(json(board("", 63000000, "up")));
        server.enqueue(json("{\"ok\":1}"));
        server.enqueue(json(board("", 63000000, "up")));
        advance(20000);
        takeRequest();
        RecordedRequest post = takeRequest();
        assertEquals("POST", post.getMethod());
        assertEquals(pending, post.getBody().readUtf8());
        assertEquals("/api.php?device_id=YOUR_DEVICE_ID", takeRequest().getPath());
        assertFalse(file("pending_prices.json").exists());
        waitUntil(() -> rows().getChildCount() == 2);
    }

    @Test
    public void deviceIdIsSavedBackedUpAndUsed() throws Exception {
        launchBoard(board("", 63000000, "up"));
        openMenu();
        click("Cập nhật Device ID");
        Dialog dialog = latestDialog();
        assertEquals("YOUR_DEVICE_ID", input(dialog, 0).getText().toString());
        // Whitespace alone is refused and the dialog stays open.
        input(dialog, 0).setText("  ");
        click(dialog, "Lưu");
        assertEquals("Vui lòng nhập Device ID", toast());
        assertTrue(dialog.isShowing());
        input(dialog, 0).setText("SHOP2");
        server.enqueue(json(board("", 63000000, "up")));
        click(dialog, "Lưu");
        assertEquals("Đã lưu Device ID mới", toast());
        assertFalse(dialog.isShowing());
        assertEquals("/api.php?device_id=SHOP2", takeRequest().getPath());
        // The new id goes both into the preference and into device_id_backup.txt, and the next
        // fetch uses it at once.
        assertEquals("SHOP2", read(file("device_id_backup.txt")));
        assertEquals("SHOP2", activity.getSharedPreferences("gold_app_prefs", Context.MODE_PRIVATE).getString("device_id", null));
    }

    @Test
    public void deviceIdIsRestoredFromBackupFile() throws Exception {
        // The trailing newline is expected to be trimmed, and the id from the file is copied back
        // into the preferences before the first fetch.
        write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "device_id_backup.txt"), "SHOP9\n");
        server.enqueue(json(board("", 63000000, "up")));
        launch();
        assertEquals("/api.php?device_id=SHOP9", takeRequest().getPath());
        assertEquals("SHOP9", activity.getSharedPreferences("gold_app_prefs", Context.MODE_PRIVATE).getString("device_id", null));
    }
}
