/*
 * Keeps the endpoint in a private preferences file of its own under a single key, returning a
 * fixed default URL when nothing has been stored.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

public final class SharedPrefsEndpointStore implements EndpointStore {
    private final SharedPreferences prefs;

    public SharedPrefsEndpointStore(Context context) {
        Objects.requireNonNull(context, "context");
        Context appContext = context.getApplicationContext();
        // Using the application context keeps the store from holding on to an activity.
        prefs = appContext.getSharedPreferences("mltbns_endpoint", Context.MODE_PRIVATE);
    }

    @Override
    public String getEndpoint() {
        String endpoint = prefs.getString("ef_endpoint", "https://rewards.example");
        return endpoint != null ? endpoint : "https://rewards.example";
    }

    @Override
    public void setEndpoint(String value) {
        Objects.requireNonNull(value, "value");
        // commit finishes the disk write before returning, so a new instance reads the new
        // endpoint straight away.
        prefs.edit().putString("ef_endpoint", value).commit();
    }

}
