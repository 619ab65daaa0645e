/*
 * Collects alarm fields through chained setters and produces a SnaAlarm, filling in defaults in
 * build. The constructor's Context is used at once to create the AlarmApp and later in build to
 * look up the project id through SnaAlarmManager. The severity and type setters reject
 * out-of-range codes immediately. build then requires a title or message, substitutes defaults for
 * unset values and splits the optional BaseAlarmDetails into details and subtype.
 */
package com.bratevik.libsna.alarm;

import android.content.Context;
import android.text.TextUtils;

import com.bratevik.libsna.alarm.model.alarmdetails.SnaAlarmDetails;
import com.bratevik.libsna.alarm.model.initiators.AbsInitiator;
import com.bratevik.libsna.alarm.model.initiators.AlarmApp;
import com.bratevik.libsna.alarm.model.initiators.AppInitiator;

import java.util.Calendar;
import java.util.TimeZone;

public final class SnaAlarmBuilder {

    private final AlarmApp mAlarmApp;

    private String mTitle;

    private String mMessage;

    private int mSeverity;

    private long mTimestamp;

    private int mType;

    /**
     * Carries subtype together with details. When this is unset, build passes null for both.
     */
    private BaseAlarmDetails mDetails;

    private AbsInitiator mInitiator;

    private String mSnaId;

    private Context mContext;


    /**
     * Pairs a subtype code with its detail payload. subtype is a primitive int, so the alarm's
     * subtype is non-null whenever details are supplied.
     */
    public static class BaseAlarmDetails {
        public final int subtype;

        public SnaAlarmDetails details;

        public BaseAlarmDetails(int subtype, SnaAlarmDetails details) {
            this.subtype = subtype;
            this.details = details;
        }
    }

    /**
     * The AlarmApp is created from the context here, once per builder, rather than in build.
     */
    public SnaAlarmBuilder(Context context) {
        mContext = context;
        mAlarmApp = new AlarmApp(mContext);
    }

    public SnaAlarmBuilder details(BaseAlarmDetails details) {
        mDetails = details;
        return this;
    }

    public SnaAlarmBuilder initiator(AbsInitiator initiator) {
        mInitiator = initiator;
        return this;
    }

    public SnaAlarmBuilder message(String message) {
        mMessage = message;
        return this;
    }

    /**
     * Accepts 1 through 5 inclusive, so 0 or 6 throws IllegalArgumentException.
     */
    public SnaAlarmBuilder severity(int severity) {
        if(severity < SnaAlarm.SEVERITY_INFO || severity > SnaAlarm.SEVERITY_YELLOW_ALERT){
            throw new IllegalArgumentException("Unknown alarm type: " + severity);
        }
        mSeverity = severity;
        return this;
    }

    /**
     * A value of 0 is treated as unset, and build replaces it with the current time.
     */
    public SnaAlarmBuilder timestamp(long timestamp) {
        mTimestamp = timestamp;
        return this;
    }

    public SnaAlarmBuilder title(String title) {
        mTitle = title;
        return this;
    }

    public SnaAlarmBuilder type(int type) {
        if(type < SnaAlarm.TYPE_CARE || type > SnaAlarm.TYPE_TECHNICAL){
            throw new IllegalArgumentException("Unknown alarm type: " + type);
        }
        mType = type;
        return this;
    }

    public SnaAlarmBuilder snaId(String snaId) {
        mSnaId = snaId;
        return this;
    }

    /**
     * Throws IllegalStateException only when both title and message are null or empty.
     */
    public SnaAlarm build() {
        if (TextUtils.isEmpty(this.mTitle) && TextUtils.isEmpty(this.mMessage)) {
            throw new IllegalStateException("At least one of title or message must be set for alarm!");
        }

        // The type and severity setters never store 0, so 0 means they were not called. These
        // defaults are written back into the builder, so a second build reuses them, including the
        // first build's timestamp.
        if (this.mType == 0) this.mType = SnaAlarm.TYPE_TECHNICAL;
        if (this.mSeverity == 0) this.mSeverity = SnaAlarm.SEVERITY_INFO;
        if (this.mTimestamp == 0) this.mTimestamp = System.currentTimeMillis();

        // AppInitiator is the default, and it is also kept in the builder for later builds.
        if(this.mInitiator == null){
            this.mInitiator = new AppInitiator();
        }

        SnaAlarmDetails details = null;
        Integer subtype = null;
        if (mDetails != null) {
            details = mDetails.details;
            subtype = mDetails.subtype;
        }

        // Can be null when no matching app entry exists. SnaAlarmManager.sendAlarm tries again if
        // snaProject is empty.
        String snaProjectId = SnaAlarmManager.getSnaProjectId(mContext);

        SnaAlarm alarm = new SnaAlarm(mAlarmApp, mTitle, mMessage, details, mSeverity, mType, subtype, mTimestamp, mInitiator, snaProjectId);
        // snaId is not a constructor parameter, so it is assigned after construction.
        alarm.snaId = mSnaId;
        return alarm;
    }

    private long convertUtcToLocalTime(long utcTime) {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        int localTimezoneOffset = tz.getOffset(utcTime);
        return utcTime + localTimezoneOffset;
    }

}
