/*
 * Lists completed health checks, meaning check events with check_state=2, newest first, and lets
 * the user open or delete them. onCreate hides both the list and the no-data panel, then a
 * background task reads the event and result tables, fills the adapter, and on the main thread
 * shows either the list or the no-data panel. Tapping a row opens ResultActivity for that check.
 * Swiping a row to delete goes through the adapter, which calls back removeItem to delete the
 * check's rows from both tables through an AsyncQueryHandler. Back, touch, menu and resume each
 * collapse an open swiped row first. The empty-state button loads all check categories and starts
 * a full check.
 */
package com.ixlalor.healthcheck.view.result;

import android.annotation.SuppressLint;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkcategory.CheckCategoryFactory;
import com.ixlalor.healthcheck.checkcategory.SimpleCheckCategory;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.util.ColorLog;
import com.ixlalor.healthcheck.util.Constants;
import com.ixlalor.healthcheck.util.DCSUtils;
import com.ixlalor.healthcheck.util.FillHardwareCheckResultUtils;
import com.ixlalor.healthcheck.util.Utils;
import com.ixlalor.healthcheck.view.BaseActivity;
import com.ixlalor.healthcheck.view.check.CompleteCheckActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * Implements the adapter's remove listener so a swipe-delete in a row reaches removeItem here.
 */
public class ResultListActivity extends BaseActivity implements View.OnClickListener,
        ResultListAdapter.ResultListItemRemoveListener {

    private final static String TAG = "ResultListActivity";

    private Context mContext;

    private ListView mListView;
    private View mEmptyView;
    private ResultListAdapter mResultListAdapter;
    private ResultListQueryHandler mResultListQueryHandler;

    private View mNoDataView;
    private TextView mNoDataToStartCheckView;

    /**
     * Written by LoadSimpleCheckCategoriesTask on a worker thread and read in that task's
     * onPostExecute.
     */
    private ArrayList<SimpleCheckCategory> mAllCategories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_list_layout);

        mContext = this;
        // requireNonNull throws NullPointerException if the activity has no action bar.
        Objects.requireNonNull(getActionBar()).setDisplayHomeAsUpEnabled(true);
        initViews();
        // Both panels stay hidden until the query finishes, so neither the list nor the no-data
        // message shows too early.
        showEmptyView();

        new ResultListQueryTask().execute();
        // The handler is created after the task starts; deletes come only from rows, which appear
        // after onPostExecute runs on the main thread, later than onCreate.
        mResultListQueryHandler = new ResultListQueryHandler(getContentResolver());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mResultListAdapter != null) {
            // Collapses any row that was left swiped open when the user left the screen.
            mResultListAdapter.slideShrink();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.no_data_to_start_check:
                LoadSimpleCheckCategoriesTask loadCheckCategoriesTask = new LoadSimpleCheckCategoriesTask();
                loadCheckCategoriesTask.execute();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (mResultListAdapter != null) {
            // The first back press only closes an open row; the activity finishes only when
            // slideShrink reports that nothing was open.
            if (mResultListAdapter.slideShrink()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mResultListAdapter != null) {
            mResultListAdapter.slideShrink();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (mResultListAdapter != null) {
            mResultListAdapter.slideShrink();
        }
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public void removeItem(int checkId){
        // The adapter removes the item before calling here, so a count of zero means the last row
        // was just deleted.
        if(mResultListAdapter.getCount() == 0){
            showNoDataView();
        }
        // Token 0 and a null cookie are used, and the handler overrides no completion callback, so
        // the delete results are ignored; both tables are keyed by check_id.
        mResultListQueryHandler.startDelete(0, null, Constants.CHECK_EVENT_URI,
                "check_id = ?", new String[]{Integer.toString(checkId)});
        mResultListQueryHandler.startDelete(0, null, Constants.CHECK_DATA_URI,
                "check_id = ?", new String[]{Integer.toString(checkId)});
    }

    private void initViews() {
        mListView = findViewById(R.id.result_list);
        mResultListAdapter = new ResultListAdapter(mContext, this);
        mListView.setAdapter(mResultListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Negative ids are ignored; valid ids are adapter positions, because getItemId
                // returns the position.
                if(id < 0){
                    return;
                }
                DCSUtils.nearmeStaticOnCommonHistoryItem(mContext, id);
                // Since id equals position, casting it back to int gives the index used to look up
                // the stored check id.
                int checkId = mResultListAdapter.getCheckId((int) id);
                mResultListAdapter.slideShrink();
                startResultActivity(checkId);
            }
        });

        mListView.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger-up or cancel any open row is collapsed; returning false leaves the
                // event to the ListView, so scrolling and item clicks still work.
                int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (mResultListAdapter != null) {
                            mResultListAdapter.slideShrink();
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        mNoDataView = findViewById(R.id.no_data_view);
        mNoDataToStartCheckView = findViewById(R.id.no_data_to_start_check);
        mNoDataToStartCheckView.setOnClickListener(this);
        Utils.resizeSuitableFontSize(this, mNoDataToStartCheckView, 4);
    }

    /**
     * Used while the first query runs: it hides both the list and the no-data panel.
     */
    private void showEmptyView() {
        if (mListView != null) {
            mListView.setVisibility(View.GONE);
        }
        if (mNoDataView != null) {
            mNoDataView.setVisibility(View.GONE);
        }

    }

    private void showNoDataView() {
        if (mListView != null) {
            mListView.setVisibility(View.GONE);
        }
        if (mNoDataView != null) {
            mNoDataView.setVisibility(View.VISIBLE);
        }

    }

    private void showListView() {
        if (mListView != null) {
            mListView.setVisibility(View.VISIBLE);
        }
        if (mNoDataView != null) {
            mNoDataView.setVisibility(View.GONE);
        }
    }

    /**
     * Extras pass the history title, the database data source and the selected check id to
     * ResultActivity.
     */
    private void startResultActivity(int checkId) {
        Intent resultIntent = new Intent();
        resultIntent.setClass(this, ResultActivity.class);
        resultIntent.putExtra("navigate_title_id", R.string.check_history);
        resultIntent.putExtra("init_data_type", ResultFragment.INTT_FORM_DATABASE);
        resultIntent.putExtra("check_id", checkId);
        startActivity(resultIntent);
    }

    /**
     * Start CompleteCheckActivity
     */
    private void startCheckActivity(int markFlag, ArrayList<String> markKeys) {
        // finish() afterwards removes this history screen from the back stack, so back from the
        // check does not return here.
        Intent checkIntent = new Intent();
        checkIntent.setClass(mContext, CompleteCheckActivity.class);
        checkIntent.putExtra("navigate_title_id", R.string.op_app_name);
        checkIntent.putExtra("mark_cat_flag", markFlag);
        checkIntent.putExtra("mark_cat_keys", markKeys);
        mContext.startActivity(checkIntent);
        finish();
    }

    // AsyncQueryHandler-------------
    static class ResultListQueryHandler extends AsyncQueryHandler {

        /**
         * No callbacks are overridden, so the handler only moves the deletes off the main thread.
         */
        public ResultListQueryHandler(ContentResolver cr) {
            super(cr);
        }
    }

    // AsyncTask---------------------
    private class ResultListQueryTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Items are added to the adapter from this worker thread; the adapter synchronizes
            // these writes, and the refresh waits for onPostExecute.
            final ResultListAdapter adapter = mResultListAdapter;

            // Each list holds ids of completed checks that have at least one result row of the
            // given type whose item key is a known issue; the third list uses result type 4.
            ArrayList<Integer> errIds = getIdsInResultType(CheckResult.ERROR);//get errors' check id.
            ArrayList<Integer> repairIds = getIdsInResultType(CheckResult.REPAIR);//get repairs' check id.
            ArrayList<Integer> repairedIds = getIdsInResultType(4);

            // Loads the completed check events, ordered by check_id descending, so rows are added
            // newest first.
            Cursor cursor = mContext.getContentResolver().query(Constants.CHECK_EVENT_URI,
                    new String[] {
                            "check_id",
                            "check_time",
                            "check_type",
                    },
                    "check_state=2"
                    , null, "check_id desc");

            // A null or empty cursor returns false, which leads onPostExecute to show the no-data
            // view.
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    Utils.closeCursorSafely(cursor);
                }
                return false;
            }

            try {
                cursor.moveToFirst();
                do {
                    int checkId = cursor.getInt(cursor.getColumnIndex("check_id"));
                    long checkTime = cursor.getLong(cursor.getColumnIndex("check_time"));
                    String checkType = cursor.getString(cursor.getColumnIndex("check_type"));
                    // "all" and "software" map to their own labels; any other value, including
                    // null, gets the hardware label.
                    if ("all".equals(checkType)) {
                        checkType = mContext.getString(R.string.comprehensive_detection);
                    } else if ("software".equals(checkType)) {
                        checkType = mContext.getString(R.string.software_scan_title);
                    } else {
                        checkType = mContext.getString(R.string.hardware_scan_title);
                    }
                    // The first match wins: a check in both errIds and repairIds shows ERROR, and
                    // one found only in the type-4 list shows REPAIR.
                    int resultType = CheckResult.NORMAL;
                    if(errIds.contains(checkId)){
                        resultType = CheckResult.ERROR;
                    } else if(repairIds.contains(checkId)){
                        resultType = CheckResult.REPAIR;
                    } else if(repairedIds.contains(checkId)){
                        resultType = CheckResult.REPAIR;
                    }
                    adapter.addResultItem(checkId, Utils.getDateTimeByMillis(mContext, checkTime), resultType, checkType);
                } while (cursor.moveToNext());
                return true;
            } catch (Exception e) {
                ColorLog.e(TAG, "show result list failed e=" + e.toString());
            } finally {
                Utils.closeCursorSafely(cursor);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean hasResults) {
            super.onPostExecute(hasResults);
            final ResultListAdapter adapter = mResultListAdapter;
            // hasResults is unboxed here; doInBackground returns only true or false, never null.
            if (hasResults) {
                showListView();
                adapter.notifyDataSetChanged();
            } else {
                showNoDataView();
            }
        }

        /**
         * Queries result rows of one type for completed checks. The subquery names
         * check_event_table directly. A check id can appear more than once when several matching
         * item keys exist, which is harmless because callers only use contains().
         */
        private ArrayList<Integer> getIdsInResultType(int resultType) {
            ArrayList<Integer> ids = new ArrayList<>();

            Cursor cursor = mContext.getContentResolver().query(Constants.CHECK_DATA_URI,
                    new String[] {
                            "distinct check_id",
                            "item_key",
                    },
                    "check_id in (select check_id from check_event_table where check_state=2) and result_type=?"
                    , new String[]{String.valueOf(resultType)}, "check_id desc");

            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    Utils.closeCursorSafely(cursor);
                }
                return ids;
            }

            try {
                FillHardwareCheckResultUtils fillHardwareCheckResultUtils = new FillHardwareCheckResultUtils();
                // Only rows whose item_key is a key in this issue map add their check id to the
                // list.
                HashMap<String, FillHardwareCheckResultUtils.Issue> issues = fillHardwareCheckResultUtils.getIssues();
                cursor.moveToFirst();
                do {
                    int checkId = cursor.getInt(cursor.getColumnIndex("check_id"));
                    String key = cursor.getString(cursor.getColumnIndex("item_key"));
                    if (issues.containsKey(key)) {
                        ids.add(checkId);
                    }
                } while (cursor.moveToNext());
            } catch (Exception e) {
                ColorLog.e(TAG, "show result list failed e=" + e.toString());
            } finally {
                Utils.closeCursorSafely(cursor);
            }
            return ids;
        }
    }

    private class LoadSimpleCheckCategoriesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Gets the shared factory for the "all" check type and stores its simple categories
            // for onPostExecute.
            CheckCategoryFactory factory = CheckCategoryFactory
                    .getSingelInstance(mContext.getApplicationContext(), "all");
            mAllCategories = factory.getSimpleCheckCategories();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            ArrayList<String> markKeys = new ArrayList<>();
            int markFlag = 3;

            // Collects every category's key, then starts a full check with them and closes this
            // screen.
            for (SimpleCheckCategory category : mAllCategories) {
                markKeys.add(category.getKey());
            }
            if (markKeys != null) {
                startCheckActivity(markFlag, markKeys);
            }
            super.onPostExecute(v);
        }
    }
}
