/*
 * A process-wide singleton that holds push-related and app settings in memory, loaded from the
 * default SharedPreferences when it is first created. Each setter updates its field and then
 * persists it at once through a single shared editor. The app id is made once as a random UUID and
 * reused on later launches. state is the only value that is never written to preferences.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.epam.collection.MainActivity;

import api.AuthListener;

import java.util.UUID;

public class PushPreferences {

    /**
     * Built on the first getInstance call; later calls ignore their context argument.
     */
    private static PushPreferences instance;

    private int state;
    private String appId;
    private String deviceToken;
    private String pushToken;
    private String deliveryReportUrl;
    private String phone;
    private String sdLogin;
    private boolean popUpShown;
    private boolean isBlockRateDialog;
    private boolean notificationsEnabled;
    private boolean pushTokenChanged;

    /**
     * One editor serves every setter, and each setter commits or applies at once, so edits do not
     * build up in it.
     */
    private SharedPreferences.Editor editor;

    private AuthListener listener;

    private PushPreferences(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sharedPrefs.edit();

        String storedAppId = sharedPrefs.getString("appId", null);
        // A missing or empty stored id gets a fresh random UUID, saved with commit through
        // setAppId so it stays the same on the next launch.
        if (TextUtils.isEmpty(storedAppId)) {
            setAppId(UUID.randomUUID().toString());
        } else {
            appId = storedAppId;
        }

        phone = sharedPrefs.getString("phone", "");
        sdLogin = sharedPrefs.getString("sdLogin", "");
        deviceToken = sharedPrefs.getString("deviceToken", "");
        pushToken = sharedPrefs.getString("pushToken", "");
        notificationsEnabled = sharedPrefs.getBoolean("notificationsEnabled", false);
        popUpShown = sharedPrefs.getBoolean("popUpShown", false);
        isBlockRateDialog = sharedPrefs.getBoolean("is_block_rate_dialog", false);
        // Defaults to true, so on a fresh install the push token counts as changed.
        pushTokenChanged = sharedPrefs.getBoolean("pushTokenChanged", true);
        deliveryReportUrl = sharedPrefs.getString("deliveryReportUrl", null);
    }

    public static PushPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new PushPreferences(context);
        }

        return instance;
    }

    /**
     * state is kept in memory only. States 1 and 2 also call checkNotificationStatus on the activity.
     */
    public void applyState(int state, MainActivity activity) {
        this.state = state;

        if (state == 1 || state == 2) {
            activity.checkNotificationStatus();
        }
    }

    public String getAppId() {
        return this.appId;
    }

    public String getDeviceToken() {
        return this.deviceToken;
    }

    public String getPushToken() {
        return this.pushToken;
    }

    public boolean isPushTokenChanged() {
        return this.pushTokenChanged;
    }

    public int getState() {
        return this.state;
    }

    public boolean isBlockRateDialog() {
        return this.isBlockRateDialog;
    }

    public boolean isNotificationsEnabled() {
        return this.notificationsEnabled;
    }

    public boolean isPopUpShown() {
        return this.popUpShown;
    }

    public void setAppId(final String appId) {
        this.appId = appId;
        editor.putString("appId", appId);
        // commit writes to disk synchronously, while the other setters use apply, which updates
        // memory at once and writes later.
        editor.commit();
    }

    public void setBlockRateDialog(final boolean blockRateDialog) {
        this.isBlockRateDialog = blockRateDialog;
        editor.putBoolean("is_block_rate_dialog", blockRateDialog).apply();
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
        editor.putString("deviceToken", deviceToken);
        editor.apply();
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
        editor.putBoolean("notificationsEnabled", this.notificationsEnabled);
        editor.apply();
    }

    public void setListener(AuthListener listener) {
        this.listener = listener;
    }

    public void setPushTokenChanged(boolean pushTokenChanged) {
        this.pushTokenChanged = pushTokenChanged;
        editor.putBoolean("pushTokenChanged", this.pushTokenChanged);
        editor.apply();
    }

}
