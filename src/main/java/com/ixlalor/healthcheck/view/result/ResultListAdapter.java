/*
 * Backs the check-history ListView with an in-memory list of ResultItem rows. Each row layout is
 * wrapped in a ColorSlideView so it can be swiped open to show a delete action. The adapter tracks
 * the single row reported open and collapses it when another row opens or when the activity calls
 * slideShrink. A delete removes the row locally, passes its check id to the listener so the stored
 * data is removed, then collapses and refreshes the list. Item ids equal positions.
 */
package com.ixlalor.healthcheck.view.result;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.support.widget.ColorSlideView;
import com.ixlalor.healthcheck.util.ColorLog;

import java.util.ArrayList;

public class ResultListAdapter extends BaseAdapter {
    private final static String TAG = "ResultListAdapter";

    private Context mContext;

    private ResultListItemRemoveListener mResultListItemRemoveListener;

    /**
     * Filled from the activity's worker thread and changed on the UI thread; additions and
     * removals lock on the list itself.
     */
    private ArrayList<ResultItem> mResultItems = new ArrayList<>();

    /**
     * The row most recently reported as slid open, or null once slideShrink has cleared it.
     */
    private ColorSlideView mLastSlideViewWithStatusOn;

    interface ResultListItemRemoveListener {
        void removeItem(int checkId);
    }

    public ResultListAdapter(Context context, ResultListItemRemoveListener listener) {
        mContext = context;
        mResultListItemRemoveListener = listener;
    }

    @Override
    public int getCount() {
        if(mResultItems == null){
            return 0;
        }
        return mResultItems.size();
    }

    @Override
    public Object getItem(int position) {
        if (mResultItems != null && position >= 0 && position < mResultItems.size()) {
            return mResultItems.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The activity depends on this: it casts the clicked id back to a position to find the
        // check id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ResultItem item = (ResultItem) getItem(position);
        ColorSlideView rootSlideView = (ColorSlideView) convertView;
        // An out-of-range position gets a plain inflated row that is not wrapped in a
        // ColorSlideView.
        if (item == null) {
            ColorLog.e(TAG, "getView " + position + " item is null");
            return LayoutInflater.from(mContext).inflate(R.layout.list_item_result_list, parent, false);
        }

        ViewHolder holder;
        // A new row is inflated without attaching, wrapped in a fresh ColorSlideView that carries
        // the holder as its tag, and given its slide listener once.
        if (convertView == null) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_result_list, parent, false);

            rootSlideView = new ColorSlideView(mContext);
            rootSlideView.setContentView(view);

            holder = new ViewHolder();
            holder.mTitleView = view.findViewById(R.id.list_item_title);
            holder.mResultLabel = view.findViewById(R.id.list_item_result_label);

            rootSlideView.setTag(holder);
            setSlideView(rootSlideView);
        } else {
            // A recycled row is first restored if it was used for a delete, then any running
            // scroll is stopped and its offset reset, so a reused row does not appear swiped open.
            holder = (ViewHolder)convertView.getTag();
            if(holder.mNeedInflate){
                rootSlideView.restoreLayout();
                holder.mNeedInflate = false;
            }
            if(!rootSlideView.getScroll().isFinished()){
                rootSlideView.getScroll().forceFinished(true);
            }
            if(rootSlideView.getSlideViewScrollX() != 0){
                rootSlideView.setSlideViewScrollX(0);
            }
        }

        final ViewHolder holderRef = holder;
        // The listener is replaced on every bind, so it captures the position and item the row
        // shows now.
        rootSlideView.setOnDeleteItemClickListener(new ColorSlideView.OnDeleteItemClickListener() {
            @Override
            public void onDeleteItemClick() {
                synchronized (mResultItems) {
                    // The row is removed by index before the listener runs; for example, deleting
                    // the only row takes the size from 1 to 0, so removeItem sees 0 and shows the
                    // no-data view.
                    mResultItems.remove(position);
                }
                mResultListItemRemoveListener.removeItem(item.checkId);

                // Makes the next reuse of this view call restoreLayout.
                holderRef.mNeedInflate = true;
                slideShrink();
                notifyDataSetChanged();
            }
        });

        // The title is the formatted time and the check-type label joined by a space.
        holder.mTitleView.setText(item.checkTime + " " + item.checkType);
        setResultTextStyle(holder.mResultLabel, item.resultType);
        ColorLog.d(TAG, "slideView: " + rootSlideView);
        return rootSlideView;
    }

    public void addResultItem(int checkId, String time, int resultType, String type) {
        synchronized (mResultItems) {
            ResultItem resultItem = new ResultItem();
            resultItem.checkId = checkId;
            resultItem.checkTime = time;
            resultItem.resultType = resultType;
            resultItem.checkType = type;
            mResultItems.add(resultItem);
        }
    }

    /**
     * Neither add method notifies the list; the caller must call notifyDataSetChanged.
     */
    public void addResultItems(ArrayList<ResultItem> items) {
        synchronized (mResultItems) {
            mResultItems.addAll(items);
        }
    }

    public int getCheckId(int position) {
        if (mResultItems != null && position >= 0 && position < mResultItems.size()) {
            ResultItem item = mResultItems.get(position);
            if (item != null) {
                return item.checkId;
            }
        }
        // -1 is returned for an out-of-range position or a null item.
        return -1;
    }

    /**
     * Returns true only when a tracked row was still scrolled and got collapsed; the tracking is
     * cleared in every case.
     */
    public boolean slideShrink() {
        boolean slideShrinked = false;
        if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn.getSlideViewScrollX() != 0 ) {
            mLastSlideViewWithStatusOn.shrink();
            slideShrinked = true;
        }

        mLastSlideViewWithStatusOn = null;
        return slideShrinked;
    }

    private void setSlideView(ColorSlideView slideView) {
        // Before the slide listener is attached, the scroll offset is reset to zero.
        if (slideView.getSlideViewScrollX() != 0) {
            slideView.setSlideViewScrollX(0);
        }

        slideView.setOnSlideListener(new ColorSlideView.OnSlideListener() {
            @Override
            public void onSlide(View view, int status) {
                // Opening a different row collapses the previously tracked one, so at most one row
                // is tracked as open.
                if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
                    mLastSlideViewWithStatusOn.shrink();
                }
                // A row is tracked only when it reports SLIDE_STATUS_ON; a row reporting another
                // status stays tracked, but slideShrink checks its scroll offset before
                // collapsing.
                if (status == ColorSlideView.SLIDE_STATUS_ON) {
                    mLastSlideViewWithStatusOn = (ColorSlideView) view;
                }
            }
        });
    }

    /**
     * ERROR gets the error colour and label, REPAIR and type 4 share the repair style, and every
     * other value is shown as normal.
     */
    private void setResultTextStyle(TextView labelView, int resultType) {
        if (resultType == CheckResult.ERROR) {
            labelView.setTextColor(mContext.getResources().getColor(R.color.color_error, null));
            labelView.setText(R.string.result_list_error_label);
        } else if (resultType == CheckResult.REPAIR || resultType == 4) {
            labelView.setTextColor(mContext.getResources().getColor(R.color.color_repair, null));
            labelView.setText(R.string.result_list_repair_label);
        } else {
            labelView.setTextColor(mContext.getResources().getColor(R.color.result_label_small_text_color, null));
            labelView.setText(R.string.result_list_normal_label);
        }
    }

    /**
     * mNeedInflate is set after a delete on this row so its layout is restored when the view is
     * next reused.
     */
    static class ViewHolder {
        TextView mTitleView;
        TextView mResultLabel;
        boolean mNeedInflate = false;
    }

    /**
     * One history row: check id, formatted time, result type and localized check-type label.
     */
    static class ResultItem {
        public int checkId;
        public String checkTime;
        public int resultType;
        public String checkType;
    }
}
