/*
 * Exercises the JavaScript bridge methods of MainActivity under Robolectric. Each test starts the
 * activity with the inherited launch(), calls bridge methods, then checks the toasts, permission
 * requests, started intents, evaluated scripts and stored preferences that result. Many flows take
 * two steps: a bridge call asks for a permission, and the test replays the user's answer through
 * onRequestPermissionsResult. The shadow activity keeps started activities in a queue and every
 * read removes one entry, so the order of calls and reads matters. screen() drains the main looper
 * before each read so that posted work has already run.
 */
package com.epam.collection;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.CookieManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.storage.AuthStorage;
import app.storage.PushPreferences;
import ru.multibonus.program.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BridgeTest extends AppTest {
    /**
     * Single-element result arrays for onRequestPermissionsResult, one entry for the single
     * permission named in each replayed request.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    /**
     * Runs every queued main-looper task first, so posted work such as permission requests,
     * startActivity calls or review tasks has happened before the shadow is read.
     */
    private ShadowActivity screen() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity);
    }

    /**
     * Registers an invented resolvable activity for this exact intent, so package-manager lookups
     * find a handler. Without it the bridge shows the no-app dialog instead of starting anything.
     * Matching is per intent, which is why the map test registers the same geo URI the bridge
     * builds.
     */
    private void installAppFor(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.other";
        info.activityInfo.name = "com.example.other.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void qrScannerNeedsCameraAndPermission() {
        launch();
        bridge.openQRScanner();
        // With no camera feature declared, the scanner is refused at once: a toast plus a
        // cancelled qr_scanner_result script, and no permission request.
        assertEquals(activity.getString(R.string.camera_not_available_message), ShadowToast.getTextOfLatestToast());
        assertTrue(lastScript().contains("qr_scanner_result") && lastScript().contains("cancelled: true"));

        // Once the camera feature exists, the same call asks for CAMERA with request code 100.
        // Only after the grant is replayed does it start CaptureActivity for result, with code 21.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        bridge.openQRScanner();
        assertEquals(100, screen().getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, GRANTED);
        ShadowActivity.IntentForResult scan = screen().getNextStartedActivityForResult();
        assertEquals(21, scan.requestCode);
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        // A denied answer ends the flow by telling the page the scan was cancelled rather than
        // starting the scanner.
        bridge.openQRScanner();
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, DENIED);
        assertTrue(lastScript().contains("cancelled: true"));
    }

    @Test
    public void galleryPickerAndCameraCaptureOnceThePermissionIsGranted() {
        launch();
        bridge.openStoragePhotoChooserAndroidApp();
        // The gallery picker starts immediately, with ACTION_PICK and code 101, with no permission
        // step read in between.
        ShadowActivity.IntentForResult gallery = screen().getNextStartedActivityForResult();
        assertEquals(101, gallery.requestCode);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());

        bridge.openCameraPhotoChooserAndroidApp();
        // The request code the camera path used is read back rather than fixed, and both replies
        // reuse it.
        int asked = screen().getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(asked, new String[]{Manifest.permission.CAMERA}, DENIED);
        // After a denial, the next started-for-result intent is the system permission-request
        // action, not the camera.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, screen().getNextStartedActivityForResult().intent.getAction());

        // The application shadow is granted CAMERA before the second reply, so the shadow's
        // permission state agrees with the GRANTED result. The camera capture then starts with
        // code 111.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked, new String[]{Manifest.permission.CAMERA}, GRANTED);
        ShadowActivity.IntentForResult camera = screen().getNextStartedActivityForResult();
        assertEquals(111, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    }

    @Test
    public void apkDownloadOpensTheInstallerAndIsCancelledOnDestroy() {
        launch();
        String url = "https://rewards.example/files/app.apk";
        bridge.downloadApk(url);
        // downloadApk first asks for WRITE_EXTERNAL_STORAGE with code 101. The download is
        // enqueued only after the grant is replayed.
        assertEquals(101, screen().getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, GRANTED);

        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        // The first enqueued request is at index 0. Marking it successful and broadcasting
        // ACTION_DOWNLOAD_COMPLETE with id 0 drives the completion path, which starts a view
        // intent with the APK MIME type.
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(Uri.parse(url), shadowOf(request).getUri());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        Intent installer = screen().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());

        // A second call enqueues a second request (count 2). Tearing the activity down through
        // pause, stop and destroy removes it, so getRequest(1) reads back null.
        bridge.downloadApk(url);
        assertEquals(2, downloads.getRequestCount());
        controller.pause().stop().destroy();
        assertNull(downloads.getRequest(1));
    }

    @Test
    public void analyticsCallsReachTheAnalyticsService() {
        launch();
        bridge.logEvent("purchase", "{\"sum\":5,\"shop\":\"A\"}");
        // The malformed JSON here does not stop the call: the event is still logged, with an empty
        // bundle.
        bridge.logEvent("opened", "{broken");
        bridge.setUserId("user-7");
        bridge.setUserProperty("tier", "gold");
        // Analytics calls are read from the FirebaseAnalytics log tag after the looper drains. Log
        // order follows call order, so indexes 0 to 3 match the four bridge calls.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<>();
        ShadowLog.getLogsForTag("FirebaseAnalytics").forEach(item -> calls.add(item.msg));
        assertTrue(calls.get(0).startsWith("logEvent purchase") && calls.get(0).contains("sum=5") && calls.get(0).contains("shop=A"));
        assertEquals("logEvent opened Bundle[{}]", calls.get(1));
        assertEquals("setUserId user-7", calls.get(2));
        assertEquals("setUserProperty tier=gold", calls.get(3));
    }

    @Test
    public void sessionCalls() {
        launch();
        // markAsSignedIn sets the activity's signedIn flag. onSessionExpire moves the push state
        // from 1 to 2.
        bridge.markAsSignedIn();
        assertTrue(activity.signedIn);
        PushPreferences prefs = PushPreferences.getInstance(activity);
        prefs.applyState(1, activity);
        bridge.onSessionExpire();
        assertEquals(2, prefs.getState());
        // A cookie is set for the server host so that the logout call can be seen clearing it.
        CookieManager.getInstance().setCookie("https://rewards.example", "session=1");
        bridge.getUserLogout();
        assertNull(CookieManager.getInstance().getCookie("https://rewards.example"));
        // minimizeApp finishes the activity.
        bridge.minimizeApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationCalls() throws Exception {
        launch();
        // A true answer starts nothing. A false answer and onNotificationStateChange each open
        // this app's notification settings, which is why the loop reads two settings intents.
        bridge.onPopUpButtonClick(true);
        assertNull(screen().getNextStartedActivity());
        bridge.onPopUpButtonClick(false);
        bridge.onNotificationStateChange();
        for (int i = 0; i < 2; i++) {
            Intent settings = screen().getNextStartedActivity();
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
            assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        }
        PushPreferences prefs = PushPreferences.getInstance(activity);
        // On a fresh launch, getNotificationInfo returns JSON whose token and appId match
        // PushPreferences, with both permissionGranted and pushTokenChanged true.
        JSONObject info = new JSONObject(bridge.getNotificationInfo());
        assertEquals(prefs.getDeviceToken(), info.getString("deviceToken"));
        assertEquals(prefs.getAppId(), info.getString("appId"));
        assertTrue(info.getBoolean("permissionGranted") && info.getBoolean("pushTokenChanged"));

        // The report URL passed by the page is stored in AuthStorage.
        bridge.sendPushNotificationsSettings("https://push.example/report");
        assertEquals("https://push.example/report", AuthStorage.getPushDeliveryReportUrl());
        bridge.sendPushInfo("opened");
        assertTrue(lastScript().contains("get_push_info") && lastScript().contains("pushInfo: 'opened'"));
    }

    @Test
    public void outsideAppsOpenOrAnErrorShows() {
        launch();
        // onAddReferal opens the phone-contacts picker with code 777. Clearing the queue
        // afterwards means the later null check sees only new starts.
        bridge.onAddReferal();
        ShadowActivity.IntentForResult contacts = screen().getNextStartedActivityForResult();
        assertEquals(777, contacts.requestCode);
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contacts.intent.getData());
        screen().clearNextStartedActivities();

        // With no handler registered, the dialer and a generic action intent each show the no-app
        // alert and start nothing.
        bridge.openDialerAndroidApp("+79990001122");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_message_no_app), shadowOf(error).getMessage().toString());
        error.dismiss();
        bridge.openIntent("android.settings.WIFI_SETTINGS");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(screen().getNextStartedActivity());

        installAppFor(new Intent(Intent.ACTION_DIAL));
        // After installAppFor, each call starts its intent. The dialer gets a tel: URI. The map
        // gets a geo query with the address URI-encoded, and its empty second argument adds
        // nothing. The mail intent carries the address as the first EXTRA_EMAIL entry.
        bridge.openDialerAndroidApp("+79990001122");
        assertEquals("tel:+79990001122", screen().getNextStartedActivity().getDataString());
        Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode("Moscow, Arbat 1")));
        installAppFor(map);
        bridge.openMapAndroidApp("Moscow, Arbat 1", "");
        assertEquals(map.getData(), screen().getNextStartedActivity().getData());
        installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:")));
        bridge.openEmailAndroidApp("help@rewards.example");
        assertEquals("help@rewards.example", screen().getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // No handler is registered for this URL, yet openURL still starts an intent carrying it.
        bridge.openURL("https://partner.example/");
        assertEquals("https://partner.example/", screen().getNextStartedActivity().getDataString());
    }

    @Test
    public void pageInfoCalls() {
        launch();
        // These getters return their values directly to the page. The platform and app-version
        // calls instead reply through a script.
        assertEquals("{ \"nightMode\": \"off\" }", bridge.getNightMode());
        assertEquals("ef", bridge.getFrontendVersion());
        assertEquals("https://rewards.example", bridge.getServerHost());
        bridge.getUserPlatform();
        assertTrue(lastScript().contains("user_platform") && lastScript().contains("platform: 'android'"));
        bridge.bringPlatformAppVersion();
        assertTrue(lastScript().contains("app_version") && lastScript().contains("version: '1.0.1'"));
        bridge.copyToClipboard("CODE-1");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("CODE-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The authorization page switches the status bar to its own color, and destroying it
        // restores the light app color.
        bridge.authorizationPageLoaded();
        assertEquals(ContextCompat.getColor(activity, R.color.statusBarAuthorizationColor), activity.getWindow().getStatusBarColor());
        bridge.authorizationPageDestroy();
        assertEquals(ContextCompat.getColor(activity, R.color.statusBarAppColorLight), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void ratingRunsThePlayReviewFlowUnlessTheUserSaidNoThanks() throws Exception {
        launch();
        List<ReviewInfo> launched = new ArrayList<>();
        // The activity's private reviewManager field is replaced by reflection with a
        // FakeReviewManager that records each launched flow, so the test can count review
        // launches.
        Field reviewManager = MainActivity.class.getDeclaredField("reviewManager");
        reviewManager.setAccessible(true);
        reviewManager.set(activity, new FakeReviewManager(activity) {
            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                launched.add(reviewInfo);
                return super.launchReviewFlow(activity, reviewInfo);
            }
        });
        bridge.openRatingDialog();
        // Draining the looper lets the review request and launch tasks finish before counting.
        screen();
        assertEquals(1, launched.size());
        // After onNoThanks, the rating block is stored in PushPreferences. A second request then
        // launches nothing, so the count stays at 1.
        activity.onNoThanks();
        bridge.openRatingDialog();
        screen();
        assertEquals(1, launched.size());
        assertTrue(PushPreferences.getInstance(activity).isBlockRateDialog());
    }
}
