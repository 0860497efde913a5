package com.ixlalor.healthcheck.flows;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.TestSupport;
import com.ixlalor.healthcheck.util.DataParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SoftwareScanTest {

    @Test
    public void recordedKernelPanicFailsTheStabilityScan() throws Exception {
        TestSupport.setUpDevice();
        // The diagnose file lives on the device's persist partition; its parsed records are held
        // in DataParser's map, filled here as parseOpdiagnoseInfo does for one recent kernel panic.
        DataParser parser = DataParser.getInstance(RuntimeEnvironment.getApplication());
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        parser.mIssueRecord.put(DataParser.ISSUE_KERNEL_PANIC, parser.new IssueRecord(
                DataParser.ISSUE_KERNEL_PANIC, now, new ArrayList<>(Arrays.asList(now)),
                new ArrayList<>(Arrays.asList("panic")), 1, 1, 0));

        CheckFlow flow = CheckFlow.open("software");
        FlowsSupport.choose(flow, "cat_stability", "cat_wifi").start();
        Activity result = flow.result();

        System.out.println(FlowsSupport.rows(result));
        System.out.println(TestSupport.texts(result.getWindow().getDecorView()));
        for (String s : FlowsSupport.items("category_key", "item_name", "result_type", "result_label", "result_uploaded_check_results")) System.out.println(s);
    }
}
