/*
 * Static checks of the fingerprint set-up: the runtime permission, the system fingerprint service,
 * and whether a sensor and an enrolled fingerprint are both present.
 */
package biometrics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import com.epam.collection.fingerprint.FingerprintAPI;

public final class FingerprintUtils {

    public static boolean hasFingerprintPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Null on a device without a fingerprint service.
     */
    public static FingerprintManager getFingerprintManager(Context context) {
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    /**
     * A sensor is there and a fingerprint is enrolled.
     */
    public static boolean isFingerprintConfigured(Context context) {
        // Delegates to FingerprintAPI, which fetches the service itself and answers false to each
        // check when the service is missing.
        return FingerprintAPI.isHardwareDetected(context) && FingerprintAPI.hasEnrolledFingerprints(context);
    }

    private FingerprintUtils() {
    }
}
