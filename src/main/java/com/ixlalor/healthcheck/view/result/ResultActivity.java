/*
 * Shows check results by hosting a ResultFragment in the activity's content area. initFragment
 * copies the init_data_type and check_id extras from the launching intent into the fragment's
 * arguments, defaulting them to 0 and -1, then commits it.
 */
package com.ixlalor.healthcheck.view.result;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.view.BaseActivity;

import java.util.Objects;

public class ResultActivity extends BaseActivity {

    private static final String TAG = "ResultActivity";

    private ResultFragment mResultFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_layout);
        // Objects.requireNonNull throws NullPointerException if the activity has no action bar.
        Objects.requireNonNull(getActionBar()).setDisplayHomeAsUpEnabled(true);
        initFragment();
    }

    private void initFragment() {
        if (mResultFragment == null) {
            mResultFragment = new ResultFragment();
        }

        Intent intent = getIntent();
        int initDataType = intent.getIntExtra("init_data_type",0);
        int checkId = intent.getIntExtra("check_id",-1);
        Bundle data = new Bundle();
        data.putInt("init_data_type",initDataType);
        data.putInt("check_id",checkId);
        mResultFragment.setArguments(data);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The arguments are set before this transaction; replace puts the fragment into
        // android.R.id.content in place of any fragment already there.
        fragmentTransaction.replace(android.R.id.content,mResultFragment);
        fragmentTransaction.commit();
    }

}
