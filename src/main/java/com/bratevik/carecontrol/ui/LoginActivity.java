package com.bratevik.carecontrol.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bratevik.carecontrol.utils.CcPrefUtil;

/**
 * The care app's login screen. The default-user button is offered once a default user is set in
 * the settings.
 */
public class LoginActivity extends LoginActivityBase {

    public static void startMe(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected boolean isDefaultUserEnabled() {
        return !TextUtils.isEmpty(CcPrefUtil.getDefaultUsername(this));
    }
}
