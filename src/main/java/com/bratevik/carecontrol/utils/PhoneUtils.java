/*
 * Opens the phone dialer, either with a given number through ACTION_DIAL or by launching a phone
 * app chosen from the apps that handle a dial intent. getDialIntent builds the tel intent that
 * both paths use.
 */
package com.bratevik.carecontrol.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;

import com.bratevik.carecontrol.ui.fragments.ManyIntentsChooser;

import java.util.ArrayList;
import java.util.List;

public class PhoneUtils {
    /**
     * Resolves the intent first and starts it only when some activity handles it. A false result
     * means nothing was launched, and no exception is thrown.
     */
    public static boolean dialPhoneNumber(Context context, String phoneNumber) {
        Intent intent = getDialIntent(phoneNumber);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        boolean started = false;
        if (componentName != null) {
            context.startActivity(intent);
            started = true;
        }
        return started;
    }

    @NonNull
    public static Intent getDialIntent(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("tel");
        if (phoneNumber != null) {
            uriBuilder.opaquePart(phoneNumber);
        }
        intent.setData(uriBuilder.build());
        return intent;
    }
    /**
     * Builds a dial intent with no number to find apps that can dial, then starts each app's own
     * launch intent instead of the dial screen. One match starts directly, two or more are offered
     * in ManyIntentsChooser, and none does nothing.
     */
    public static void openPhoneCallApp(Context context, FragmentManager fragmentManager) {
        Intent intent = getDialIntent(null);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        ArrayList<Intent> allIntents = new ArrayList<>();
        if (resolveInfos.size() == 1) {
            ResolveInfo resolveInfo = resolveInfos.get(0);
            Intent launchIntent = packageManager.getLaunchIntentForPackage(resolveInfo.activityInfo.packageName);
            context.startActivity(launchIntent);
        } else if (resolveInfos.size() > 1) {
            for (ResolveInfo resolveInfo : resolveInfos) {
                Intent launchIntent = packageManager.getLaunchIntentForPackage(resolveInfo.activityInfo.packageName);
                allIntents.add(launchIntent);
            }
            ManyIntentsChooser.newInstance("Choose application", allIntents).show(fragmentManager, "lol");
        }
    }
}
