package com.ixlalor.healthcheck.result;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.TestSupport;
import com.ixlalor.healthcheck.checkresult.IRepairCallback;
import com.ixlalor.healthcheck.checkresult.RepairCheckResult;
import com.ixlalor.healthcheck.util.Constants;
import com.ixlalor.healthcheck.view.result.ResultActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.GregorianCalendar;

/** A finished check in the provider, and the result screen that shows it. */
final class ResultTestSupport {
    /** 5 Jan 2024 09:30:12, local time. */
    static final long CHECK_TIME = new GregorianCalendar(2024, 0, 5, 9, 30, 12).getTimeInMillis();

    /**
     * Only static helpers; never instantiated.
     */
    private ResultTestSupport() {
    }

    /** A repair that succeeds, named in the repairable row as OTARepairResult would be. */
    public static class FixingRepair extends RepairCheckResult {
        public FixingRepair(Context context) {
            super(context);
        }

        @Override
        protected void onRepair(IRepairCallback callback) {
            // Reports success, which is what lets the row be marked repaired.
            callback.onRepairCallback(RESULT_HAS_REPAIR);
        }
    }

    /**
     * Writes a finished check as CheckCategoryManager and CheckCategory write it: two normal
     * memory items, an error (speaker), a skip (multi-touch) and a repairable item (LCD colours).
     */
    static void finishedCheck(Context context) {
        // mark_cat_keys is comma separated, and its order is the order the categories show in.
        // Result types are 0 normal, 1 skipped, 2 repair and 3 error.
        int checkId = event(context, "hardware", "cat_memory,cat_speaker,cat_multi_touch,cat_lcd_rgb");
        item(context, checkId, "cat_memory", "item_memory_ram", "RAM", 0, "result_list_normal_label");
        item(context, checkId, "cat_memory", "item_memory_rom", "ROM", 0, "result_list_normal_label");
        item(context, checkId, "cat_speaker", "item_speaker", "Speaker test", 3, "result_list_error_label");
        item(context, checkId, "cat_multi_touch", "item_multi_touch", "Touch test", 1, "result_skip_label");
        item(context, checkId, "cat_lcd_rgb", "item_lcd_rgb", "Colour test", 2, "result_list_repair_label");
    }

    /**
     * Writes a finished comprehensive detection: two software categories, the two normal memory
     * items and a skipped connectivity item.
     */
    static void comprehensiveCheck(Context context) {
        // Type "all" makes this a comprehensive detection, not a hardware check.
        int checkId = event(context, "all", "cat_stability,cat_wifi,cat_memory,cat_connectivity");
        item(context, checkId, "cat_stability", "item_lag", "System lag", 0, "result_list_normal_label");
        item(context, checkId, "cat_wifi", "item_wifi_disconnect", "Wi-Fi disconnections", 0,
                "result_list_normal_label");
        item(context, checkId, "cat_memory", "item_memory_ram", "RAM", 0, "result_list_normal_label");
        item(context, checkId, "cat_memory", "item_memory_rom", "ROM", 0, "result_list_normal_label");
        item(context, checkId, "cat_connectivity", "item_wlan_switch", "Wi-Fi switch", 1,
                "result_skip_label");
    }

    private static int event(Context context, String type, String categories) {
        ContentValues event = new ContentValues();
        event.put("check_type", type);
        event.put("check_time", CHECK_TIME);
        event.put("check_total_duration", 60000L);
        event.put("check_state", 2);
        event.put("mark_cat_flag", 0);
        event.put("mark_cat_keys", categories);
        Uri uri = context.getContentResolver().insert(Constants.CHECK_EVENT_URI, event);
        // The new row's id is the second path segment of the returned URI. parseInt throws if that
        // segment is not a number.
        return Integer.parseInt(uri.getPathSegments().get(1));
    }

    private static void item(Context context, int checkId, String category, String key,
            String title, int type, String label) {
        ContentValues values = new ContentValues();
        values.put("check_id", checkId);
        values.put("item_key", key);
        values.put("item_name", title);
        values.put("category_key", category);
        values.put("item_type", 1);
        values.put("result_type", type);
        // The label is stored as a resource reference, e.g. "@string/result_skip_label".
        values.put("result_label_id", "@string/" + label);
        // Each item gets its own JSON, e.g. {"item":"item_memory_ram"}, which the saved report
        // must contain.
        values.put("result_uploaded_check_results", "{\"item\":\"" + key + "\"}");
        // Only type 2 rows get a repair. They start unrepaired and name FixingRepair so that
        // repairing succeeds.
        if (type == 2) {
            values.put("is_repaired", RepairCheckResult.RESULT_NON_REPAIR);
            values.put("result_repair_name", FixingRepair.class.getName());
        }
        context.getContentResolver().insert(Constants.CHECK_DATA_URI, values);
    }

    /** Opens the result screen as CompleteCheckActivity does when a check finishes. */
    static ActivityController<ResultActivity> openResult() {
        // setUpDevice returns the application, used here as the context.
        Intent intent = new Intent(TestSupport.setUpDevice(), ResultActivity.class)
                .putExtra("init_data_type", 1);
        ActivityController<ResultActivity> controller = Robolectric
                .buildActivity(ResultActivity.class, intent).create().start().postCreate(null).resume();
        // The load task fills the list's adapter on its own thread: the screen is laid out once
        // the task is done.
        Activity activity = controller.get();
        // The error count is empty until the load task has filled the list.
        CheckFlow.runUntil(() -> ((TextView) activity.findViewById(R.id.result_error_num))
                .getText().length() > 0, 10_000);
        return controller.visible();
    }

    /** A mail app on the phone, answering mailto. */
    static void installMailApp(Context context) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.mail";
        info.activityInfo.name = "org.example.mail.Compose";
        // Resolves only mailto sends, which is what the share path looks for.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), info);
    }

    /** Presses share, picks the country at the position in the contact dialog and sends. */
    static void share(Activity result, int countryPosition) {
        result.findViewById(R.id.share).performClick();
        TestSupport.settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(countryPosition);
        ((TextView) dialog.findViewById(R.id.et_cellphone_number)).setText("555 0199");
        TestSupport.settle();
        // The positive button sends the mail.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
    }
}
