/*
 * Reports how ready the device is for fingerprint use. The two hardware queries return false when
 * the fingerprint service is missing. sensorState checks the conditions in a fixed order and names
 * the first one that fails.
 */
package com.epam.collection.fingerprint;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import biometrics.FingerprintUtils;

public final class FingerprintAPI {

    /**
     * READY needs a sensor, a secure lock screen and an enrolled fingerprint; the others name the
     * first of these that is missing.
     */
    public enum SensorState {
        NOT_SUPPORTED,
        NOT_BLOCKED,
        NO_FINGERPRINTS,
        READY
    }

    public static boolean isHardwareDetected(Context context) {
        FingerprintManager manager = FingerprintUtils.getFingerprintManager(context);
        return manager != null && manager.isHardwareDetected();
    }

    public static boolean hasEnrolledFingerprints(Context context) {
        FingerprintManager manager = FingerprintUtils.getFingerprintManager(context);
        return manager != null && manager.hasEnrolledFingerprints();
    }

    /**
     * Compares against the derived state; a sensor with a secure lock screen but no enrolled
     * prints gives NO_FINGERPRINTS, so checkSensorState(READY, context) is false.
     */
    public static boolean checkSensorState(SensorState state, Context context) {
        return sensorState(context) == state;
    }

    private static SensorState sensorState(Context context) {
        if (!isHardwareDetected(context)) {
            return SensorState.NOT_SUPPORTED;
        }
        // The lock screen is checked before enrolment, so a device with a sensor but neither a
        // secure lock nor a print reports NOT_BLOCKED.
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (!keyguardManager.isKeyguardSecure()) {
            return SensorState.NOT_BLOCKED;
        }
        if (!hasEnrolledFingerprints(context)) {
            return SensorState.NO_FINGERPRINTS;
        }
        return SensorState.READY;
    }

    private FingerprintAPI() {
    }
}
