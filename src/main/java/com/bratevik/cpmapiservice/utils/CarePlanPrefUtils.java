/*
 * Stores and loads care plans, which are lists of Project, as JSON strings in
 * MultiProcPrefsManager, with one entry per patient token under a key prefix plus the token. The
 * save methods serialize with the Gson from CarePlanGsonFactory. The get methods read the string
 * back and hand it to parseCarePlan, which turns missing or unparsable data into an empty list.
 * The Context overloads first look up the token through SnaInfoHelper and only go on when it
 * returns info.
 */
package com.bratevik.cpmapiservice.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.bratevik.cpm.lib.json.CarePlanGsonFactory;
import com.bratevik.cpm.lib.model.careplan.Project;
import com.bratevik.libcommon.utils.preferences.MultiProcPrefsManager;
import com.bratevik.libsna.info.SnaExtendedInfo;
import com.bratevik.libsna.info.SnaInfoHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class CarePlanPrefUtils {

    /**
     * Prefix joined directly to the token with no separator, so token "abc" gives the key
     * "care_planabc".
     */
    public static final String PREF_CARE_PLAN_KEY = "care_plan";
    // The same key as PREF_CARE_PLAN_KEY, where every reader looks for a plan
    public static final String PREF_CARE_PLAN_SNA_KEY = "care_plan";

    /**
     * Serializes the whole list and overwrites whatever was stored under this patient's key. Since
     * both key constants hold the same text, this writes the same entry that saveSnaCarePlan
     * writes for the same token.
     */
    public static void saveCarePlan(@NonNull String patientToken, @NonNull List<Project> projects) {
        Gson gson = CarePlanGsonFactory.createGson();
        String json = gson.toJson(projects);
        MultiProcPrefsManager.get().putString(PREF_CARE_PLAN_KEY + patientToken, json);
    }

    public static void saveSnaCarePlan(@NonNull String patientToken, @NonNull List<Project> projects) {
        Gson gson = CarePlanGsonFactory.createGson();
        String json = gson.toJson(projects);
        MultiProcPrefsManager.get().putString(PREF_CARE_PLAN_SNA_KEY + patientToken, json);
    }

    /**
     * When SnaInfoHelper returns no info, only a debug line is logged and nothing is stored.
     */
    public static void saveSnaCarePlan(@NonNull Context context, @NonNull List<Project> projects) {
        SnaExtendedInfo snaInfo = SnaInfoHelper.getSnaInfo(context);
        if (snaInfo != null) {
            saveSnaCarePlan(snaInfo.token, projects);
        } else {
            Timber.d("Can't save CarePlan of the sna. No Extended info");
        }
    }

    /**
     * A missing entry reads as "", which parseCarePlan turns into an empty list.
     */
    @Nullable
    public static List<Project> getCarePlan(@NonNull String patientToken) {
        String json = MultiProcPrefsManager.get().getString(PREF_CARE_PLAN_KEY + patientToken, "");
        return parseCarePlan(json);
    }

    @Nullable
    public static List<Project> getSnaCarePlan(Context context) {
        List<Project> projects;

        SnaExtendedInfo snaInfo = SnaInfoHelper.getSnaInfo(context);
        // Without SNA info this returns an empty list rather than null, so callers can't tell that
        // case apart from an empty stored plan.
        if (snaInfo != null) {
            String json = MultiProcPrefsManager.get().getString(PREF_CARE_PLAN_SNA_KEY + snaInfo.token, "");
            projects = parseCarePlan(json);
        } else {
            projects = new ArrayList<>();
            Timber.d("Can't get CarePlan. No Extended info");
        }

        return projects;
    }

    /**
     * Empty input and a JsonSyntaxException both end in a new empty list; the parse error is
     * logged, not rethrown.
     */
    private static List<Project> parseCarePlan(String json) {
        if (!TextUtils.isEmpty(json)) {
            // The anonymous TypeToken subclass keeps the generic List<Project> type, so Gson
            // builds Project objects rather than generic maps.
            Type type = new com.google.gson.reflect.TypeToken<List<Project>>() {
            }.getType();

            Gson gson = CarePlanGsonFactory.createGson();
            try {
                return gson.fromJson(json, type);
            } catch (JsonSyntaxException e) {
                Timber.e(e, "Can't parse CarePlan");
            }
        }
        return new ArrayList<>();
    }
}
