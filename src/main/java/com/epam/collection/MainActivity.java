/*
 * Hosts the app's single-page web interface in a SafeWebView loaded from bundled assets and
 * connects it to native device features. Page scripts call NativeBridge, registered as the android
 * object; its methods move to the UI thread and start activities, permission requests, biometric
 * or PIN checks. Results return through onActivityResult, onRequestPermissionsResult and
 * FingerprintCallback and are pushed into the page as JsEventScripts scripts via dispatchToWeb.
 * Lifecycle callbacks step a numeric state in PushPreferences and pause or resume the WebView.
 * Deep links are kept as a DeeplinkHistory extra on the current intent and loaded into the page
 * once, when it finishes loading or the activity resumes.
 */
package com.epam.collection;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.epam.collection.customviews.webview.SafeWebView;
import com.epam.collection.debug.DebugDrawerFragment;
import com.epam.collection.deeplinks.DeeplinkHistory;
import com.epam.collection.extentions.IntentKt;
import com.epam.collection.fingerprint.FingerprintAPI;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.integration.android.IntentIntegrator;
import com.my.tracker.MyTracker;

import analytics.ReferrerTracker;
import biometrics.CryptoUtils;
import biometrics.FingerprintHelper;
import biometrics.FingerprintUtils;
import config.BuildFlags;
import platform.PlatformUtils;
import review.AppRateListener;
import review.PushEvent;
import review.RateDialog;
import review.ThanksDialog;
import review.ThanksForReviewListener;
import ru.multibonus.program.R;
import services.ApkDownloader;
import services.PushRegistrar;
import services.SslHandler;
import app.storage.AuthStorage;
import app.storage.EndpointLoader;
import app.storage.EndpointStore;
import app.storage.JsEventScripts;
import app.storage.NotificationInfo;
import app.storage.PushPreferences;
import websettings.WebViewSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;

import kotlin.Unit;

/**
 * Implements FingerprintHelper.FingerprintListener (onAuthReset, onAuthCancelled) and
 * AppRateListener (onRateResult, onLater, onNoThanks). Most fields are created in onCreate, and
 * bridge, lifecycle and result callbacks use them without null checks, so none of those paths may
 * run before onCreate.
 */
public class MainActivity extends AppCompatActivity implements FingerprintHelper.FingerprintListener, AppRateListener {

    /**
     * Pending WebView file chooser callback, set in onShowFileChooser. It is answered by the
     * request-121 result, a permission failure or a launch error, and is nulled afterwards so a
     * later chooser never reuses it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private Uri photoUri;
    /**
     * Set by openQRScanner before the camera permission check, so the request-100 permission
     * result knows to start the QR scan rather than the image chooser; cleared once that result is
     * handled.
     */
    private boolean qrScanRequested;
    /**
     * ZXing scanner configured in onCreate for QR codes only, with request code 21, which the
     * first block of onActivityResult matches.
     */
    private IntentIntegrator qrScanner;

    //    Web part
    private SafeWebView webView;
    /**
     * Holds the numeric lifecycle state (0 to 3), which is stepped in onCreate, onPause, onResume
     * and the session bridge calls. Also holds the push token and the notification and rate dialog
     * flags.
     */
    private PushPreferences prefs;
    private EndpointStore endpointStore;
    /**
     * Used here only for the device id reported by buildNotificationInfo.
     */
    private EndpointLoader deviceInfoProvider;
    private App app;

    /**
     * Created by downloadApk and started either at once or from the request-101 permission result;
     * cancelled and dropped in onDestroy.
     */
    private ApkDownloader apkDownloader;

    private ReferrerTracker referrerTracker;
    /**
     * Created lazily by startBiometricAuth and then reused; onStop and onAuthCancelled cancel its
     * running authentication.
     */
    private FingerprintCallback fingerprintCallback;
    FingerprintHelper fingerprintHelper;
    /**
     * Token from the last getCredentials call, handed to fingerprintHelper just before the
     * fingerprint dialog is shown.
     */
    String pendingAuthorizationToken;

    /**
     * Written only by the bridge's markAsSignedIn and markAsSignedOut.
     */
    boolean signedIn;
    private ReviewManager reviewManager;

    /**
     * Always this activity once onCreate has run; used as the Activity for dialogs, package
     * queries and status bar colours.
     */
    private Activity currentActivity;
    private PushRegistrar pushRegistrar;
    private RateDialog rateDialog;
    private ThanksDialog thanksDialog;

    /**
     * Forwards the thanks dialog's close and rate-now buttons to pushRegistrar; attached to
     * thanksDialog in onCreate.
     */
    private final ThanksForReviewListener thanksListener = new ThanksForReviewListener() {

        @Override
        public void onClosed() {
            pushRegistrar.onDialogClosed();
        }

        @Override
        public void onRateNowClicked() {
            pushRegistrar.onDialogConfirmed();
        }
    };

    /**
     * Lists browsers that can show Custom Tabs. It first takes every activity that can view a
     * browsable http uri, then keeps only those whose package also resolves the Custom Tabs
     * service action. An empty list makes openExternalUrl fall back to a plain ACTION_VIEW intent.
     */
    public ArrayList<ResolveInfo> getCustomTabBrowsers() {
        PackageManager pm = currentActivity.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent()
                        .setAction(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.fromParts("http", "", null)),
                0);
        ArrayList<ResolveInfo> packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : activities) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            // A null service resolve means this browser has no Custom Tabs support, so it is
            // skipped.
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info);
            }
        }
        return packagesSupportingCustomTabs;
    }

    /**
     * Builds versionName.versionCode, so name 3.1 and code 45 give 3.1.45. If the package lookup
     * fails, 0.0 is reported instead.
     */
    private String getAppVersion() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return (pInfo != null) ? pInfo.versionName + "." + pInfo.versionCode : "0.0";
    }

    public void refreshNotificationSetting() {
        // Posted to the UI thread so callers on any thread can use it.
        runOnUiThread(this::sendNotificationSetting);
    }

    private String getDarkModeState() {
        // Masks the night bits out of uiMode; only UI_MODE_NIGHT_YES reports on, and undefined
        // counts as off.
        int mode = currentActivity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (mode) {
            case Configuration.UI_MODE_NIGHT_YES:
                return "on";
            case Configuration.UI_MODE_NIGHT_NO:
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            default:
                return "off";
        }
    }

    public int getStatusBarHeight() {
        // Looks up the platform's status_bar_height dimen by name. A missing resource gives id 0,
        // and the method then returns 0 pixels.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public void refreshPushState() {
        pushRegistrar.checkNotificationState();
    }

    /**
     * The geo scheme with coordinates 0,0 and a q parameter asks the map app to search for the
     * text. Uri.encode escapes it, so Main St 5 becomes geo:0,0?q=Main%20St%205.
     */
    private String buildGeoUri(String address) {
        return "geo:0,0?q=" + Uri.encode(address);
    }

    @Override
    public void onRateResult(PushEvent pushEvent) {
        thanksDialog.show();
    }

    @Override
    public void onLater() {

    }

    public void registerPushToken() {
        // The token arrives asynchronously; onPushTokenReceived stores it and records whether it
        // differs from the stored one.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this::onPushTokenReceived);
    }

    @Override
    public void onNoThanks() {
        // Persists the refusal; openRatingDialog checks this flag and returns before calling the
        // review API.
        prefs.setBlockRateDialog(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        //qr scanner callback
        if (requestCode == 21) {
            if (resultCode == RESULT_OK) {
                // A successful scan passes false (no error) and the decoded contents to the page.
                dispatchToWeb(JsEventScripts.qrScannerScript(false, IntentIntegrator.parseActivityResult(resultCode, intent).getContents()));
            } else {
                // A cancel or failure reports an error with no contents.
                dispatchToWeb(JsEventScripts.qrScannerScript(true, null));
            }
        }

        if (requestCode == 121) {
            if (resultCode == RESULT_OK) {
                // When no chooser callback is pending, nothing is delivered and the method returns
                // before the temp photo cleanup.
                if (filePathCallback == null) {
                    return;
                }
                // A returned intent means a file was picked from a content provider rather than
                // shot with the camera, so the prepared photo file is unused and is deleted
                // afterwards.
                if (intent != null) {
                    Uri[] resultsArray = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                    try {
                        // Opening and closing a read descriptor on the first uri checks that the
                        // file is readable before the page gets it. A null or empty result also
                        // throws here, lands in the catch and delivers an empty array.
                        getContentResolver().openFileDescriptor(resultsArray[0], "r").close();
                        filePathCallback.onReceiveValue(resultsArray);
                    } catch (Exception e) {
                        Toast.makeText(this.getApplicationContext(), R.string.file_not_available_message, Toast.LENGTH_SHORT).show();
                        if (filePathCallback != null) {
                            filePathCallback.onReceiveValue(new Uri[]{});
                        }
                    }
                    filePathCallback = null;
                    deleteTempFile(photoUri);
                } else {
                    // A null intent with RESULT_OK is the camera path: the image was written to
                    // photoUri through EXTRA_OUTPUT, so that uri is delivered and the file is
                    // kept.
                    filePathCallback.onReceiveValue(new Uri[]{photoUri});
                    filePathCallback = null;
                }
            } else {
                // On a cancelled chooser the page gets an empty array, so its input resets, and
                // the unused photo file is removed.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(new Uri[]{});
                    filePathCallback = null;
                }
                deleteTempFile(photoUri);
            }
        }

        if (resultCode == RESULT_OK) {
            Bitmap thumbnail = null;
            switch (requestCode) {
                // Contact pick: reads the NUMBER column of the first row and sends it to the page;
                // the value -1 shows an error toast instead.
                case 777:
                    if (intent != null) {
                        Uri contactUri = intent.getData();
                        if (contactUri != null) {
                            Cursor cur = getContentResolver().query(contactUri, null, null, null, null);
                            try {
                                if (cur != null && cur.getCount() > 0) {
                                    if (cur.moveToFirst()) {
                                        String phone = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                        if (phone.equals(String.valueOf(-1))) {
                                            Toast.makeText(this.getApplicationContext(), R.string.pick_referer_error_toast, Toast.LENGTH_SHORT).show();
                                        } else {
                                            dispatchToWeb(JsEventScripts.phoneNumberScript(phone));
                                        }
                                    }
                                }
                            } finally {
                                if (cur != null) cur.close();
                            }
                        }
                    }
                    // falls through: the picked uri is also read as an image
                case 101:
                    // Decodes the picked uri into a bitmap; read errors are only logged.
                    if (intent != null) {
                        try {
                            Uri selectedImageURI = intent.getData();
                            if (selectedImageURI != null) {
                                InputStream input = getContentResolver().openInputStream(selectedImageURI);
                                thumbnail = BitmapFactory.decodeStream(input);
                                input.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // A camera capture started without EXTRA_OUTPUT returns its image, if any, in the
                // data extra read below.
                case 111:
                    break;
                default:
                    return;
            }
            // When a data extra holds a bitmap, as camera apps return for a capture, it replaces
            // the decoded image.
            if (intent != null && intent.getExtras() != null && intent.getExtras().get("data") != null) {
                thumbnail = (Bitmap) intent.getExtras().get("data");
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. AuthStorage is initialised before any bridge call can read it, and
        // the helpers and dialogs are built before setupWebView so callbacks from the page find
        // them. The layout is chosen by BuildFlags.DEBUG, and both layouts must contain
        // safeWebView and root_view. The launch intent goes through onNewIntent last, so push
        // codes and deep links on a fresh start are handled the same way as later intents.
        super.onCreate(savedInstanceState);
        AuthStorage.init(this);
        currentActivity = this;
        referrerTracker = ReferrerTracker.FACTORY.create(getApplication());
        reviewManager = ReviewManagerFactory.create(this);
        prefs = PushPreferences.getInstance(this);
        endpointStore = EndpointStore.FACTORY.create(this);
        deviceInfoProvider = new EndpointLoader(this);
        app = App.getInstance();
        pushRegistrar = new PushRegistrar(currentActivity);
        rateDialog = new RateDialog(currentActivity);
        rateDialog.setAppRateListener(this);
        thanksDialog = new ThanksDialog(currentActivity);
        thanksDialog.setListener(thanksListener);
        fingerprintHelper = new FingerprintHelper(this);

        if (BuildFlags.DEBUG) {
            setContentView(R.layout.activity_main_debug);
        } else {
            setContentView(R.layout.activity_main);
        }
        applyStatusBarStyle(this, R.color.statusBarSplashColor, true);
        setupWebView();
        registerPushToken();
        // Every launch starts in state 2, whatever state was stored before.
        if (prefs.getState() != 2) {
            prefs.applyState(2, this);
        }
        // Request code 21 ties the scan result to the first block of onActivityResult.
        qrScanner = new IntentIntegrator(this);
        qrScanner.setRequestCode(21);
        qrScanner.setDesiredBarcodeFormats(BarcodeFormat.QR_CODE.toString());
        qrScanner.setPrompt(getString(R.string.qr_scanner_promt));

        observeKeyboardLayout();
        onNewIntent(getIntent());
    }


    @Override
    protected void onDestroy() {
        // Dismisses the dialogs so they do not outlive the window, and stops any running APK
        // download.
        super.onDestroy();
        thanksDialog.dismissIfShowing();
        rateDialog.dismissIfShowing();

        if (apkDownloader != null) {
            apkDownloader.cancel();
            apkDownloader = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity only on a maintenance page. Otherwise the fingerprint dialog is
        // dismissed, the page gets a back event to handle its own navigation, and returning true
        // consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.fingerprintHelper.dismiss();
            dispatchToWeb(JsEventScripts.backEventScript());
            if (webView != null) {
                String url = webView.getUrl();
                // Only a URL containing maintenance falls through to the default handling, which
                // finishes the activity.
                if (url != null && !url.isBlank() && url.contains("maintenance")) {
                    return super.onKeyDown(keyCode, event);
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, which sendAuthCode, hasBranchUrl and
        // handleBranchUrls rely on.
        setIntent(intent);

        Bundle extras = intent.getExtras();

        // A code extra is forwarded to the page as push info and then removed from the intent by
        // sendAuthCode.
        if (extras != null && extras.containsKey("code")) {
            runOnUiThread(() -> sendAuthCode(extras));
        }

        Uri deepLinkData = intent.getData();

        if (deepLinkData != null) {
            String deepLinkHost = deepLinkData.getHost();
            // Only links whose host is the app domain or a subdomain of it get a branch_url_key
            // extra here. Other hosts get one only if the dynamic link parser below resolves a
            // link.
            if (deepLinkHost != null && isAppHost(deepLinkHost)) {
                intent.putExtra(
                        "branch_url_key",
                        DeeplinkHistory.create(
                                endpointStore,
                                deepLinkData.toString()
                        )
                );
            }
        }
        // Runs for every intent. When a dynamic link resolves, attachBranchUrl overwrites the
        // branch_url_key extra with the resolved uri; parse errors are ignored.
        handleDeeplinkIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();

        // FLAG_SECURE keeps the window contents out of screenshots and the recent-apps thumbnail
        // while the activity is paused; onResume clears it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // Sends buffered MyTracker events before the app may go to the background.
        MyTracker.flush();
        app.onActivityPaused();
        if (webView != null) {
            webView.pauseWebViewTimers();
            webView.pauseWebView();
            // Pausing steps state 1 to 0 and state 2 to 3, and onResume reverses both. Because the
            // first step never produces 2, the two checks never chain within one call.
            if (prefs.getState() == 1) {
                prefs.applyState(0, this);
            }
            if (prefs.getState() == 2) {
                prefs.applyState(3, this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // qrScanRequested tells which flow asked. It is cleared after use, so the next
                // grant goes to the chooser.
                if (qrScanRequested) {
                    qrScanner.initiateScan();
                    qrScanRequested = false;
                } else {
                    try {
                        // A failed chooser launch still answers the pending WebView callback with
                        // an empty array and removes the temp file.
                        launchCameraChooser();
                    } catch (Exception e) {
                        Toast.makeText(this.getApplicationContext(), this.getString(R.string.file_chooser_error_message), Toast.LENGTH_LONG).show();
                        if (filePathCallback != null) {
                            filePathCallback.onReceiveValue(new Uri[]{});
                            filePathCallback = null;
                        }
                        deleteTempFile(photoUri);
                    }
                }
            } else {
                // When the camera is denied, a QR request reports an error to the page. The image
                // chooser instead falls back to the gallery-only chooser, which still answers the
                // pending callback through request 121.
                if (qrScanRequested) {
                    dispatchToWeb(JsEventScripts.qrScannerScript(true, null));
                    qrScanRequested = false;
                } else {
                    launchGalleryChooser();
                }
            }
        } else if (requestCode == 101) {
            // apkDownloader may have been cleared by onDestroy, hence the null check.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && apkDownloader != null) {
                apkDownloader.start();
            }
        } else if (requestCode == 111 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCameraCapture();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the FLAG_SECURE set in onPause.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        app.onActivityResumed();
        if (webView != null) {
            webView.resumeWebViewTimers();
            webView.resumeWebView();
            if (prefs.getState() == 0) {
                prefs.applyState(1, this);
            }
            if (prefs.getState() == 3) {
                prefs.applyState(2, this);
            }
            // Deep links saved while the activity was away are loaded once the WebView exists.
            // handleBranchUrls removes the extra, so onPageFinished does not load them a second
            // time.
            if (hasBranchUrl()) {
                handleBranchUrls();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops a running fingerprint scan when the activity is no longer visible, provided the
        // fingerprint permission is held.
        if (fingerprintCallback != null && FingerprintUtils.hasFingerprintPermission(this)) {
            fingerprintCallback.cancelAuthentication();
        }
    }

    @Override
    public void onAuthReset() {
    }

    @Override
    public void onAuthCancelled() {
        // The user closed the fingerprint dialog, so the scan is cancelled and the page gets a
        // failed credentials result with code 6.
        fingerprintCallback.cancelAuthentication();
        dispatchToWeb(JsEventScripts.credentialsScript(
                "false",
                "",
                "",
                "Отменено пользователем", 6)
        );
    }

    public void checkNotificationStatus() {
        // Compares the system notification setting with the stored one. An unchanged value is
        // resent to the page; a changed value is stored first and sent only when the pop-up flag
        // is set.
        boolean newState = NotificationManagerCompat.from(this).areNotificationsEnabled();
        if (newState == prefs.isNotificationsEnabled()) {
            refreshNotificationSetting();
        } else {
            prefs.setNotificationsEnabled(newState);
            if (prefs.isPopUpShown()) {
                refreshNotificationSetting();
            }
        }
    }

    /**
     * Custom callback
     */
    public class FingerprintCallback extends FingerprintManager.AuthenticationCallback {

        private final Context context;
        /**
         * A new signal is made for each authentication, so cancelAuthentication stops only the
         * latest scan; it is null before the first start.
         */
        CancellationSignal cancellationSignal;

        FingerprintCallback(Context context) {
            this.context = context;
        }

        void cancelAuthentication() {
            if (cancellationSignal != null) cancellationSignal.cancel();
        }

        void startAuthentication(FingerprintManager.CryptoObject cryptoObject) {
            cancellationSignal = new CancellationSignal();
            // The cipher inside cryptoObject is the one onAuthenticationSucceeded later uses to
            // decrypt the stored password.
            FingerprintUtils.getFingerprintManager(context).authenticate(cryptoObject, cancellationSignal, 0, this, null);
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            // Errors and help hints are shown only in the fingerprint dialog; the page hears only
            // of success or a decrypt failure.
            fingerprintHelper.showMessage(errString.toString());
        }

        @Override
        public void onAuthenticationFailed() {
            fingerprintHelper.showFailed();
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            fingerprintHelper.showMessage(helpString.toString());
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            // The authenticated cipher decrypts the password stored in AuthStorage. Success sends
            // login and password with code -2. A security error or missing data sends code 7, and
            // the password is still null then because decrypt did not return.
            Cipher cipher = result.getCryptoObject().getCipher();
            String cipherPassword = AuthStorage.getEncryptedPassword();
            String login = AuthStorage.getLogin();
            String password = null;
            try {
                password = CryptoUtils.decrypt(cipherPassword, cipher);
                fingerprintHelper.showSuccess();
                dispatchToWeb(JsEventScripts.credentialsScript("true", login, password, "", -2));
            } catch (GeneralSecurityException | NullPointerException e) {
                dispatchToWeb(JsEventScripts.credentialsScript("false", login, password, "", 7));
            }
        }
    }

    /**
     * JS bridge and Fingerprint
     */
    public class NativeBridge {
        @SuppressLint("UnsupportedChromeOsCameraSystemFeature")
        @JavascriptInterface
        public void openQRScanner() {
            // Without a camera the page gets an error result at once. With one, the flag is set
            // first, so a later grant of request 100 starts the scan.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                qrScanRequested = true;
                if (hasCameraPermission()) {
                    qrScanner.initiateScan();
                }
            } else {
                Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.camera_not_available_message), Toast.LENGTH_LONG).show();
                dispatchToWeb(JsEventScripts.qrScannerScript(true, null));
            }
        }

        @JavascriptInterface
        public void onPopUpButtonClick(boolean flag) {
            // A false flag makes pushRegistrar recheck the notification state; true does nothing.
            runOnUiThread(() -> {
                if (!flag) {
                    refreshPushState();
                }
            });
        }

        @JavascriptInterface
        public void openCameraPhotoChooserAndroidApp() {
            // Goes to the request-111 capture path, asking for the camera permission first if
            // needed.
            openCameraCapture();
        }

        @JavascriptInterface
        public void openStoragePhotoChooserAndroidApp() {
            openGalleryPicker();
        }

        @JavascriptInterface
        public void downloadApk(String url) {
            runOnUiThread(() -> {
                // Replaces any earlier downloader. Without storage permission, the download waits
                // for the request-101 permission result.
                apkDownloader = new ApkDownloader(MainActivity.this, url);
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    apkDownloader.start();
                } else {
                    MainActivity.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                }
            });
        }

        @JavascriptInterface
        public void getBioIdSettings() {
            runOnUiThread(() -> {
                // Reports true or false when the settings were saved, and the string null when
                // they never were.
                if (AuthStorage.isBioIdSettingsSaved()) {
                    dispatchToWeb(JsEventScripts.bioIdSettingsScript(String.valueOf(AuthStorage.isBioIdEnabled())));
                } else {
                    dispatchToWeb(JsEventScripts.bioIdSettingsScript("null"));
                }
            });
        }

        @JavascriptInterface
        public void getBiometryStatus() {
            runOnUiThread(() -> {
                // Three outcomes: no hardware or any exception gives not_available, hardware
                // without enrolled fingerprints gives disabled, enrolled fingerprints give
                // available.
                try {
                    if (!FingerprintAPI.isHardwareDetected(MainActivity.this)) {
                        dispatchToWeb(JsEventScripts.biometryStatusScript("not_available", ""));
                    } else if (FingerprintAPI.hasEnrolledFingerprints(MainActivity.this)) {
                        dispatchToWeb(JsEventScripts.biometryStatusScript("available", "android_fingerprint"));
                    } else {
                        dispatchToWeb(JsEventScripts.biometryStatusScript("disabled", "android_fingerprint"));
                    }
                } catch (Exception e) {
                    dispatchToWeb(JsEventScripts.biometryStatusScript("not_available", ""));
                }
            });
        }

        @JavascriptInterface
        public void getCredentials(String authorizationToken) {
            runOnUiThread(() -> {
                // The token is stored before the checks so startBiometricAuth can pass it to the
                // dialog; both failure branches send code 4.
                pendingAuthorizationToken = authorizationToken;
                if (AuthStorage.isBioIdEnabled()) {
                    if (AuthStorage.hasSavedPassword()) {
                        startBiometricAuth();
                    } else {
                        dispatchToWeb(JsEventScripts.credentialsScript("false", "", "", "Пароль не найден", 4));
                    }
                } else {
                    dispatchToWeb(JsEventScripts.credentialsScript("false", "", "", "Пароль не найден", 4));
                }
            });
        }

        @JavascriptInterface
        public void deleteLastCredentials() {
            // Runs on the bridge thread; dispatchToWeb posts the reply to the UI thread.
            if (AuthStorage.deleteCredentials()) {
                dispatchToWeb(JsEventScripts.deleteLastCredentialsScript("true", "", -2));
            } else {
                dispatchToWeb(JsEventScripts.deleteLastCredentialsScript("false", "Пароль не найден", 4));
            }
        }

        @JavascriptInterface
        public void logEvent(String name, String params) {
            runOnUiThread(() -> logEventOnUi(name, params));
        }

        @JavascriptInterface
        public void markAsSignedIn() {
            signedIn = true;
        }

        @JavascriptInterface
        public void markAsSignedOut() {
            signedIn = false;
        }

        @JavascriptInterface
        public void onNotificationStateChange() {
            runOnUiThread(MainActivity.this::refreshPushState);
        }

        @JavascriptInterface
        public void minimizeApp() {
            runOnUiThread(MainActivity.this::finish);
        }

        @JavascriptInterface
        public void onSessionExpire() {
            runOnUiThread(() -> {
                // Session expiry and logout both move state 1 to 2 and leave other states
                // unchanged.
                if (prefs.getState() == 1) {
                    prefs.applyState(2, MainActivity.this);
                }
            });
        }

        @JavascriptInterface
        public void getUserLogout() {
            runOnUiThread(() -> {
                if (prefs.getState() == 1) {
                    prefs.applyState(2, MainActivity.this);
                }
                if (webView != null) {
                    // Session cookies are removed and then flushed to persistent storage, so the
                    // removal survives a restart.
                    CookieManager.getInstance().removeSessionCookies(null);
                    CookieManager.getInstance().flush();
                }
            });
        }

        @JavascriptInterface
        public void onAddReferal() {
            runOnUiThread(MainActivity.this::openContactPicker);
        }

        @JavascriptInterface
        public void openIntent(String intentString) {
            runOnUiThread(() -> openIntentOnUi(intentString));
        }

        @JavascriptInterface
        public void openDialerAndroidApp(String phone) {
            dialPhone(phone);
        }

        @JavascriptInterface
        public void openEmailAndroidApp(String email) {
            composeEmail(email);
        }

        @JavascriptInterface
        public String pinAvailable() {
            // Answers synchronously whether a non-empty PIN is stored.
            return JsEventScripts.availableJson(!TextUtils.isEmpty(AuthStorage.getPin()));
        }

        @JavascriptInterface
        public String activatePinAuth(final String pin, final String authToken, final String pinSalt) {
            try {
                String encryptedPin = CryptoUtils.encrypt(pin);
                String encryptedSalt = CryptoUtils.encrypt(pinSalt);
                boolean isActivated = AuthStorage.setPin(encryptedPin)
                        && AuthStorage.setAuthToken(authToken)
                        && AuthStorage.setAuthSalt(encryptedSalt);
                return JsEventScripts.activatedJson(isActivated);
            } catch (Exception e) {
                return JsEventScripts.activatedJson(false);
            }
        }

        @JavascriptInterface
        public String deactivatePinAuth() {
            try {
                // The attempt counter is reset before the values are cleared, so it stays at 0
                // even when a clear fails.
                AuthStorage.setPinAttempts(0);
                boolean isDeactivated = AuthStorage.setPin(null)
                        && AuthStorage.setAuthToken(null)
                        && AuthStorage.setAuthSalt(null);
                return JsEventScripts.deactivatedJson(isDeactivated);
            } catch (Exception e) {
                return JsEventScripts.deactivatedJson(false);
            }
        }

        @JavascriptInterface
        public String pinAuth(final String pin) {
            int pinAttempts = AuthStorage.getPinAttempts();
            String encryptedPin = AuthStorage.getPin();
            Cipher cipher = CryptoUtils.getCryptoObject().getCipher();
            try {
                if (TextUtils.equals(pin, CryptoUtils.decrypt(encryptedPin, cipher))) {
                    String authToken = AuthStorage.getAuthToken();
                    if (authToken == null) {
                        throw new IllegalStateException();
                    }
                    String authSalt = CryptoUtils.decrypt(AuthStorage.getAuthSalt(), cipher);
                    AuthStorage.setPinAttempts(0);
                    return JsEventScripts.credentialsJson(0, authToken, authSalt);
                } else {
                    if (pinAttempts >= 2) {
                        AuthStorage.setPin(null);
                        AuthStorage.setPinAttempts(0);
                        return JsEventScripts.statusJson(2);
                    }
                    AuthStorage.setPinAttempts(pinAttempts + 1);
                    return JsEventScripts.statusJson(1);
                }
            } catch (GeneralSecurityException e) {
                // A decryption error returns status 1 like a mismatch, but leaves the attempt
                // counter unchanged.
                e.printStackTrace();
                return JsEventScripts.statusJson(1);
            }
        }

        @JavascriptInterface
        public String getNightMode() {
            // Returns on or off synchronously from the current uiMode.
            return JsEventScripts.nightModeJson(getDarkModeState());
        }

        @JavascriptInterface
        public void openURL(final String url) {
            // The link opens in a Custom Tab or a browser through openExternalUrl, never inside
            // the WebView.
            runOnUiThread(() -> openUrlOnUi(url));
        }

        @JavascriptInterface
        public void sendPushInfo(String state) {
            runOnUiThread(() -> sendPushInfoOnUi(state));
        }

        @JavascriptInterface
        public void openMapAndroidApp(String address, String options) {
            openMap(address, options);
        }

        @JavascriptInterface
        public void authorizationPageDestroy() {
            runOnUiThread(this::applyDarkStatusBar);
        }

        @JavascriptInterface
        public void authorizationPageLoaded() {
            runOnUiThread(this::applyAuthStatusBar);
        }

        @JavascriptInterface
        public void bringPlatformAppVersion() {
            // Sends the status bar height in pixels with offset 0, then the version string, store
            // name and package id. It runs on the bridge thread and relies on dispatchToWeb to
            // reach the UI thread.
            dispatchToWeb(JsEventScripts.statusBarSizeScript(0, getStatusBarHeight()));
            dispatchToWeb(JsEventScripts.appVersionScript(getAppVersion(), "googlePlay", "com.example.rewards"));
        }

        @JavascriptInterface
        public void copyToClipboard(String value) {
            ClipboardManager clipboardManager = (ClipboardManager) MainActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
            // The app name is used as the clip label.
            ClipData clipData = ClipData.newPlainText(MainActivity.this.getString(R.string.app_name), value);
            clipboardManager.setPrimaryClip(clipData);
        }

        @JavascriptInterface
        public String getFrontendVersion() {
            return "ef";
        }

        @JavascriptInterface
        public void openRatingDialog() {
            // A refusal stored by onNoThanks blocks the request. Otherwise the review flow is
            // requested asynchronously and launched only if that request succeeded.
            if (prefs.isBlockRateDialog()) return;
            reviewManager.requestReviewFlow().addOnCompleteListener(this::onReviewFlowComplete);
        }

        private void onReviewFlowComplete(Task<ReviewInfo> task) {
            if (task.isSuccessful()) {
                reviewManager.launchReviewFlow(MainActivity.this, task.getResult());
            }
        }

        @JavascriptInterface
        public String getNotificationInfo() {
            // Collected fresh on every call and returned synchronously as JSON.
            return buildNotificationInfo().toJson();
        }

        @JavascriptInterface
        public String getServerHost() {
            // The configured server endpoint; handleUrl uses the same prefix to keep URLs inside
            // the WebView.
            return endpointStore.getEndpoint();
        }

        @JavascriptInterface
        public void sendPushNotificationsSettings(String data) {
            AuthStorage.setPushNotificationsSettings(data);
        }

        @JavascriptInterface
        public void setBioIdSettings(String enabled, String token, String hashedLogin) {
            runOnUiThread(() -> applyBioIdSettings(enabled, token, hashedLogin));
        }

        @JavascriptInterface
        public void resetBioIdSettings() {
            runOnUiThread(() -> resetBioIdOnUi());
        }

        @JavascriptInterface
        public void setUserId(String userId) {
            runOnUiThread(() -> setUserIdOnUi(userId));
        }

        @JavascriptInterface
        public void setUserProperty(String key, String value) {
            runOnUiThread(() -> setUserPropertyOnUi(key, value));
        }

        @JavascriptInterface
        public void getUserPlatform() {
            runOnUiThread(this::sendPlatformInfo);
        }

        private void sendPlatformInfo() {
            // The platform string gets a suffix on devices that PlatformUtils flags; the OS
            // release string is sent as the version.
            String platform = PlatformUtils.isHuawei() ? "android:huawei" : "android";
            String version = Build.VERSION.RELEASE;
            dispatchToWeb(JsEventScripts.userPlatformScript(platform, version, false));
        }

        private void logEventOnUi(String name, String params) {
            referrerTracker.logEvent(name, params);
        }

        private void openIntentOnUi(String intentString) {
            openIntentAction(intentString);
        }

        private void openUrlOnUi(String url) {
            openExternalLink(url);
        }

        private void sendPushInfoOnUi(String state) {
            dispatchToWeb(JsEventScripts.pushInfoScript(state));
        }

        private void applyAuthStatusBar() {
            applyStatusBarStyle(currentActivity, R.color.statusBarAuthorizationColor, true);
        }

        private void applyDarkStatusBar() {
            // In night mode the dark colour is set with the light status bar appearance cleared;
            // otherwise the light colour is set with it on.
            if (getDarkModeState().equals("on")) {
                applyStatusBarStyle(currentActivity, R.color.statusBarAppColorDark, false);
            } else {
                applyStatusBarStyle(currentActivity, R.color.statusBarAppColorLight, true);
            }
        }

        private void setUserIdOnUi(String userId) {
            // A null id is ignored, so the tracker keeps its previous id.
            if (userId != null) {
                referrerTracker.setUserId(userId);
            }
        }

        private void setUserPropertyOnUi(String key, String value) {
            referrerTracker.setUserProperty(key, value);
        }

        private void resetBioIdOnUi() {
            // Clearing the saved flag makes getBioIdSettings report null again.
            AuthStorage.setBioIdSettingsSaved(null);
            dispatchToWeb(JsEventScripts.resetBioIdSettingsScript());
        }

        private void applyBioIdSettings(String enabled, String token, String hashedLogin) {
            // Parses enabled as a boolean, so anything but true (case-insensitive) means false.
            // Without a configured fingerprint the page gets code 0, and disabling always replies
            // code -2. Enabling with an empty or undefined token or login only sets the flag, and
            // reports success if that write succeeded. Enabling with real values replies code 3
            // when a password is already saved; otherwise it sets the flags and starts
            // startFingerprintSetup, which sends its own reply.
            boolean enabledBool = Boolean.parseBoolean(enabled);
            if (FingerprintUtils.isFingerprintConfigured(MainActivity.this)) {
                if (enabledBool) {
                    if (token.isEmpty() || hashedLogin.isEmpty() || token.equals("undefined") || hashedLogin.equals("undefined")) {
                        if (AuthStorage.setBioIdEnabled(true)) {
                            dispatchToWeb(
                                    JsEventScripts.saveCredentialsStatusScript(
                                            "true",
                                            "",
                                            -2)
                            );
                            AuthStorage.setBioIdSettingsSaved(true);
                        }
                    } else {
                        if (AuthStorage.hasSavedPassword()) {
                            dispatchToWeb(
                                    JsEventScripts.saveCredentialsStatusScript(
                                            "false",
                                            "Пароль уже был сохранен",
                                            3)
                            );
                        } else {
                            AuthStorage.setBioIdEnabled(true);
                            AuthStorage.setBioIdSettingsSaved(true);
                            startFingerprintSetup(token, hashedLogin);
                        }
                        // Marks the settings as saved after either inner branch, including when a
                        // saved password blocked the change.
                        AuthStorage.setBioIdSettingsSaved(true);
                    }
                } else {
                    dispatchToWeb(JsEventScripts.saveCredentialsStatusScript("true", "", -2));
                    AuthStorage.setBioIdEnabled(false);
                    AuthStorage.setBioIdSettingsSaved(true);
                }
            } else {
                dispatchToWeb(JsEventScripts.saveCredentialsStatusScript(
                        "false",
                        "Не настроен отпечаток пальца",
                        0
                ));
            }
        }
    }

    /**
     * Support
     */

    private static void cancelDialog(DialogInterface dialogInterface, int id) {
        // Used as the OK button handler of showErrorDialog.
        dialogInterface.cancel();
    }

    private void deleteTempFile(Uri uri) {
        if (uri != null) {
            String path = uri.getPath();
            if (path != null && !path.isBlank()) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Besides checking, it starts the request-100 permission dialog when the camera is not granted
     * and returns false. The flow then continues in onRequestPermissionsResult.
     */
    private boolean hasCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    100);
            return false;
        }
        return true;
    }

    /**
     * Hides the WebView and shows the error text view; used when no WebView is available or
     * SafeWebView reports an exception.
     */
    private void showWebViewError() {
        TextView textView = findViewById(R.id.textViewWebViewException);
        webView.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
    }

    private void openExternalUrl(String url) {
        // A link ending in .pdf is wrapped in a hosted document viewer URL so it opens as a web
        // page.
        if (url.endsWith(".pdf")) {
            url = "https://docs.google.com/viewerng/viewer?url=" + url;
        }
        ArrayList<ResolveInfo> supportingBrowsers = getCustomTabBrowsers();
        // With no Custom Tabs browser, a plain view intent is sent, and an error dialog appears
        // when nothing can open it.
        if (supportingBrowsers.isEmpty()) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                showErrorDialog(getString(R.string.dialog_title_error), getString(R.string.dialog_message_no_app));
            }
        } else {
            CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
            // Shows the page title and a share action in the tab.
            intentBuilder.setShowTitle(true);
            intentBuilder.setShareState(CustomTabsIntent.SHARE_STATE_ON);
            CustomTabsIntent customTabsIntent = intentBuilder.build();
            customTabsIntent.intent.setData(Uri.parse(url));
            startActivity(customTabsIntent.intent);
        }
    }

    private void dialPhone(String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // Resolves before the tel: data is set, so it only checks that some app handles
        // ACTION_DIAL.
        if (intent.resolveActivity(getPackageManager()) != null) {
            intent.setData(Uri.parse("tel:" + phone));
            startActivity(intent);
        } else {
            showErrorDialog(getString(R.string.dialog_title_error), getString(R.string.dialog_message_no_app));
        }
    }

    private void composeEmail(String email) {
        // A bare mailto: uri carries the address in EXTRA_EMAIL; startIntentSafely shows the error
        // dialog if no app can take it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        startIntentSafely(intent);
    }

    private void openImagePicker() throws IOException {
        // A device with a camera gets the camera-or-gallery chooser, possibly after the
        // request-100 permission; a device without one gets the gallery chooser. Both end in
        // request 121.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            if (hasCameraPermission()) {
                launchCameraChooser();
            }
        } else {
            launchGalleryChooser();
        }
    }

    private void launchCameraChooser() throws IOException {
        // The temp file is created first so its uri can be passed as EXTRA_OUTPUT and later
        // delivered or deleted in onActivityResult. An IOException from file creation goes to the
        // caller.
        File imageFile = createImageFile();
        photoUri = Uri.fromFile(imageFile);
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.setType("image/*");
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // The chooser lists image content pickers, with the camera intent added as an extra
        // initial option.
        Intent chooserIntent = Intent.createChooser(contentSelectionIntent, getString(R.string.file_chooser_header));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takePictureIntent});
        startActivityForResult(chooserIntent, 121);
    }

    private void launchGalleryChooser() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(i, getString(R.string.file_chooser_header)), 121);
    }

    private void openIntentAction(String intentString) {
        // The string becomes the intent action. An action no app resolves, or one only the
        // fallback activity resolves, shows the error dialog.
        startIntentSafely(new Intent(intentString));
    }

    private void openExternalLink(String url) {
        openExternalUrl(url);
    }

    private void openMap(String address, String options) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(buildGeoUri(address)));
        // Shows the error dialog when no map app handles the geo uri.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            showErrorDialog(getString(R.string.dialog_title_error), getString(R.string.dialog_message_no_app));
        }
    }


    private void startBiometricAuth() {
        // Does nothing unless the sensor is in READY state. A missing crypto object or permission
        // sends a failed credentials result with code 2.
        if (FingerprintAPI.checkSensorState(FingerprintAPI.SensorState.READY, this)) {
            FingerprintManager.CryptoObject cryptoObject = CryptoUtils.getCryptoObject();
            if (cryptoObject != null && FingerprintUtils.hasFingerprintPermission(this)) {
                if (fingerprintCallback == null) {
                    fingerprintCallback = new FingerprintCallback(this);
                }
                fingerprintCallback.startAuthentication(cryptoObject);
                fingerprintHelper.setAuthorizationToken(pendingAuthorizationToken);
                // The dialog is skipped while the activity is finishing, and a BadTokenException
                // is swallowed; the scan started above keeps running either way.
                if (!this.isFinishing()) {
                    try {
                        fingerprintHelper.show();
                    } catch (WindowManager.BadTokenException exception) {
                        // the activity window is already gone, the dialog is skipped
                    }
                }
            } else {
                dispatchToWeb(JsEventScripts.credentialsScript(
                        "false",
                        "",
                        "",
                        "Вход по отпечатку недоступен!",
                        2)
                );
            }
        }
    }

    private void startFingerprintSetup(String authToken, String authSalt) {
        // Encryption runs on a new background thread. If the sensor is not ready, biometric login
        // is switched off again and the page gets code 0. The hashedLogin from applyBioIdSettings
        // arrives here as authSalt.
        if (FingerprintAPI.checkSensorState(FingerprintAPI.SensorState.READY, this)) {
            new Thread(() -> storeEncryptedCredentials(authSalt, authToken)).start();
        } else {
            AuthStorage.setBioIdEnabled(false);
            dispatchToWeb(JsEventScripts.saveCredentialsStatusScript(
                    "false",
                    "Не настроен отпечаток пальца",
                    0));
        }
    }

    private void sendAuthCode(Bundle extras) {
        // Removing the extra from the current intent keeps the same code from being read from it
        // again.
        dispatchToWeb(JsEventScripts.pushInfoScript(extras.getString("code")));
        getIntent().removeExtra("code");
    }

    private void sendTrueResult() {
        dispatchToWeb(JsEventScripts.saveCredentialsStatusScript("true", "", -2));
    }

    private void storeEncryptedCredentials(String authSalt, String authToken) {
        // Runs off the UI thread: it encrypts the salt, posts the success result to the page, then
        // stores the token and encrypted salt through AuthStorage.
        String encryptedSalt = CryptoUtils.encrypt(authSalt);
        runOnUiThread(this::sendTrueResult);
        AuthStorage.saveCredentials(authToken, encryptedSalt);
    }

    private void sendNotificationSetting() {
        dispatchToWeb(JsEventScripts.notificationSettingScript(prefs.isNotificationsEnabled()));
    }

    private void observeKeyboardLayout() {
        // Runs on every global layout pass of root_view to detect the soft keyboard.
        final View contentView = findViewById(R.id.root_view);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> onKeyboardLayoutChanged(contentView));
    }

    private void onKeyboardLayoutChanged(View contentView) {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        int screenHeight = contentView.getRootView().getHeight();
        // The gap between the visible frame's bottom and the root height counts as keyboard
        // height, and it must exceed 15% of that height. With a 2000 px root and a visible bottom
        // of 1200, 800 > 300 sends show with 800. A 100 px gap sends hide.
        int keypadHeight = screenHeight - r.bottom;
        if (keypadHeight > screenHeight * 0.15) {
            dispatchToWeb(JsEventScripts.showKeyboardScript(0, keypadHeight));
        } else {
            dispatchToWeb(JsEventScripts.hideKeyboardScript());
        }
    }

    private void onPushTokenReceived(Task<String> task) {
        // A failure is only logged, and the stored token is left unchanged.
        if (!task.isSuccessful()) {
            try {
                Throwable exception = task.getException();
                if (exception != null) {
                    exception.printStackTrace();
                }
            } catch (Exception ignored) {
            }
            return;
        }
        String token = task.getResult();
        // An empty token is ignored. Otherwise the changed flag is stored as true when the new
        // token differs from the stored one, and the new token replaces it.
        if (!TextUtils.isEmpty(token)) {
            boolean changed = token.equals(prefs.getDeviceToken());
            prefs.setPushTokenChanged(!changed);
            prefs.setDeviceToken(token);
        }
    }

    private void setupWebView() {
        // Must run after setContentView, because it looks up safeWebView in the inflated layout.
        // Remote content debugging follows BuildFlags.DEBUG.
        webView = findViewById(R.id.safeWebView);
        WebViewSettings wvSettings = webView.getSettings();
        wvSettings.setJavaScriptEnabled(true);
        wvSettings.setDomStorageEnabled(true);
        wvSettings.setAllowFileAccess(true);

        if (webView.getNoWebViewAvailable()) {
            showWebViewError();
        }

        webView.setWebViewExceptionAction(this::showWebViewException);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView.getWebView(), true);
        WebView.setWebContentsDebuggingEnabled(BuildFlags.DEBUG);
        webView.loadUrl("file:///android_asset/www/index.html");
        webView.setWebChromeClient(new WebChromeClient() {
            // Only one chooser can be pending: an older callback is answered with null before the
            // new one is kept. Returning true means onActivityResult will answer the callback. On
            // a launch error, the callback is released, the temp file is deleted and false is
            // returned.
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> callback, final FileChooserParams fileChooserParams) {
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;
                try {
                    openImagePicker();
                } catch (Exception e) {
                    e.printStackTrace();
                    filePathCallback = null;
                    Toast.makeText(MainActivity.this.getApplicationContext(), getString(R.string.file_chooser_error_message), Toast.LENGTH_LONG).show();
                    deleteTempFile(photoUri);
                    return false;
                }
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            // Returns true to keep a URL out of the WebView. Dial, message, mail and store schemes
            // go to the system. URLs starting with the configured endpoint, or whose host ends in
            // a subdomain of the app domain, load in place. Everything else opens externally. The
            // host pattern needs at least one label before the domain.
            private boolean handleUrl(String url) {
                boolean result;
                if (url.startsWith("tel:")
                        || url.startsWith("sms:")
                        || url.startsWith("smsto:")
                        || url.startsWith("mailto:")
                        || url.startsWith("mms:")
                        || url.startsWith("mmsto:")
                        || url.startsWith("market:")
                ) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    result = true;
                } else {
                    String host = Uri.parse(url).getHost();
                    boolean onAppSubdomain = host != null && host.matches(".*\\.rewards-app\\.example(/.*)?");
                    if (url.startsWith(endpointStore.getEndpoint())) {
                        result = false;
                    } else if (onAppSubdomain) {
                        result = false;
                    } else {
                        openExternalUrl(url);
                        result = true;
                    }
                }
                return result;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Reports each finished URL to the debug drawer, then loads any pending deep
                // links. Whichever of this and onResume first sees the extra loads them.
                forwardToDebugDrawer(url);
                if (hasBranchUrl()) {
                    handleBranchUrls();
                }
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                // SslHandler decides each SSL error and receives the handler to proceed or cancel.
                SslHandler.getInstance().handle(handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads share handleUrl; the String overload serves older WebView
                // versions that still call it.
                return handleUrl(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
        });
        // Exposes NativeBridge to page scripts as the global android object.
        webView.addJsInterface(new NativeBridge(), "android");
    }

    private void showErrorDialog(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        // The OK button cancels the dialog through cancelDialog.
        alertDialogBuilder.setNeutralButton(R.string.button_ok, MainActivity::cancelDialog);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The colour is set first on every version. On API 30 and later, the insets controller sets or
     * clears APPEARANCE_LIGHT_STATUS_BARS, and the mask limits the change to that bit. Older
     * versions toggle SYSTEM_UI_FLAG_LIGHT_STATUS_BAR in the decor view flags. In both cases true
     * selects the light status bar appearance, which draws dark icons.
     */
    private void applyStatusBarStyle(Activity activity, int statusBarColorResId, boolean shouldUseLightStatusSymbols) {
        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(activity, statusBarColorResId));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                if (shouldUseLightStatusSymbols) {
                    controller.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    );
                } else {
                    controller.setSystemBarsAppearance(
                            0,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    );
                }
            }
        } else {
            int flags = window.getDecorView().getSystemUiVisibility();
            flags = shouldUseLightStatusSymbols ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            window.getDecorView().setSystemUiVisibility(flags);
        }
    }

    private void handleDeeplinkIntent(Intent intent) {
        // A Kotlin function called from Java: the success lambda stores the resolved link, and the
        // error lambda discards the throwable. Both return Unit, as Kotlin function types need.
        IntentKt.parsePossibleDynamicLink(
                intent,
                this,
                uri -> attachBranchUrl(intent, uri),
                MainActivity::ignoreThrowable
        );
    }

    private File createImageFile() throws IOException {
        // The name is JPEG_ plus the local date and time. createTempFile adds a unique part and
        // .jpg, and places the file in the app's external pictures directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    private void dispatchToWeb(String script) {
        // Every result for the page goes through here. Scripts are dropped while webView is null;
        // otherwise they run on the UI thread, so callers on the bridge thread and the crypto
        // thread can both use this.
        if (webView != null) {
            runOnUiThread(() -> evaluateJs(script));
        }
    }

    private void evaluateJs(String script) {
        // No result callback is passed; scripts only call into the page.
        webView.evaluateScript(script, null);
    }

    private NotificationInfo buildNotificationInfo() {
        // Permission state is read live from the system and the rest from stored preferences. The
        // model joins manufacturer, model and device name with spaces.
        boolean permissionGranted = NotificationManagerCompat.from(this).areNotificationsEnabled();
        String deviceToken = prefs.getDeviceToken();
        boolean pushTokenChanged = prefs.isPushTokenChanged();
        String appId = prefs.getAppId();
        String deviceId = deviceInfoProvider.getDeviceId();
        String model = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.DEVICE;
        return new NotificationInfo(
                permissionGranted,
                deviceToken,
                pushTokenChanged,
                appId,
                deviceId,
                model
        );
    }

    private void startIntentSafely(Intent intent) {
        PackageManager packageManager = getPackageManager();
        // Requires an activity that resolves and is not the platform fallback component; otherwise
        // the error dialog is shown.
        if (intent.resolveActivity(packageManager) != null && hasNonFallbackActivity(intent, packageManager)) {
            startActivity(intent);
        } else {
            showErrorDialog(getString(R.string.dialog_title_error), getString(R.string.dialog_message_no_app));
        }
    }

    private boolean hasNonFallbackActivity(Intent intent, PackageManager packageManager) {
        ComponentName cn = intent.resolveActivity(packageManager);
        // The system fallback activity resolves intents that no real app handles, so a match with
        // it counts as no match.
        ComponentName fallback = ComponentName.unflattenFromString("com.android.fallback/.Fallback");
        return cn != null && !cn.equals(fallback);
    }

    private void forwardToDebugDrawer(String url) {
        // Nothing happens when no fragment with the DebugLayout tag is attached.
        DebugDrawerFragment drawer = (DebugDrawerFragment) getSupportFragmentManager().findFragmentByTag("DebugLayout");
        if (drawer != null) {
            drawer.showUrl(url);
        }
    }

    private void openCameraCapture() {
        // Without camera permission it asks with request 111, whose grant calls this method again.
        // With permission, the image comes back in the data extra of request 111.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 111);
        } else {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            startActivityForResult(intent, 111);
        }
    }

    private void openGalleryPicker() {
        // Picks an image with ACTION_PICK; the request-101 branch decodes the picked uri.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 101);
    }

    private void openContactPicker() {
        // Picks from phone entries, so the returned uri points at a row whose NUMBER column the
        // request-777 branch reads.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, 777);
    }

    private void handleBranchUrls() {
        // Reads the extra and then removes it, so each stored link loads only once, even though
        // both onResume and onPageFinished call this. The URLs in the history are loaded in list
        // order.
        DeeplinkHistory savedExtra = getIntent().getParcelableExtra("branch_url_key");
        getIntent().removeExtra("branch_url_key");
        if (savedExtra != null) {
            for (String branchUrl : savedExtra.getUrlList()) {
                webView.loadUrl(branchUrl);
            }
        }
    }

    private boolean hasBranchUrl() {
        // Checks the current intent, which onNewIntent replaces for each new intent.
        return getIntent().hasExtra("branch_url_key");
    }

    private static boolean isAppHost(String host) {
        // Case-insensitive match on the app domain itself or any dot-separated subdomain. A host
        // that only ends with the same letters, without a dot before them, is rejected.
        String normalized = host.toLowerCase(Locale.ROOT);
        return normalized.equals("rewards-app.example") || normalized.endsWith(".rewards-app.example");
    }

    private Unit attachBranchUrl(Intent intent, Uri uri) {
        // Overwrites any extra set in onNewIntent with the dynamic link target; the Unit return
        // satisfies the Kotlin callback type.
        intent.putExtra("branch_url_key", DeeplinkHistory.create(endpointStore, uri.toString()));
        return Unit.INSTANCE;
    }

    private static Unit ignoreThrowable(Throwable throwable) {
        return Unit.INSTANCE;
    }

    private Unit showWebViewException() {
        // Adapter for SafeWebView's exception action, which expects a function that returns Kotlin
        // Unit.
        showWebViewError();
        return Unit.INSTANCE;
    }
}
