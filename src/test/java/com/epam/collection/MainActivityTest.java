/*
 * Drives MainActivity through launch, deep-link intents, key events, lifecycle changes, WebView
 * callbacks and activity results under Robolectric, and checks what reaches the page. Each test
 * starts from the inherited launch(), sometimes with a view intent. It then inspects the shadow
 * WebView for the last loaded URL or evaluated script, the shadow activity for started intents,
 * and PushPreferences for stored state. Results are fed back by calling onActivityResult directly
 * with the codes the activity uses: 21 for the scanner, 121 for the file chooser and 777 for
 * contacts.
 */
package com.epam.collection;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import com.epam.collection.customviews.webview.SafeWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import app.storage.EndpointStore;
import app.storage.PushPreferences;
import ru.multibonus.program.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    @Test
    public void launchLoadsTheStartPageWithTheBridgeAndSettings() {
        launch();
        // A plain launch loads the bundled start page. JavaScript and DOM storage are on, the
        // status bar has the splash color, the error text is hidden, and a kb_will_hide script has
        // already been sent.
        assertEquals("file:///android_asset/www/index.html", web.getLastLoadedUrl());
        assertNotNull(bridge);
        SafeWebView safeWebView = activity.findViewById(R.id.safeWebView);
        assertTrue(safeWebView.getWebView().getSettings().getJavaScriptEnabled());
        assertTrue(safeWebView.getWebView().getSettings().getDomStorageEnabled());
        assertEquals(ContextCompat.getColor(activity, R.color.statusBarSplashColor), activity.getWindow().getStatusBarColor());
        assertEquals(View.GONE, activity.findViewById(R.id.textViewWebViewException).getVisibility());
        assertTrue(lastScript().contains("kb_will_hide"));
    }

    @Test
    public void withoutWebViewProviderTheErrorTextShows() {
        // Clearing the current WebView package leaves no WebView provider. The activity must still
        // finish setup, hiding the web view and showing the error text.
        ShadowWebView.setCurrentWebViewPackage(null);
        // Built directly rather than through launch(), so this test checks its own activity and
        // not the shared one.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewWebViewException).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.safeWebView).getVisibility());
    }

    @Test
    public void pushTokenIsStoredAndChangedOnlyWhenNew() throws Exception {
        launch();
        PushPreferences prefs = PushPreferences.getInstance(activity);
        // The first launch stores a non-empty token and marks it as changed.
        String token = prefs.getDeviceToken();
        assertFalse(token.isEmpty());
        assertTrue(prefs.isPushTokenChanged());
        controller.pause().stop().destroy();
        // Across device() and a second launch, the same token is read back and marked unchanged,
        // so the flag is set only when the token differs.
        device();
        launch();
        prefs = PushPreferences.getInstance(activity);
        assertEquals(token, prefs.getDeviceToken());
        assertFalse(prefs.isPushTokenChanged());
    }

    @Test
    public void deepLinksLoadWithTheStoredEndpoint() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.rewards-app.example/offers")));
        // A view intent on the app's own host is loaded unchanged.
        assertEquals("https://m.rewards-app.example/offers", web.getLastLoadedUrl());

        EndpointStore.FACTORY.create(activity).setEndpoint("https://stage.rewards.example");
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://go.page.link/?link=https%3A%2F%2Frewards.example%2Fpromo%3Fid%3D7")));
        controller.pause().resume();
        assertEquals("https://stage.rewards.example/promo?id=7", web.getLastLoadedUrl());
        assertFalse(activity.getIntent().hasExtra("branch_url_key"));
    }

    @Test
    public void linksOutsideTheAppHostOrUnreadableAreNotLoaded() {
        // A foreign host whose link parameter is not an address leaves the start page loaded, and
        // no branch_url_key extra is added.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/?link=not-an-address")));
        assertEquals("file:///android_asset/www/index.html", web.getLastLoadedUrl());
        assertFalse(activity.getIntent().hasExtra("branch_url_key"));
    }

    @Test
    public void intentWithCodeSendsPushInfo() {
        launch();
        // An intent carrying a code extra forwards it to the page as push info.
        activity.onNewIntent(new Intent().putExtra("code", "A1"));
        assertTrue(lastScript().contains("get_push_info") && lastScript().contains("pushInfo: 'A1'"));
    }

    @Test
    public void backKeySendsNativeBackAndLeavesMaintenancePageToTheActivity() {
        launch();
        KeyEvent event = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        // On a normal page, back is consumed and sent to the page as onnativeback without
        // tracking.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, event));
        assertTrue(lastScript().contains("onnativeback"));
        assertEquals(0, event.getFlags() & KeyEvent.FLAG_START_TRACKING);

        ((SafeWebView) activity.findViewById(R.id.safeWebView)).loadUrl("https://rewards.example/maintenance");
        // On the maintenance URL, the same event is marked for tracking, which leaves back
        // handling to the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, event);
        assertEquals(KeyEvent.FLAG_START_TRACKING, event.getFlags() & KeyEvent.FLAG_START_TRACKING);
    }

    @Test
    public void pauseAndResumeSecureTheWindowAndMoveTheState() {
        launch();
        PushPreferences prefs = PushPreferences.getInstance(activity);
        // Pausing sets FLAG_SECURE, marks the app as not in the foreground and moves the push
        // state from 2 to 3. Resuming reverses all three and asks the page for the notification
        // setting.
        assertEquals(2, prefs.getState());
        controller.pause();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertFalse(App.getInstance().isInForeground());
        assertEquals(3, prefs.getState());
        controller.resume();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertTrue(App.getInstance().isInForeground());
        assertEquals(2, prefs.getState());
        assertTrue(web.getLastEvaluatedJavascript().contains("get_notification_setting"));
    }

    @Test
    public void webViewRoutesUrls() {
        launch();
        WebViewClient client = web.getWebViewClient();
        // shouldOverrideUrlLoading returns true when the activity handles the URL itself. tel:
        // starts the dialer, and app-host pages stay in the WebView (false). A PDF outside the
        // host opens through a document-viewer URL with the original address appended.
        assertTrue(client.shouldOverrideUrlLoading(null, "tel:+79990001122"));
        assertEquals(Uri.parse("tel:+79990001122"), shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(client.shouldOverrideUrlLoading(null, "https://rewards.example/catalog"));
        assertFalse(client.shouldOverrideUrlLoading(null, "https://shop.rewards-app.example/a"));
        assertTrue(client.shouldOverrideUrlLoading(null, "https://partner.example/terms.pdf"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://docs.google.com/viewerng/viewer?url=https://partner.example/terms.pdf", outside.getDataString());

        // checkActivities(true) makes startActivity fail when nothing resolves, so an unhandled
        // outside link shows the alert instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(null, "https://partner.example/"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // An SSL error must cancel the load. The stub handler records the call.
        boolean[] cancelled = {false};
        client.onReceivedSslError(null, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void qrScanResultGoesToThePage() {
        launch();
        // Code 21 with RESULT_OK sends the scanned text with cancelled false. A cancelled result
        // with no intent sends cancelled true.
        activity.onActivityResult(21, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ORDER-5"));
        assertTrue(lastScript().contains("cancelled: false") && lastScript().contains("text: 'ORDER-5'"));
        activity.onActivityResult(21, Activity.RESULT_CANCELED, null);
        assertTrue(lastScript().contains("cancelled: true"));
    }

    @Test
    public void fileChooserResultGoesToThePageCallback() {
        // Camera feature and permission are set before launch, so the chooser offers a camera
        // capture as its first initial intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        launch();
        Uri[][] received = {null};
        // On success the callback receives an array holding just the photo URI.
        web.getWebChromeClient().onShowFileChooser(null, value -> received[0] = value, null);
        Uri photo = photoOf(shadowOf(activity).getNextStartedActivityForResult().intent);
        activity.onActivityResult(121, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, received[0]);

        web.getWebChromeClient().onShowFileChooser(null, value -> received[0] = value, null);
        photo = photoOf(shadowOf(activity).getNextStartedActivityForResult().intent);
        // The photo file exists while the capture is pending. A cancel delivers an empty array and
        // deletes the file.
        assertTrue(new File(photo.getPath()).exists());
        activity.onActivityResult(121, Activity.RESULT_CANCELED, null);
        assertEquals(0, received[0].length);
        assertFalse(new File(photo.getPath()).exists());
    }

    @Test
    public void pickedContactNumberGoesToThePage() {
        launch();
        Uri contact = Uri.parse("content://com.android.contacts/data/1");
        String[] number = {"+79990001122"};
        // A one-row fake cursor answers the contact query with number[0] for every column. Setting
        // it to -1 drives the error path, which shows a toast instead of sending a script.
        shadowOf(activity.getContentResolver()).setCursor(contact, new BaseCursor() {
            public int getCount() { return 1; }
            public boolean moveToFirst() { return true; }
            public int getColumnIndexOrThrow(String column) { return 0; }
            public String getString(int column) { return number[0]; }
            public void close() { }
        });
        activity.onActivityResult(777, Activity.RESULT_OK, new Intent().setData(contact));
        assertTrue(lastScript().contains("phone_number") && lastScript().contains("number: '+79990001122'"));
        number[0] = "-1";
        activity.onActivityResult(777, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals(activity.getString(R.string.pick_referer_error_toast), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The chooser's first initial intent is the camera capture, and its EXTRA_OUTPUT is the photo
     * URI.
     */
    private static Uri photoOf(Intent chooser) {
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        return camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }
}
