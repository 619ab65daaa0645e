/*
 * Captures the running app's package name and user-visible label from a Context at construction;
 * Gson writes the package name under the JSON key "package".
 */
package com.bratevik.libsna.alarm.model.initiators;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

public class AlarmApp {
    @SerializedName("package")
    public final String packageName;
    public final String name;

    public AlarmApp(Context context) {
        packageName = context.getPackageName();
        name = context.getApplicationInfo()
                .loadLabel(context.getPackageManager())
                .toString();
    }
}
