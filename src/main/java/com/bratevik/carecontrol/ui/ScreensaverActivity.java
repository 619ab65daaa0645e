package com.bratevik.carecontrol.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.bratevik.carecontrol.utils.CcPrefUtil;

/**
 * The lock screen: a dark screen until the user touches it or presses back. Coming back counts as
 * activity, so the caller's timeouts start again from now.
 */
public class ScreensaverActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = new View(this);
        view.setBackgroundColor(Color.BLACK);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlock();
            }
        });
        setContentView(view);
    }

    @Override
    public void onBackPressed() {
        unlock();
    }

    private void unlock() {
        CcPrefUtil.setLastActiveTime(System.currentTimeMillis());
        finish();
    }
}
