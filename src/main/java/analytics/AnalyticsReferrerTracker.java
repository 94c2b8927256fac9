/*
 * Forwards events, the user id and user properties to Firebase Analytics. Before logging an event,
 * it turns a JSON object string from the page into the event's parameter bundle, choosing a bundle
 * type for each value. The factory in ReferrerTracker builds it for an Application.
 */
package analytics;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Hands the page's events to the analytics service; the page's JSON object becomes the event's
 * parameters (whole numbers as long, other numbers as double, the rest as text).
 */
final class AnalyticsReferrerTracker implements ReferrerTracker {
    private final FirebaseAnalytics analytics;

    AnalyticsReferrerTracker(Application application) {
        analytics = FirebaseAnalytics.getInstance(application);
    }

    @Override
    public void logEvent(String name, String paramsJson) {
        Bundle params = new Bundle();
        // A null or empty string skips parsing, so the event is still logged, with an empty
        // bundle.
        if (!TextUtils.isEmpty(paramsJson)) {
            try {
                JSONObject json = new JSONObject(paramsJson);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = json.get(key);
                    // Parsing yields Integer or Long for whole numbers, so
                    // {"n":3,"p":2.5,"b":true} gives n as long 3, p as double 2.5 and b as the
                    // text "true"; nested objects and arrays become their JSON text.
                    if (value instanceof Integer || value instanceof Long) {
                        params.putLong(key, ((Number) value).longValue());
                    } else if (value instanceof Number) {
                        params.putDouble(key, ((Number) value).doubleValue());
                    } else {
                        params.putString(key, String.valueOf(value));
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON fails in the JSONObject constructor, before any key is put, so
                // the event goes out with an empty bundle rather than being dropped.
                Log.w("ReferrerTracker", "Event " + name + " sent without its unreadable parameters", e);
            }
        }
        analytics.logEvent(name, params);
    }

    @Override
    public void setUserId(String userId) {
        analytics.setUserId(userId);
    }

    @Override
    public void setUserProperty(String key, String value) {
        analytics.setUserProperty(key, value);
    }
}
