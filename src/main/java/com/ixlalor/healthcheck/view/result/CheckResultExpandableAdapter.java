/*
 * Feeds an expandable list of health-check results in two stacked sections. setItemData walks each
 * category's check items, sorts them by result type, tallies counts, and flattens the error and
 * repair items under title rows into mErrorAndRepairResults; the category list itself is kept for
 * the second section. Group positions below the flattened list's size map to those rows, and later
 * positions map to categories, whose children are their check items. Error and repair rows with a
 * repair label get one child showing it. A repair button on a row calls back into
 * onRepairCallback, which refreshes the list once a repair succeeds.
 */
package com.ixlalor.healthcheck.view.result;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkcategory.CheckCategory;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.checkresult.IRepairCallback;
import com.ixlalor.healthcheck.checkresult.RepairCheckResult;
import com.ixlalor.healthcheck.util.Utils;

import java.util.ArrayList;

/**
 * Until setItemData is called both backing lists are empty, so getGroupCount returns zero.
 */
class CheckResultExpandableAdapter extends BaseExpandableListAdapter implements IRepairCallback {
    private static final String TAG = "CheckResultExpandableAdapter";

    private static final long EXPAND_ANIM_DURTION = 200;
    /**
     * Position of an item within its run of error or repair items, set by initItemDataList: a run
     * of one is FULL, otherwise HEAD, then MIDDLE rows, then TAIL.
     */
    private static final int LAYOUT_TYPE_HEAD = 0;
    private static final int LAYOUT_TYPE_MIDDLE = 1;
    private static final int LAYOUT_TYPE_TAIL = 2;
    private static final int LAYOUT_TYPE_FULL = 3;
    /**
     * setItemData and obtainFromCheckItem compare these directly with CheckResult.getResultType(),
     * so they stand for the same numeric result types.
     */
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_SKIP = 1;
    private static final int TYPE_REPAIR = 2;
    private static final int TYPE_ERROR = 3;
    /**
     * Group view types returned by getGroupType; they run from 0 to 3, below LIST_TYPE_COUNT.
     */
    private static final int LIST_TYPE_ITEM = 0;
    private static final int LIST_TYPE_ALL_REPAIR_ITEM = 1;
    private static final int LIST_TYPE_GATEGORY_TITEL = 2;
    private static final int LIST_TYPE_ALL_RESULT = 3;
    private static final int LIST_TYPE_COUNT = 4;
    /**
     * Child view types: a repair label under an error or repair row, or one check item under a
     * category.
     */
    private static final int SUB_LIST_TYPE_REPAIR_LABEL = 0;
    private static final int SUB_LIST_TYPE_ITEM_RESULT = 1;
    private static final int SUB_LIST_TYPE_COUNT = 2;
    private int mExpandViewHeight;
    private int mExpandViewWidth;
    /**
     * First section: title rows and error or repair item rows, in the order setItemData adds them.
     * Its size is the boundary between the two sections in every position lookup below.
     */
    private ArrayList<ItemData> mErrorAndRepairResults = new ArrayList<>();
    /**
     * Second section, one group per category.
     */
    private ArrayList<CheckCategory> mAllCheckCateList = new ArrayList<>();
    /**
     * Per-type item counts, zero until setItemData finds items of that type.
     */
    private int mErrorCount ;
    private int mRepairCount;
    private int mNormalCount;
    private int mSkipCount;
    private Context mContext;
    /**
     * Set by onGroupExpanded and onGroupCollapsed to the group last expanded or collapsed; -1
     * before either runs.
     */
    private int mCurrentExpandPosition = -1;
    /**
     * When true, repair buttons are hidden or shown disabled, so no repair can start from the
     * list.
     */
    private boolean mIsReadable = false;

    public CheckResultExpandableAdapter(Context context, boolean readable) {
        super();
        mContext = context;
        mIsReadable = readable;
    }

    /**
     * Sorts items by result into four lists, keeping category order and item order within each. It
     * then appends an error title with its items, a repair title with its items, and an
     * all-categories title; the normal and skip lists only set counts. Example: one error and two
     * repair items give [error title, error(FULL), repair title, repair(HEAD), repair(TAIL), all
     * title].
     */
    public void setItemData(ArrayList<CheckCategory> categoryList){
        // Stored before the null check; a null list is stored as an empty one, so getGroupCount
        // counts no categories rather than throwing.
        mAllCheckCateList = categoryList != null ? categoryList : new ArrayList<CheckCategory>();
        ItemData itemData;
        CheckResult result;
        //set all check item data
        ArrayList<ItemData> errorResults = new ArrayList<>();
        ArrayList<ItemData> repairResults = new ArrayList<>();
        ArrayList<ItemData> normalResults = new ArrayList<>();
        ArrayList<ItemData> skipResults = new ArrayList<>();

        if(categoryList == null || categoryList.size() == 0){
            return;
        }

        for(CheckCategory category : categoryList){
            ArrayList<CheckItem> itemList = category.getCheckItemList();
            String catKey = category.getKey();
            // index counts each item's position in its category, including items skipped for
            // having no result, and is passed on to obtainFromCheckItem.
            int index = -1;

            if(itemList == null || itemList.size() == 0){
                continue;
            }
            for(CheckItem checkItem : itemList){
                index++;
                result = checkItem.getCheckResult();
                // Items without a result are left out of the counts and the first section, though
                // they still appear as children of their category.
                if(result == null){
                    continue;
                }
                itemData = obtainFromCheckItem(catKey,index,checkItem);
                if(itemData == null){
                    continue;
                }
                // A result type outside the four constants drops the item from all four lists and
                // all counts.
                switch(result.getResultType()){
                    case TYPE_ERROR:
                        itemData.mItemResultType = TYPE_ERROR;
                        errorResults.add(itemData);
                        break;
                    case TYPE_REPAIR:
                        // A repair result that is not a RepairCheckResult has no object to call
                        // repair on, so the row is marked TYPE_SKIP and gets no button, yet it
                        // stays in the repair list and in mRepairCount.
                        if(result instanceof RepairCheckResult){
                            itemData.mItemResultType = TYPE_REPAIR;
                            itemData.mRepairCheckResult = ((RepairCheckResult) result);
                        } else {
                            itemData.mItemResultType = TYPE_SKIP;
                        }
                        repairResults.add(itemData);
                        break;
                    case TYPE_NORMAL:
                        itemData.mItemResultType = TYPE_NORMAL;
                        normalResults.add(itemData);
                        break;
                    case TYPE_SKIP:
                        itemData.mItemResultType = TYPE_SKIP;
                        skipResults.add(itemData);
                        break;
                    default:
                        break;
                }
            }
        }

        //set error item data to all Data
        if(errorResults.size() > 0){
            mErrorCount = errorResults.size();
            initCatTitleData(mErrorAndRepairResults,obtainCatetoryTypeItem(mContext.getResources().getString(R.string.result_error)));
            initItemDataList(mErrorAndRepairResults, errorResults);
        }

        //set repaire item data to all Data
        if(repairResults.size() > 0){
            mRepairCount = repairResults.size();
            initCatTitleData(mErrorAndRepairResults,obtainCatetoryTypeItem(mContext.getResources().getString(R.string.result_repair)));
            initItemDataList(mErrorAndRepairResults, repairResults);
        }

        //set normal item count
        if(normalResults.size() > 0){
            mNormalCount = normalResults.size();
        }

        //set skip item count
        if(skipResults.size() > 0){
            mSkipCount = skipResults.size();
        }

        //set all category title
        initCatTitleData(mErrorAndRepairResults,obtainCatetoryTypeItem(mContext.getResources().getString(R.string.result_all_cat)));
    }

    public int getErrorCount(){return mErrorCount;}

    public int getRepairCount(){return  mRepairCount;}

    public int getNormalCount(){return mNormalCount;}

    public int getSkipCount(){return mSkipCount;}

    /**
     * Number of rows in the first section, titles included; group positions from this value on are
     * categories.
     */
    public int getErrorAndRepairViewsCount(){ return mErrorAndRepairResults.size();}

    @Override
    public int getGroupCount() {
        // Example: two error items and three categories give an error title, two items and the all
        // title (4 rows) plus 3 categories, so 7 groups; group 5 is category 5 - 4 = 1.
        return mErrorAndRepairResults.size() + mAllCheckCateList.size();
    }

    @Override
    public int getChildrenCount(int groupPos) {
        if(groupPos < mErrorAndRepairResults.size()){
            ItemData itemData = (ItemData) getGroup(groupPos);
            // Only error or repair rows with a non-empty repair label expand, with exactly one
            // child; title rows have no label and return 0.
            if(!TextUtils.isEmpty(itemData.mRepairLabel) && isShowExpandView(itemData.mItemResultType)){
                return 1;
            }
            return 0;
        }
        // A category group has one child per check item, including items with no result.
        CheckCategory category = mAllCheckCateList.get(groupPos - mErrorAndRepairResults.size());
        if(category == null){
            return 0;
        }
        ArrayList<CheckItem> itemList = category.getCheckItemList();
        if(itemList == null){
            return 0;
        }
        return itemList.size();
    }

    @Override
    public Object getGroup(int groupPos) {
        if(groupPos < mErrorAndRepairResults.size()){
            return mErrorAndRepairResults.get(groupPos);
        }
        return mAllCheckCateList.get(groupPos - mErrorAndRepairResults.size());
    }

    @Override
    public Object getChild(int groupPos, int childPos) {
        if(groupPos < mErrorAndRepairResults.size()){
            ItemData itemData = (ItemData) getGroup(groupPos);
            // Uses the same test as getChildrenCount, so child 0 exists exactly when a label is
            // returned here.
            if(!TextUtils.isEmpty(itemData.mRepairLabel) && isShowExpandView(itemData.mItemResultType)){
                return itemData.mRepairLabel;
            }
            return null;
        }

        CheckCategory category = mAllCheckCateList.get(groupPos - mErrorAndRepairResults.size());
        if(category == null){
            return null;
        }
        ArrayList<CheckItem> itemList = category.getCheckItemList();
        if(itemList == null){
            return null;
        }
        return itemList.get(childPos);
    }

    @Override
    public long getGroupId(int groupPos) {
        // Ids are positions, not tied to items, which hasStableIds reports by returning false.
        return groupPos;
    }

    @Override
    public long getChildId(int groupPos, int childPos) {
        return childPos;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        ItemViewHolder holder = null;
        AllRepairItemViewHolder allRepairItemViewHolder = null;
        CatViewHolder catViewHolder;
        AllResultGroupViewHolder groupViewHolder = null;
        // Every category group gets LIST_TYPE_ALL_RESULT from getGroupType, so the type check
        // below matches for all of them.
        int type = getGroupType(groupPosition);
        if(groupPosition >= mErrorAndRepairResults.size()){
            int index = groupPosition - mErrorAndRepairResults.size();
            if(type == LIST_TYPE_ALL_RESULT){
                groupViewHolder = new AllResultGroupViewHolder();
                if(view == null){
                    groupViewHolder = new AllResultGroupViewHolder();
                    view = LayoutInflater.from(mContext).inflate(R.layout.list_item_all_result_group,viewGroup,false);
                    groupViewHolder.mAllResultCatLabelView = view.findViewById(R.id.list_item_all_result_cat_title);
                    groupViewHolder.mDivider = view.findViewById(R.id.item_divider);
                    view.setTag(groupViewHolder);
                } else {
                    groupViewHolder = (AllResultGroupViewHolder) view.getTag();
                }

                view.setEnabled(false);
                CheckCategory catItem = mAllCheckCateList.get(index);
                // A recycled view has its title cleared here, so it shows no previous category's
                // title.
                if(catItem == null || TextUtils.isEmpty(catItem.getCategoryTitle())){
                    groupViewHolder.mAllResultCatLabelView.setText("");
                    return view;
                }
                groupViewHolder.mAllResultCatLabelView.setText(catItem.getCategoryTitle());

                // The first category header hides its divider and every later one shows it;
                // setting both states resets recycled views.
                if(index == 0){
                    groupViewHolder.mDivider.setVisibility(View.GONE);
                } else {
                    groupViewHolder.mDivider.setVisibility(View.VISIBLE);
                }

            }
            return view;
        }
        View dividerView = null;
        ItemData itemData = mErrorAndRepairResults.get(groupPosition);
        // Title rows inflate a preference-category layout and write into its android.R.id.title
        // view.
        if(type == LIST_TYPE_GATEGORY_TITEL){
            if(view == null){
                catViewHolder = new CatViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.color_preference_category_height_wrap_content,viewGroup,false);
                catViewHolder.mCatTitleView = view.findViewById(android.R.id.title);
                view.setTag(catViewHolder);
            } else {
                catViewHolder = (CatViewHolder) view.getTag();
            }
            catViewHolder.mCatTitleView.setVisibility(View.VISIBLE);
            catViewHolder.mCatTitleView.setText(itemData.mItemTitle);
        } else if(type == LIST_TYPE_ITEM){
            if(view == null){
                holder = new ItemViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.list_item_result,viewGroup,false);
                holder.mTitleView = view.findViewById(R.id.list_item_title);
                holder.mRepairButton = view.findViewById(R.id.list_item_result_label);
                // Applied only when the view is first inflated; a recycled view keeps the size set
                // then.
                Utils.resizeSuitableFontSize(mContext,holder.mRepairButton,4);
                holder.mDivider = view.findViewById(R.id.item_divider);
                view.setTag(holder);
            } else {
                holder = (ItemViewHolder) view.getTag();
            }

            // Divider visibility is set after the branch from mItemLayouType; title rows leave
            // dividerView null and keep their divider as laid out.
            dividerView = holder.mDivider;
            holder.mTitleView.setText(itemData.mItemTitle);
            // Only TYPE_REPAIR rows can show the button. A repaired result hides it. An unrepaired
            // one hides it in readable mode and otherwise shows an enabled button. Any other
            // repaired state shows it, disabled in readable mode. Other result types hide it,
            // which also clears a button left visible on a recycled view.
            if(itemData.mItemResultType == TYPE_REPAIR){
                if(itemData.mRepairCheckResult != null){
                    if(itemData.mRepairCheckResult.getRepairedType() == RepairCheckResult.RESULT_HAS_REPAIR){ //fixed
                        holder.mRepairButton.setVisibility(View.GONE);
                    } else if(itemData.mRepairCheckResult.getRepairedType() == RepairCheckResult.RESULT_NON_REPAIR){ //to repair
                        if(mIsReadable){
                            holder.mRepairButton.setVisibility(View.GONE);
                        } else{
                            holder.mRepairButton.setVisibility(View.VISIBLE);
                            holder.mRepairButton.setEnabled(true);
                            // Passes this adapter as the IRepairCallback, so a reported
                            // RESULT_HAS_REPAIR makes onRepairCallback redraw the list, and this
                            // row then takes the hidden-button branch. Each bind sets a new
                            // listener, replacing any a recycled view carried.
                            holder.mRepairButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if(itemData.mRepairCheckResult != null) {
                                        itemData.mRepairCheckResult.repair(CheckResultExpandableAdapter.this);
                                    }
                                }
                            });
                            // Falls back to the generic to-repair string when the result gives no
                            // label for this context.
                            String repairLable = itemData.mRepairCheckResult.getRepairLabel(mContext);
                            if(!TextUtils.isEmpty(repairLable)){
                                holder.mRepairButton.setText(repairLable);
                            } else{
                                holder.mRepairButton.setText(R.string.result_to_repair);
                            }
                        }
                    } else {
                        if(mIsReadable){
                            holder.mRepairButton.setVisibility(View.VISIBLE);
                            holder.mRepairButton.setEnabled(false);
                        } else {
                            holder.mRepairButton.setVisibility(View.VISIBLE);
                            holder.mRepairButton.setEnabled(true);
                            holder.mRepairButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if(itemData.mRepairCheckResult != null) {
                                        itemData.mRepairCheckResult.repair(CheckResultExpandableAdapter.this);
                                    }
                                }
                            });
                        }

                        String repairLable = itemData.mRepairCheckResult.getRepairLabel(mContext);
                        if(!TextUtils.isEmpty(repairLable)){
                            holder.mRepairButton.setText(repairLable);
                        } else{
                            holder.mRepairButton.setText(R.string.result_to_repair);
                        }
                    }
                }
            } else{
                holder.mRepairButton.setVisibility(View.GONE);
            }
        } else if(type == LIST_TYPE_ALL_REPAIR_ITEM){
            if(view == null){
                allRepairItemViewHolder = new AllRepairItemViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.list_item_all_repair_result,viewGroup,false);
                allRepairItemViewHolder.mAllRepairLabelView = view.findViewById(R.id.list_item_all_repair_result);
                allRepairItemViewHolder.mDivider = view.findViewById(R.id.item_divider);
                view.setTag(allRepairItemViewHolder);
            } else {
                allRepairItemViewHolder = (AllRepairItemViewHolder) view.getTag();
            }
            dividerView = allRepairItemViewHolder.mDivider;
            allRepairItemViewHolder.mAllRepairLabelView.setText(R.string.result_all_to_repaire);
        }
        // Example: three errors are marked HEAD, MIDDLE and TAIL, so the first hides its divider
        // and the other two show it; a single error is FULL and hides it.
        if(dividerView != null){
            if(itemData.mItemLayouType == LAYOUT_TYPE_FULL || itemData.mItemLayouType == LAYOUT_TYPE_HEAD)
                dividerView.setVisibility(View.GONE);
            else
                dividerView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        SubItemViewHolder holder = null;
        int type = getChildType(groupPosition,childPosition);
        // Category children: each shows one check item's title and its result label.
        if(groupPosition >= mErrorAndRepairResults.size()){
            if(type == SUB_LIST_TYPE_ITEM_RESULT){
                int index = groupPosition - mErrorAndRepairResults.size();
                CheckCategory catItem = mAllCheckCateList.get(index);
                if(catItem == null){
                    return view;
                }
                ArrayList<CheckItem> itemList = catItem.getCheckItemList();
                if(itemList == null){
                    return view;
                }
                CheckItem item = itemList.get(childPosition);
                if(item == null){
                    return view;
                }
                CheckResult checkResult = item.getCheckResult();
                AllResultChildViewHolder childViewHolder = null;
                if(view == null){
                    childViewHolder = new AllResultChildViewHolder();
                    view = LayoutInflater.from(mContext).inflate(R.layout.list_item_all_result_child,viewGroup,false);
                    childViewHolder.mAllResultItemLabelView = view.findViewById(R.id.list_item_all_result_item_title);
                    childViewHolder.mAllResultResultLabelView = view.findViewById(R.id.list_item_all_result_ret_title);
                    childViewHolder.mAllResultResultSpaceView = view.findViewById(R.id.list_item_all_result_space);
                    view.setTag(childViewHolder);
                } else {
                    childViewHolder = (AllResultChildViewHolder) view.getTag();
                }
                // Recycled views have their texts cleared when the title is empty, so no old text
                // remains.
                if(TextUtils.isEmpty(item.getTitle())){
                    childViewHolder.mAllResultItemLabelView.setText("");
                    childViewHolder.mAllResultResultLabelView.setText("");
                    return view;
                }
                childViewHolder.mAllResultItemLabelView.setText(item.getTitle());

                // A missing result or an empty result label leaves the result text empty;
                // otherwise the label is colored by its result type.
                if(checkResult == null || TextUtils.isEmpty(checkResult.getResultLabel())){
                    childViewHolder.mAllResultResultLabelView.setText("");
                } else{
                    childViewHolder.mAllResultResultLabelView.setText(checkResult.getResultLabel());
                    setResultTextStyle(childViewHolder.mAllResultResultLabelView,checkResult.getResultType());
                }
                // The spacer view shows only under a category's last child.
                if(childPosition == itemList.size() - 1){
                    childViewHolder.mAllResultResultSpaceView.setVisibility(View.VISIBLE);
                } else{
                    childViewHolder.mAllResultResultSpaceView.setVisibility(View.GONE);
                }
            }
            return view;
        }

        // In the first section only a row that passed the getChildrenCount test has a child, so
        // itemData.mRepairLabel is non-empty here.
        if(type == SUB_LIST_TYPE_REPAIR_LABEL){
            ItemData itemData = mErrorAndRepairResults.get(groupPosition);
            if(view == null){
                holder = new SubItemViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.list_item_sub_result,viewGroup,false);
                holder.mRepairLabelView = view.findViewById(R.id.list_item_sub_result);
                view.setTag(holder);
            } else {
                holder = (SubItemViewHolder) view.getTag();
            }
            if(holder != null){
                holder.mRepairLabelView.setText(itemData.mRepairLabel);
            }
        }
        return view;
    }

    @Override
    public int getGroupType(int groupPosition) {
        if(groupPosition < mErrorAndRepairResults.size()){
            ItemData itemData = mErrorAndRepairResults.get(groupPosition);
            return itemData.mItemType;
        }
        return LIST_TYPE_ALL_RESULT;
    }

    @Override
    public int getGroupTypeCount() {
        // Must exceed every value getGroupType returns (0 to 3), as the expandable list keeps
        // recycled views per type.
        return LIST_TYPE_COUNT;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        if(groupPosition < mErrorAndRepairResults.size()){
            return SUB_LIST_TYPE_REPAIR_LABEL;
        }
        return SUB_LIST_TYPE_ITEM_RESULT;
    }

    @Override
    public int getChildTypeCount() {
        return SUB_LIST_TYPE_COUNT;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children never take selection; the repair label and per-item results are display only.
        return false;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        // Records the position; onGroupCollapsed stores the collapsed position the same way.
        mCurrentExpandPosition = groupPosition;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        mCurrentExpandPosition = groupPosition;
    }

    @Override
    public void onRepairCallback(int repairType) {
        // refresh only when the repair reports success
        if(repairType == RepairCheckResult.RESULT_HAS_REPAIR){
            // Redraws every visible row, so the repaired item's button is hidden by getGroupView.
            notifyDataSetChanged();
        }
    }

    /**
     * Sets mItemResultType from the result, but setItemData overwrites it afterwards.
     */
    private ItemData obtainFromCheckItem(String catKey, int index, CheckItem checkItem) {
        if(checkItem == null){
            return null;
        }
        ItemData itemData = new ItemData();
        CheckResult result = checkItem.getCheckResult();
        if(result != null){
            if(result.getResultType() == TYPE_REPAIR){
                itemData.mItemResultType = TYPE_REPAIR;
            } else if(result.getResultType() == TYPE_ERROR){
                itemData.mItemResultType = TYPE_ERROR;
            } else if(result.getResultType() == TYPE_NORMAL){
                itemData.mItemResultType = TYPE_NORMAL;
            } else{
                itemData.mItemResultType = TYPE_SKIP;
            }

            // The labels are copied only when a result exists; without one they stay null, and a
            // null mRepairLabel means the row never expands.
            itemData.mResultLabel = result.getResultLabel();
            itemData.mRepairLabel = result.getRepairLabel();
            itemData.mUploadedCheckResults = result.getUploadedCheckResults();

        }

        // Every item built here is a LIST_TYPE_ITEM row; title rows come from
        // obtainCatetoryTypeItem.
        itemData.mItemType = LIST_TYPE_ITEM;
        itemData.mItemTitle = checkItem.getTitle();
        return itemData;
    }

    /**
     * Title rows carry only a type and text; their mRepairLabel stays null, so they never expand.
     */
    private ItemData obtainCatetoryTypeItem(String title){
        ItemData itemData = new ItemData();
        itemData.mItemType = LIST_TYPE_GATEGORY_TITEL;
        itemData.mItemTitle = title;
        return itemData;
    }

    private ItemData obtainAllRepairItem(){
        ItemData itemData = new ItemData();
        itemData.mItemType = LIST_TYPE_ALL_REPAIR_ITEM;
        return itemData;
    }

    private void initCatTitleData(ArrayList<ItemData> list,ItemData titleItem){
        list.add(titleItem);
    }

    /**
     * Appends items in order and marks their run position. Example: four items give HEAD, MIDDLE,
     * MIDDLE, TAIL, and one item alone gives FULL.
     */
    private void initItemDataList(ArrayList<ItemData> list,ArrayList<ItemData> items){
        if(items.size() == 1){
            ItemData itemData = items.get(0);
            itemData.mItemLayouType = LAYOUT_TYPE_FULL;
            list.add(itemData);
        } else {
            int i = 0;
            for(ItemData itemData : items){
                if(i == 0){
                    itemData.mItemLayouType = LAYOUT_TYPE_HEAD;
                } else if(i == items.size() - 1){
                    itemData.mItemLayouType = LAYOUT_TYPE_TAIL;
                } else{
                    itemData.mItemLayouType = LAYOUT_TYPE_MIDDLE;
                }
                i ++;
                list.add(itemData);
            }
        }
    }

    private void setResultTextStyle(TextView textView,int type){
        // Error and repair types get their own colors, and every other type gets the secondary
        // text color; getColor is passed a null theme.
        if(type == TYPE_ERROR){
            textView.setTextColor(mContext.getResources().getColor(R.color.color_error,null));
        } else if(type == TYPE_REPAIR){
            textView.setTextColor(mContext.getResources().getColor(R.color.color_repair,null));
        } else{
            textView.setTextColor(mContext.getResources().getColor(R.color.oneplus_contorl_text_color_secondary_light,null));
        }
    }

    private void setExpandView(final ImageView imageView, boolean isExpanded){
    }

    /**
     * Error and repair rows are the only ones that may expand to show a repair label.
     */
    private boolean isShowExpandView(int type){
        return (type == TYPE_ERROR || type == TYPE_REPAIR);
    }

    /**
     * One row of the first section: either a title, with only mItemType and mItemTitle set, or a
     * check item whose result fields are copied from its CheckResult.
     */
    private static class ItemData {
        public int mItemResultType;
        public String mItemTitle;
        public String mResultLabel;
        public String mRepairLabel;
        public RepairCheckResult mRepairCheckResult;
        public String mUploadedCheckResults;
        /**
         * One of the LAYOUT_TYPE_* values, set only for item rows by initItemDataList.
         */
        public int mItemLayouType;
        /**
         * One of the LIST_TYPE_* values, returned by getGroupType as the view type.
         */
        public int mItemType;
    }

    /**
     * Each holder is stored as its inflated view's tag and read back when the list recycles that
     * view, which the per-type view counts keep to the same layout.
     */
    private static class ItemViewHolder{
        TextView mTitleView;
        TextView mResultLabelView;
        TextView mRepairButton;
        ImageView mExpandView;
        View mDivider;
    }

    private static class AllRepairItemViewHolder{
        TextView mAllRepairLabelView;
        View mDivider;
    }

    private static class CatViewHolder {
        TextView mCatTitleView;
    }

    private static class SubItemViewHolder {
        TextView mRepairLabelView;
    }

    private static class AllResultChildViewHolder {
        TextView mAllResultItemLabelView;
        TextView mAllResultResultLabelView;
        View mAllResultResultSpaceView;
    }

    private static class AllResultGroupViewHolder {
        TextView mAllResultCatLabelView;
        View mDivider;
    }
}
