package com.sensorsdata.analytics.android.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's user properties sent with the Sensors Analytics login (not in the
 * public SDK): the user's school.
 */
public class UserProperty {
    private final String schoolId;

    public UserProperty(String schoolId) {
        this.schoolId = schoolId;
    }

    /** {"schoolId": ..} */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("schoolId", schoolId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
