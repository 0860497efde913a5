package com.ixlalor.healthcheck.flows;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComprehensiveDetectionTest {

    @Test
    public void checksEveryCategory() throws Exception {
        Activity main = TestSupport.launch();
        main.findViewById(R.id.comprehensive_detection_btn).performClick();
        AlertDialog ask = FlowsSupport.dialog();
        System.out.println("ASK " + shadowOf(ask).getTitle() + " / " + shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity check = FlowsSupport.startNext();
        FlowsSupport.startService();
        System.out.println("KEYS " + check.getIntent().getExtras().get("mark_cat_keys") + " " + check.getIntent().getIntExtra("mark_cat_flag", -1));
        for (int i = 0; i < 2000 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
            CheckFlow.runUntil(() -> true, 0);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing()) {
                System.out.println("DIALOG " + shadowOf(d).getTitle());
                d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            View skip = check.findViewById(R.id.check_cat_skip);
            if (skip != null && skip.isShown()) {
                System.out.println("SKIP " + ((TextView) check.findViewById(R.id.check_cat_title)).getText());
                skip.performClick();
                TestSupport.settle();
            }
        }
        Activity result = FlowsSupport.startNext();
        System.out.println(TestSupport.texts(result.getWindow().getDecorView()));
    }
}
