/*
 * Holds the filters for a step-history query and converts them into a HashMap for
 * RepositoryClient.getStepsHistory, leaving out any null field. INTERVAL_HOUR and INTERVAL_DAY are
 * the provided interval values, but any string is passed through unchecked.
 */
package com.bratevik.cpmapiservice.io.model;

import java.util.HashMap;
import java.util.Map;

public class GetStepsHistoryParams {

    public static final String INTERVAL_HOUR = "hour";
    public static final String INTERVAL_DAY = "day";

    public String interval;
    public String patientToken;
    public String timeFrom;
    public String timeTo;

    public Map<String, String> getQueryMap() {
        Map<String, String> map = new HashMap<>();

        if (patientToken != null) {
            map.put("patientToken", patientToken);
        }

        if (timeFrom != null) {
            map.put("timeFrom", timeFrom);
        }

        if (timeTo != null) {
            map.put("timeTo", timeTo);
        }

        if (interval != null) {
            map.put("interval", interval);
        }

        return map;
    }
}
