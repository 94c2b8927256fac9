/*
 * Drives the biometric and PIN flows end to end through the bridge. It covers the sensor states
 * reported to the page, credentials saved and returned after a fingerprint, the failure and cancel
 * codes, the rules of the bio-ID settings, and the PIN lockout. Each test starts with launch();
 * sensor() then shapes the fingerprint, lock-screen and permission shadows before the calls that
 * need them.
 */
package com.epam.collection;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.security.Security;

import app.storage.AuthStorage;
import ru.multibonus.program.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BiometricsTest extends AppTest {
    private ShadowFingerprintManager fingerprint;

    /**
     * Sets all three conditions FingerprintAPI checks (sensor, secure lock, enrolled print) plus
     * the permission, so the state follows only the two arguments; (true, false) leaves just
     * enrolment missing, which the page sees as 'disabled'.
     */
    private void sensor(boolean hardware, boolean enrolled) {
        // The shadow is kept so that tests can later fire authenticationSucceeds or
        // authenticationFails on it.
        fingerprint = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        fingerprint.setIsHardwareDetected(hardware);
        fingerprint.setHasEnrolledFingerprints(enrolled);
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    }

    private void saveCredentials(String token, String hashedLogin) throws InterruptedException {
        bridge.setBioIdSettings("true", token, hashedLogin);
        // Polls up to 100 times, 50 ms apart, so for up to five seconds, rather than assuming the
        // save is done when the bridge call returns.
        for (int i = 0; i < 100 && !AuthStorage.hasSavedPassword(); i++) {
            Thread.sleep(50);
        }
        // Then runs the main looper, so the script reporting the save reaches the web view before
        // callers read it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AuthStorage.hasSavedPassword());
    }

    @Test
    public void biometryStatusFollowsTheSensor() {
        launch();
        bridge.getBiometryStatus();
        // Before sensor() the shadow fingerprint manager reports no hardware, which the page sees
        // as 'not_available'.
        assertTrue(lastScript().contains("status: 'not_available'"));
        sensor(true, false);
        bridge.getBiometryStatus();
        assertTrue(lastScript().contains("status: 'disabled'"));
        sensor(true, true);
        bridge.getBiometryStatus();
        assertTrue(lastScript().contains("status: 'available',type: 'android_fingerprint'"));
    }

    @Test
    public void savedCredentialsComeBackWithAnAcceptedFingerprint() throws Exception {
        launch();
        sensor(true, true);
        saveCredentials("token-1", "hash-1");
        assertTrue(lastScript().contains("save_credentials_status") && lastScript().contains("success: 'true'"));
        assertEquals("token-1", AuthStorage.getLogin());
        // The stored password differs from the one given, so it isn't kept as given; the
        // fingerprint call below returns the original, so the stored form decrypts back to it.
        assertNotEquals("hash-1", AuthStorage.getEncryptedPassword());
        bridge.getBioIdSettings();
        assertTrue(lastScript().contains("value: true,"));

        bridge.getCredentials("auth");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // A successful print should send the login and the original password to the page and close
        // the dialog, as the next assertions check.
        fingerprint.authenticationSucceeds();
        assertTrue(lastScript().contains("get_credentials") && lastScript().contains("success: 'true'"));
        assertTrue(lastScript().contains("login: 'token-1',password: 'hash-1'"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rejectedFingerprintIsShownAndCancelSendsCodeSix() throws Exception {
        launch();
        sensor(true, true);
        saveCredentials("token-1", "hash-1");
        bridge.getCredentials("auth");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        fingerprint.authenticationFails();
        // A rejected print leaves the dialog open and shows the failure text, so the user can try
        // again.
        assertEquals(activity.getString(R.string.fingerprint_failed), shadowOf(dialog).getMessage().toString());
        // Cancel goes through the dialog's cancel listener, and the page gets code 6.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(lastScript().contains("success: 'false'") && lastScript().contains("codeError: 6"));
        assertFalse(dialog.isShowing());

        // With the key store provider removed, the next request fails with code 2.
        Security.removeProvider("AndroidKeyStore");
        bridge.getCredentials("auth");
        assertTrue(lastScript().contains("codeError: 2"));
    }

    @Test
    public void bioIdSettingsRules() throws Exception {
        launch();
        // Before sensor() no print is enrolled, so enabling is refused with code '0' and nothing
        // is stored: the setting reads back as null and getCredentials gives code 4.
        bridge.setBioIdSettings("true", "token-1", "hash-1");
        assertTrue(lastScript().contains("success: 'false'") && lastScript().contains("codeError: '0'"));
        bridge.getBioIdSettings();
        assertTrue(lastScript().contains("value: null,"));
        bridge.getCredentials("auth");
        assertTrue(lastScript().contains("codeError: 4"));

        sensor(true, true);
        // Turning the setting off needs no credentials and reads back as false, unlike the null of
        // a setting never made.
        bridge.setBioIdSettings("false", "", "");
        bridge.getBioIdSettings();
        assertTrue(lastScript().contains("value: false,"));
        saveCredentials("token-1", "hash-1");
        // Once credentials are saved, a second enable with new ones is refused with code '3', and
        // the first login stays.
        bridge.setBioIdSettings("true", "token-2", "hash-2");
        assertTrue(lastScript().contains("codeError: '3'"));
        assertEquals("token-1", AuthStorage.getLogin());

        bridge.resetBioIdSettings();
        assertTrue(lastScript().contains("reset_credentials_status"));
        bridge.getBioIdSettings();
        assertTrue(lastScript().contains("value: null,"));
        // The first delete succeeds after the reset, and a login written straight into the default
        // preferences, naming no account, is also deleted; a further delete with nothing left
        // fails with code 4.
        bridge.deleteLastCredentials();
        assertTrue(lastScript().contains("delete_last_credentials") && lastScript().contains("success: 'true'"));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("login", "no-account").commit();
        bridge.deleteLastCredentials();
        assertTrue(lastScript().contains("success: 'true'"));
        bridge.deleteLastCredentials();
        assertTrue(lastScript().contains("success: 'false'") && lastScript().contains("codeError: 4"));
    }

    @Test
    public void pinGivesCredentialsAndThirdWrongPinClearsIt() throws Exception {
        launch();
        // No PIN is set after launch, so it starts unavailable.
        assertEquals("{\"available\":false}", bridge.pinAvailable());
        // The password holds a quote, to check that it survives the JSON the bridge returns.
        assertEquals("{\"activated\":true}", bridge.activatePinAuth("1234", "token-1", "salt\"1"));
        // The PIN isn't stored as typed.
        assertNotEquals("1234", AuthStorage.getPin());
        assertEquals("{\"available\":true}", bridge.pinAvailable());
        assertEquals("salt\"1", new JSONObject(bridge.pinAuth("1234")).getString("password"));

        // A wrong PIN gives status 1, and the correct one in between resets the count: of the next
        // three wrong tries the first two give 1 and the third gives 2, after which the PIN is
        // gone and even the right one gets 1.
        assertEquals("{\"status\":1}", bridge.pinAuth("0000"));
        bridge.pinAuth("1234");
        assertEquals("{\"status\":1}", bridge.pinAuth("0000"));
        assertEquals("{\"status\":1}", bridge.pinAuth("0000"));
        assertEquals("{\"status\":2}", bridge.pinAuth("0000"));
        assertEquals("{\"available\":false}", bridge.pinAvailable());
        assertEquals("{\"status\":1}", bridge.pinAuth("1234"));

        // Deactivating after a fresh activation removes the PIN again, so it reads as unavailable.
        bridge.activatePinAuth("1234", "token-1", "salt-1");
        assertEquals("{\"deactivated\":true}", bridge.deactivatePinAuth());
        assertEquals("{\"available\":false}", bridge.pinAvailable());
    }
}
