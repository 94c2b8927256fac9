// Stand-in for the device-fingerprint library (com.fingerprintjs.android:fingerprint), which the
// registries here do not serve: only the members EndpointLoader calls. The device id is the
// device's own Settings.Secure.ANDROID_ID.
package com.fingerprintjs.android.fingerprint

import android.content.Context
import android.provider.Settings

class Configuration(val version: Int)

class DeviceIdResult(val deviceId: String)

class Fingerprinter internal constructor(private val context: Context) {

    fun getDeviceId(listener: (DeviceIdResult) -> Unit) {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // The listener is called at once on the caller's thread, where the library calls back
        // asynchronously.
        listener(DeviceIdResult(androidId.orEmpty()))
    }
}

object FingerprinterFactory {

    @JvmStatic
    fun getInstance(context: Context, configuration: Configuration): Fingerprinter = Fingerprinter(context)
}
