package app.storage;

import android.content.Context;

import com.fingerprintjs.android.fingerprint.Configuration;
import com.fingerprintjs.android.fingerprint.DeviceIdResult;
import com.fingerprintjs.android.fingerprint.FingerprinterFactory;
import kotlin.Unit;

public class EndpointLoader {

    /**
     * Written only by the library callback and read by getDeviceId; stays null until that callback
     * has run.
     */
    protected volatile static String deviceId = null;
    public EndpointLoader(Context context) {
        // Asks the fingerprint library for its result and caches the reported value
        FingerprinterFactory.getInstance(context.getApplicationContext(), new Configuration(4))
                .getDeviceId(EndpointLoader::storeDeviceId);
    }

    private static Unit storeDeviceId(DeviceIdResult result) {
        deviceId = result.getDeviceId();
        return null;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
