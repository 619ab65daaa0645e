/*
 * Seeds preferences from the bundled config.json asset on first start and gives access to the
 * server and repository hosts. init parses the asset into FCBConfig. Only when this is the first
 * start and parsing produced an object does it write the hosts, sensor settings and timeouts, then
 * mark first start done and the config as received.
 */
package com.bratevik.carecontrol;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.bratevik.carecontrol.io.model.FCBConfig;
import com.bratevik.carecontrol.utils.AssetsPrefUtils;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.mdplib.utils.PrefsUtil;

public class FCBPrefUtls {


    public static void init(Context mContext) {
        PrefsUtil.init((Application) mContext.getApplicationContext());

        String json = AssetsPrefUtils.readAsset(mContext, "config.json");
        FCBConfig fcbConfig = AssetsPrefUtils.parseConfigAsset(json, FCBConfig.class);

        // If the asset is missing or cannot be parsed, fcbConfig is null and firstStartDone is
        // never called, so the seeding is tried again on the next launch.
        if (CcPrefUtil.isFirstStart()) {
            if (fcbConfig != null) {

                saveServerHost(mContext, fcbConfig.host);
                saveRepositoryHost(mContext, fcbConfig.repository);
                saveSensorAutoSelecting(fcbConfig.sensorAutoSelecting);
                setSensorReadTimeout(fcbConfig.readTimeoutSeconds);

                CcPrefUtil.saveLockScreenTimeout(fcbConfig.lockScreenTimeout);
                CcPrefUtil.saveLogoutTimeout(fcbConfig.logoutTimeout);
                CcPrefUtil.firstStartDone();
                PrefsUtil.setConfigReceived(true);
            }
        }
    }


    public static String getServerHost(Context context) {
        return CcPrefUtil.getServerHost();
    }

    public static void saveServerHost(Context context, String serverHost) {
        CcPrefUtil.saveServerHost(context, serverHost);
    }


    public static String getRepositoryHost(Context context){
        // Reads the same "preferences_name" file that CareAppBase fills with defaults; returns
        // null until a repository host has been saved.
        SharedPreferences prefs = context.getSharedPreferences("preferences_name", context.MODE_PRIVATE);
        return prefs.getString(context.getString(R.string.pref_repository_key), null);
    }

    public static void saveRepositoryHost(Context context, String repositoryHost){
        SharedPreferences prefs = context.getSharedPreferences("preferences_name", context.MODE_PRIVATE);
        prefs.edit().putString(context.getString(R.string.pref_repository_key), repositoryHost).apply();
    }

    public static void saveSensorAutoSelecting(boolean value){
        PrefsUtil.setSensorAutoSelecting(value);
    }

    public static void setSensorReadTimeout(int timeout){
        PrefsUtil.setReadTimeout(timeout);
    }
}
