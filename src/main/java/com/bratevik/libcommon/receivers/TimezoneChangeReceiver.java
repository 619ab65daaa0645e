/*
 * On each broadcast it receives, it sets Joda-Time's default zone to the JVM's current default
 * TimeZone and logs the old and new zones.
 */
package com.bratevik.libcommon.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.TimeZone;

import org.joda.time.DateTimeZone;

import timber.log.Timber;

public class TimezoneChangeReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // Read before the update so the log can show the zone being replaced.
    final DateTimeZone oldZone = DateTimeZone.getDefault();
    // Joda-Time keeps its own default zone, which does not follow a system change unless it is set
    // again here.
    DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()));

    Timber.d("Timezone changed current " + oldZone +
        ", new " + DateTimeZone.getDefault());
  }
}
