package com.bratevik.carecontrol.utils;

import android.net.Uri;

public class CarePlanContract {
    public static final String AUTHORITY = "com.bratevik.cpm.providers.CarePlanProvider";
    public static final String CARE_PLAN = "care_plan";
    public static final String SELECTION_PATIENT_TOKEN = "patientToken";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final class CarePlan {
        public static final String CONTENT_TYPE = "android.cursor.dir/vnd.com.bratevik.cpm.provider.careplan";
        public static final String VALUE = "value";
    }
}
