/*
 * Collects optional filters for a measurements query and turns them into the query map for
 * RepositoryClient.getMeasurements. Null strings, -1 numbers and a null or empty types array are
 * left out. The exception is sortBy, which falls back to date_normal when unset.
 */
package com.bratevik.cpmapiservice.io.model;

import android.text.TextUtils;

import java.util.IdentityHashMap;
import java.util.Map;

public class GetMeasurementsParams {

    public String patientToken;
    public String providerId;
    public String projectId;
    public String timeFrom;
    public String timeTo;
    public int[] types;
    public String subType;
    public String sortBy;
    public String sortDirection;
    /**
     * -1 means unset; 0 is a real value and is sent.
     */
    public int offset = -1;
    public int limit = -1;

    public Map<String, String> getQueryMap() {
        // Identity keys, so that every requested type keeps its own "type[]" entry
        Map<String, String> map = new IdentityHashMap<>();

        if (patientToken != null) {
            map.put("patientToken", patientToken);
        }

        if (providerId != null) {
            map.put("providerId", providerId);
        }

        if (projectId != null) {
            map.put("projectId", projectId);
        }

        if (timeFrom != null) {
            map.put("timeFrom", timeFrom);
        }

        if (timeTo != null) {
            map.put("timeTo", timeTo);
        }

        if (types != null && types.length > 0) {
            for (int type : types) {
                // Using a new String instance for each entry makes every key distinct in the
                // IdentityHashMap, so types {1, 3} yield two "type[]" entries with values "1" and
                // "3". An interned literal would be one identity, and the second put would replace
                // the first.
                map.put(new String("type[]"), String.valueOf(type));
            }
        }

        // Unlike the other strings, an empty subType is also left out.
        if (!TextUtils.isEmpty(subType)) {
            map.put("subType", subType);
        }

        if (sortBy != null) {
            map.put("sortBy", sortBy);
        } else {
            map.put("sortBy", "date_normal");
        }

        if (sortDirection != null) {
            map.put("sortDirection", sortDirection);
        }

        if (offset != -1) {
            map.put("offset", String.valueOf(offset));
        }

        if (limit != -1) {
            map.put("limit", String.valueOf(limit));
        }
        return map;
    }
}
