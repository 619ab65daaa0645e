package com.bratevik.cpm.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Provides method for sending measurements to the CPM data catcher service.
 */
public class MeasurementsSender {

    /**
     * Sends measurements.
     *
     * @param context for work with {@link android.app.Service}
     * @param bundleHelper which contains measurements to send
     */
    public static void sendMeasurements(Context context,
                                        MeasurementsDataHelper bundleHelper) {
        //Adds measurement provider pkg name to the bundle
        bundleHelper.putMeasurementsProviderPackage(context.getPackageName());

        //Constructs intent for runs Service
        final Intent intent = new Intent();
        // The explicit component delivers the intent only to SensorsDataCatcherService in the
        // com.bratevik.cpm package. The whole helper bundle becomes the extras, so the provider
        // package set above replaces any value the caller stored.
        intent.setComponent(new ComponentName("com.bratevik.cpm",
                "com.bratevik.cpm.services.SensorsDataCatcherService"));

        final String error = bundleHelper.getError();
        if (!TextUtils.isEmpty(error)) {
            bundleHelper.putError(error);
        }

        //Adds bundle to provide measurement data information.
        intent.putExtras(bundleHelper.getBundle());

        //Run Service in background.
        context.startService(intent);
    }
}
