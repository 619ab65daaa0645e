/*
 * Builds a label such as "(+3h)" or "(-5h:30)" from a DateTime's zone offset at that instant, but
 * only when that offset differs from the device's current offset; otherwise it returns an empty
 * string.
 */
package com.bratevik.carecontrol.utils;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTime;

public class TimeUtils {
    public static String getTimezoneOffsetString(DateTime dt) {
        int srvTimezoneOffset = dt.getZone().getOffset(dt);
        int deviceTimezoneOffset = Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis());


        String str = null;
        if (srvTimezoneOffset != deviceTimezoneOffset) {

            long offset = srvTimezoneOffset/60000;
            long hours = offset/60;
            str = String.format(Locale.getDefault(), "%+dh", hours);
            long minutes = offset%60;
            if (minutes != 0) {
                // Example with an offset of -330 minutes: hours = -5 by truncation, -330 % 60 =
                // -30 is nonzero, and minutes = |-330 - (-300)| = 30, giving "-5h:30".
                minutes = Math.abs(offset - hours * 60);
                str += ":" + minutes;
            }
        }

        return TextUtils.isEmpty(str) ? "" : "(" + str + ")";
    }
}
