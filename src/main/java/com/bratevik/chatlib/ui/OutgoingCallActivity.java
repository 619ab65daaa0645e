package com.bratevik.chatlib.ui;

import android.os.Bundle;
import android.view.View;

/**
 * Shows three accept buttons for call types 4, 2 and 1 and hides reject. Choosing one opens the
 * chat of that type for the URL the screen was started with (EXTRA_URL).
 */
public class OutgoingCallActivity extends AbsCallActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUrl = getIntent().getStringExtra("com.bratevik.chatlib.ui.IncomingCallActivity.EXTRA_URL");
        initViews();
    }

    private void initViews() {
        mButtonAcceptOne.setVisibility(View.VISIBLE);
        mButtonAcceptTwo.setVisibility(View.VISIBLE);
        mButtonAcceptThree.setVisibility(View.VISIBLE);
        mButtonAcceptOne.setOnClickListener(new OnCallListener(4));
        mButtonAcceptTwo.setOnClickListener(new OnCallListener(2));
        mButtonAcceptThree.setOnClickListener(new OnCallListener(1));
        mButtonReject.setVisibility(View.GONE);
    }
}
