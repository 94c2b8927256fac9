/*
 * An immutable holder of the push set-up state, serialised into a JSON object string for the page.
 */
package app.storage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the page learns about the push set-up; toJson gives the six values under their own names,
 * a missing text as null.
 */
public class NotificationInfo {
    private final boolean permissionGranted;
    private final String deviceToken;
    private final boolean pushTokenChanged;
    private final String appId;
    private final String endpoint;
    private final String model;

    public NotificationInfo(boolean permissionGranted, String deviceToken, boolean pushTokenChanged,
                            String appId, String endpoint, String model) {
        this.permissionGranted = permissionGranted;
        this.deviceToken = deviceToken;
        this.pushTokenChanged = pushTokenChanged;
        this.appId = appId;
        this.endpoint = endpoint;
        this.model = model;
    }

    public String toJson() {
        try {
            // JSONObject.wrap turns a null text into JSONObject.NULL, so the key is still written
            // rather than removed, as put with a plain null would do; a missing token gives
            // "deviceToken":null.
            return new JSONObject()
                    .put("permissionGranted", permissionGranted)
                    .put("deviceToken", JSONObject.wrap(deviceToken))
                    .put("pushTokenChanged", pushTokenChanged)
                    .put("appId", JSONObject.wrap(appId))
                    .put("endpoint", JSONObject.wrap(endpoint))
                    .put("model", JSONObject.wrap(model))
                    .toString();
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number, and the keys here are
            // constants and the values booleans, strings or NULL, so the checked exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
