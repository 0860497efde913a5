/*
 * A tile view that inflates its own layout into itself and hands its icon, title and status views
 * to callers to fill. Apart from that, the class only sets whether the divider is shown.
 */
package com.ixlalor.healthcheck.view.result;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.healthcheck.R;

/**
 * One dashboard tile: an icon, a title, a status text below it and a divider under the tile.
 */
public class DashboardTileView extends FrameLayout {

    private final ImageView mImageView;
    private final TextView mTitleTextView;
    private final TextView mStatusTextView;
    private final View mDivider;

    public DashboardTileView(Context context) {
        super(context);
        // Attaching to this FrameLayout must happen before the lookups below, which search its
        // inflated children; each of the four ids must be in the layout or its field is null.
        LayoutInflater.from(context).inflate(R.layout.dashboard_tile_view, this, true);
        mImageView = findViewById(R.id.dashboard_tile_icon);
        mTitleTextView = findViewById(R.id.dashboard_tile_title);
        mStatusTextView = findViewById(R.id.dashboard_tile_status);
        mDivider = findViewById(R.id.dashboard_tile_divider);
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    public TextView getStatusTextView() {
        return mStatusTextView;
    }

    public void setDividerVisibility(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden divider also takes up no space.
        mDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
