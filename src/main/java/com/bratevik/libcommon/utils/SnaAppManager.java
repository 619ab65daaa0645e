/*
 * Holds the package names of the Bratevik app family and answers package-level questions through
 * the PackageManager. The list builders return new lists, and the list that includes the base ARMS
 * packages is built by appending to the other. getFullProjectName joins a package and its version
 * name with "-", and getPackageName(String) cuts that string back to the package, so both must
 * keep the same separator. The lookup methods log a null argument or skip an unknown package, then
 * return false or null instead of throwing.
 */
package com.bratevik.libcommon.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SnaAppManager {

    public static final String PACKAGE_NAME_TVPORTAL = "com.bratevik.launcher";
    public static final String PACKAGE_NAME_ARMS = "com.bratevik.arms";
    public static final String PACKAGE_NAME_BASE_ARMS = "com.bratevik.arms.base";
    public static final String PACKAGE_NAME_BASE_ARMS_BEELINK = "com.bratevik.arms.base.beelink";
    public static final String PACKAGE_NAME_CHAT = "com.bratevik.chat";
    public static final String PACKAGE_NAME_CPM = "com.bratevik.cpm";

    public static final String PACKAGE_NAME_CARE_BOARD = "com.bratevik.carecontrol.board";
    public static final String PACKAGE_NAME_CARE_DESK = "com.bratevik.carecontrol.desk";
    public static final String PACKAGE_NAME_MANUAL_DATA_PROVIDER_OLD = "com.bratevik.cpm.manualdataprovider";
    public static final String PACKAGE_NAME_FITBIT = "com.bratevik.snappfb";
    public static final String PACKAGE_NAME_CARE_CALL = "com.bratevik.carecontrol.call";
    public static final String PACKAGE_NAME_MANUAL_DATA_PROVIDER = "com.bratevik.manualdataprovider";
    public static final String PACKAGE_NAME_CDP = "com.bratevik.continuousdataprovider";
    public static final String PACKAGE_NAME_PE802_DP = "com.bratevik.pe802dataprovider";
    public static final String PACKAGE_NAME_CARE_STATION = "com.bratevik.carestation";
    /**
     * Not included in either list built below.
     */
    public static final String PACKAGE_NAME_CHATLIB = "com.bratevik.chatlib";

    /**
     * Builds a new mutable list on each call, with 13 entries in the order added. It contains
     * PACKAGE_NAME_ARMS but not the two base ARMS packages or the chatlib package. Because each
     * call gets its own list, getFullPackageNamesListWithArms and other callers can append to it
     * without affecting anyone else.
     */
    public static List<String> getFullPackageNamesListWithoutArms(){
        List <String> fullPackageNamesList = new ArrayList<>();
        fullPackageNamesList.add(PACKAGE_NAME_ARMS);
        fullPackageNamesList.add(PACKAGE_NAME_CHAT);
        fullPackageNamesList.add(PACKAGE_NAME_TVPORTAL);
        fullPackageNamesList.add(PACKAGE_NAME_CPM);

        fullPackageNamesList.add(PACKAGE_NAME_CARE_BOARD);
        fullPackageNamesList.add(PACKAGE_NAME_CARE_DESK);
        fullPackageNamesList.add(PACKAGE_NAME_MANUAL_DATA_PROVIDER_OLD);
        fullPackageNamesList.add(PACKAGE_NAME_FITBIT);
        fullPackageNamesList.add(PACKAGE_NAME_CARE_CALL);
        fullPackageNamesList.add(PACKAGE_NAME_MANUAL_DATA_PROVIDER);
        fullPackageNamesList.add(PACKAGE_NAME_CDP);
        fullPackageNamesList.add(PACKAGE_NAME_PE802_DP);
        fullPackageNamesList.add(PACKAGE_NAME_CARE_STATION);
        return fullPackageNamesList;
    }

    /**
     * Appends the two base ARMS packages to a new 13-entry list, giving 15 entries with the base
     * ARMS names last.
     */
    public static List<String> getFullPackageNamesListWithArms(){
        List <String> fullPackageNamesList = getFullPackageNamesListWithoutArms();
        fullPackageNamesList.add(PACKAGE_NAME_BASE_ARMS);
        fullPackageNamesList.add(PACKAGE_NAME_BASE_ARMS_BEELINK);
        return fullPackageNamesList;
    }

    /**
     * Formats as package plus "-" plus version name, for example "com.bratevik.chat-1.2.3", or
     * "com.bratevik.chat-?" when the version name cannot be read. getPackageName(String) reverses
     * this.
     */
    public static String getFullProjectName(Context context){
        String fullProjectName = context.getPackageName() + "-" + Utils.getAppVersionName(context);
        return fullProjectName;
    }

    public static String getPackageName(Context context){
        return context.getApplicationContext().getPackageName();
    }

    /**
     * Keeps only the text before the first "-". For example, "com.bratevik.chat-1.2.3" splits into
     * ["com.bratevik.chat", "1.2.3"] and the first part is returned. A version such as "1.0-beta"
     * adds more parts but does not change the result. A string with no "-" comes back whole, and
     * null is logged and gives null.
     */
    public static String getPackageName(String fullProjectName){
        if(fullProjectName == null){
            Timber.e("project name should not be null");
        }else{
            String[] projectNameFull = fullProjectName.split("-");
            String appPackageName = projectNameFull[0];
            return appPackageName;
        }
        return null;
    }

    /**
     * Calls getPackageInfo with no flags only to test whether the package exists. Its
     * NameNotFoundException means the package is not installed; it is swallowed and false is
     * returned. A null manager or null name is logged and also gives false, so false does not tell
     * bad arguments apart from a missing app.
     */
    public static boolean isApplicationInstalled(PackageManager packageManager, String appPackageName){
        boolean app_installed = false;

        if(packageManager == null){
            Timber.e("package manager should not be null");
        }else{
            if(appPackageName == null){
                Timber.e("package name should not be null");
            }else{
                try
                {
                    packageManager.getPackageInfo(appPackageName, 0);
                    app_installed = true;
                }
                catch (PackageManager.NameNotFoundException e) {}
            }
        }

        return app_installed;
    }

    /**
     * Same check as isApplicationInstalled but keeps the result: the PackageInfo fetched with
     * flags 0, or null when the package is unknown or either argument is null.
     */
    public static PackageInfo getApplicationInfoIfInstalled(PackageManager packageManager, String appPackageName){
        PackageInfo packageInfo = null;

        if(packageManager == null){
            Timber.e("package manager should not be null");
        }else{
            if(appPackageName == null){
                Timber.e("package name should not be null");
            }else{
                try
                {
                    packageInfo = packageManager.getPackageInfo(appPackageName, 0);
                }
                catch (PackageManager.NameNotFoundException e) {}
            }
        }

        return packageInfo;
    }

    /**
     * Checks both arguments itself, so a null context is logged here before the PackageManager
     * overload is reached.
     */
    public static PackageInfo getApplicationInfoIfInstalled(Context context, String appPackageName){
        PackageInfo packageInfo = null;

        if(context == null){
            Timber.e("context should not be null");
        }else{
            if(appPackageName == null){
                Timber.e("package name should not be null");
            }else{
                packageInfo = getApplicationInfoIfInstalled(context.getPackageManager(), appPackageName);
            }
        }

        return packageInfo;
    }
}
