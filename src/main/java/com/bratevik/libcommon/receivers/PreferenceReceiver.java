/*
 * Answers two preference broadcasts. On a request, the current preferences are formatted as JSON
 * and sent back through SnaPreferenceBroadcaster. On an apply, the JSON in the DATA extra is
 * parsed into a map and executed against the "preferences_name" store. An applied or not-applied
 * broadcast then reports the outcome, carrying any error text. Errors from the reply broadcasts
 * are logged and not rethrown, so onReceive returns normally.
 */
package com.bratevik.libcommon.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratevik.libcommon.utils.SnaAppManager;
import com.bratevik.libcommon.utils.preferences.SnaPreferenceBroadcaster;
import com.bratevik.libcommon.utils.preferences.SnaPreferenceExecutor;
import com.bratevik.libcommon.utils.preferences.SnaPreferenceJsonParser;
import com.bratevik.libcommon.utils.preferences.SnaPreferenceManager;

import java.util.Map;

import timber.log.Timber;

public class PreferenceReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Timber.i("Received " + "preferences broadcast in " + context.getPackageName());

    String broadcastAction = intent.getAction();
    // Any other action matches no case and is ignored.
    switch (broadcastAction) {
      case "com.bratevik.action.REQUEST_PREFERENCES": {
        processPreferencesRequest(context);
        break;
      }
      case "com.bratevik.action.APPLY_PREFERENCES": {
        processReceivedJsonPreferences(context, intent);
        break;
      }
    }
  }

  private void processReceivedJsonPreferences(Context context, Intent intent) {
    String preferencesJson =
        intent.getStringExtra("com.bratevik.extra.DATA");
    Map<String, String> preferences =
        SnaPreferenceJsonParser.parse(preferencesJson);
    String execErrors = SnaPreferenceExecutor.execute(context,
        "preferences_name", preferences);
    // Null from execute means every preference was applied; a non-null string is the error text,
    // which is forwarded in the not-applied reply.
    if (execErrors == null) {
      try {
        // getFullProjectName identifies this app to the receiver of the reply.
        SnaPreferenceBroadcaster.sendPreferencesAppliedBroadcast(
            context, SnaAppManager.getFullProjectName(context));
      } catch (Exception e) {
        Timber.e("#processReceivedJsonPreferences: " + e.getMessage());
      }
    } else {
      try {
        SnaPreferenceBroadcaster.sendPreferencesNotAppliedBroadcast(
            context, SnaAppManager.getFullProjectName(context), execErrors);
      } catch (Exception e) {
        Timber.e("#processReceivedJsonPreferences: " + e.getMessage());
      }
    }
  }

  private void processPreferencesRequest(Context context) {
    String preferencesJson =
        SnaPreferenceJsonParser.format(
            SnaPreferenceManager.getCurrentPreferences(context));
    try {
      SnaPreferenceBroadcaster.sendPreferencesToBaseRmsBroadcast(
          context, SnaAppManager.getFullProjectName(context),
          preferencesJson);
    } catch (Exception e) {
      Timber.e("#processPreferencesRequest: " + e.getMessage());
    }
  }
}
