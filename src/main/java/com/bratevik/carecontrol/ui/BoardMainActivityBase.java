/*
 * Main activity base that forwards activity results into nested fragments and toggles between an
 * empty-state message and the data layout. It forces a fresh login when the server host or default
 * credentials change. While resumed it listens on LocalBroadcastManager for the two change
 * actions. onResume also checks preference flags, so a change made while paused is still caught.
 * On a change the activity closes, stored credentials are cleared and the login screen opens.
 */
package com.bratevik.carecontrol.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.utils.CcPrefUtil;

import java.util.List;

public class BoardMainActivityBase extends MainActivityBase {
    private BroadcastReceiver mOnConfigChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onConfigChanged();
        }
    };

    /**
     * Launches MainActivity rather than this base class.
     */
    public static void startMe(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The top-level fragments gathered here are not called by this code; the recursion below
        // delivers the result only to their child fragments, at every depth.
        FragmentManager childFragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = childFragmentManager.getFragments();
        activityResultForNestedFragments(requestCode, resultCode, data, fragments);
    }

    /**
     * Depth-first walk: for each fragment, every non-null child gets onActivityResult, then the
     * walk descends into those children. A fragment nested three levels deep therefore receives
     * the result once. Null lists and null entries are skipped.
     */
    private void activityResultForNestedFragments(int requestCode, int resultCode,
                                                  Intent data, List<Fragment> fragments) {
        if(fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    FragmentManager fm = fragment.getChildFragmentManager();
                    List<Fragment> frags = fm.getFragments();
                    if (frags != null) {
                        for (Fragment frag : frags) {
                            if (frag != null) {
                                frag.onActivityResult(requestCode, resultCode, data);
                            }
                        }
                        activityResultForNestedFragments(requestCode, resultCode, data, frags);
                    }
                }
            }
        }
    }

    @Override
    public void prepareLayout(boolean isEmptyList) {
        View emptyLayout = findViewById(R.id.empty);
        View dataLayout = findViewById(R.id.data_layout);
        // The empty view is cast to TextView to show the no-patients message. Both views are
        // null-checked, so a layout missing either one does not fail.
        if (isEmptyList) {
            if (emptyLayout != null) {
                emptyLayout.setVisibility(View.VISIBLE);
                ((TextView) emptyLayout).setText(R.string.err_overview_no_patients);
            }

            if (dataLayout != null) {
                dataLayout.setVisibility(View.GONE);
            }
        } else {
            if (emptyLayout != null) {
                emptyLayout.setVisibility(View.GONE);
            }
            if (dataLayout != null) {
                dataLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Catches changes made while the receiver was unregistered, between the last onPause and
        // this resume.
        if(CcPrefUtil.isDefaultCredentialsChanged() || CcPrefUtil.isServerHostChanged()) {
            onConfigChanged();
        }
        IntentFilter configFilter = new IntentFilter();
        configFilter.addAction("action_server_host_changed");
        configFilter.addAction("action_default_credentials_changed");
        // Registered here and unregistered in onPause, so each resume is paired with exactly one
        // removal.
        LocalBroadcastManager.getInstance(this).registerReceiver(mOnConfigChanged, configFilter);
    }

    private void onConfigChanged() {
        Toast.makeText(this, "Configuration is changed. Please, login again", Toast.LENGTH_LONG).show();
        // finish only schedules the close, so the lines after it still run. Credentials are
        // cleared before LoginActivity starts, so the new login begins without a saved token.
        finish();
        CcPrefUtil.saveCredentials(null);
        LoginActivity.startMe(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOnConfigChanged);
    }
}
