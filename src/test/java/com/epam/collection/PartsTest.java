/*
 * Checks the parts around MainActivity one at a time: the rating thanks dialog, the debug drawer
 * and server screen, the account authenticator service, push-delivery reporting over HTTP,
 * credential storage, persisted preferences and endpoints, the JavaScript event script builders
 * and DeeplinkHistory parceling. Tests needing no activity use the application context directly,
 * and only the activity-bound ones call launch(). The push-delivery test runs a local HTTP server
 * and installs an RxJava error handler, and its finally block stops the server and resets RxJava.
 */
package com.epam.collection;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.epam.collection.accountmanager.AuthenticatorService;
import com.epam.collection.data.QueryRepository;
import com.epam.collection.debug.DebugDrawerFragment;
import com.epam.collection.deeplinks.DeeplinkHistory;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import api.AuthListener;
import app.storage.AuthStorage;
import app.storage.EndpointLoader;
import app.storage.EndpointStore;
import app.storage.JsEventScripts;
import app.storage.PushPreferences;
import config.BuildFlags;
import debugscreen.DebugFragment;
import io.reactivex.plugins.RxJavaPlugins;
import review.PushEvent;
import ru.multibonus.program.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PartsTest extends AppTest {
    /**
     * The Robolectric application, used by tests that need no activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void rateResultShowsThanksWhoseButtonsReachTheStore() {
        launch();
        // A rating of 5 shows a thanks dialog whose positive button opens the store page.
        activity.onRateResult(new PushEvent(5));
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=ru.multibonus.program", shadowOf(activity).getNextStartedActivity().getDataString());
        // After a rating of 4, the negative button dismisses the dialog and starts nothing.
        activity.onRateResult(new PushEvent(4));
        thanks.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(thanks.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A dialog still open when the activity is destroyed gets dismissed.
        activity.onRateResult(new PushEvent(5));
        controller.pause().stop().destroy();
        assertFalse(thanks.isShowing());
    }

    @Test
    public void debugDrawerShowsTheUrlCopiesTheTokenAndOpensTheServerScreen() {
        // The debug flag is set before launch so the drawer fragment tagged DebugLayout is added.
        BuildFlags.DEBUG = true;
        launch();
        DebugDrawerFragment drawer = (DebugDrawerFragment) activity.getSupportFragmentManager().findFragmentByTag("DebugLayout");
        // A finished page load appends its URL to the drawer's message text. The copy button puts
        // the push token on the clipboard.
        web.getWebViewClient().onPageFinished(null, "https://rewards.example/home");
        assertTrue(((TextView) drawer.requireView().findViewById(R.id.tvAllMessage)).getText().toString().endsWith("https://rewards.example/home"));
        drawer.requireView().findViewById(R.id.copyTokenButton).performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(PushPreferences.getInstance(activity).getDeviceToken(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        drawer.requireView().findViewById(R.id.openFragmentButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The server screen shows the current endpoint. Saving a new one changes the bridge's
        // server host and makes that host count as in-app for URL routing.
        DebugFragment screen = (DebugFragment) activity.getSupportFragmentManager().findFragmentById(R.id.root_view);
        EditText endpoint = screen.requireView().findViewById(R.id.endpointEdit);
        assertEquals("https://rewards.example", endpoint.getText().toString());
        endpoint.setText("https://stage.rewards.example");
        screen.requireView().findViewById(R.id.saveEndpointButton).performClick();
        assertEquals("https://stage.rewards.example", bridge.getServerHost());
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(null, "https://stage.rewards.example/home"));
    }

    @Test
    public void authenticatorServiceBindsTheAuthenticator() throws Exception {
        AuthenticatorService service = Robolectric.buildService(AuthenticatorService.class).create().get();
        // Binding with the authenticator action returns a binder for the standard account
        // authenticator interface.
        assertEquals("android.accounts.IAccountAuthenticator",
                service.onBind(new Intent("android.accounts.AccountAuthenticator")).getInterfaceDescriptor());
    }

    @Test
    public void pushDeliveryIsPostedAndRetriedOnNetworkErrorsOnly() throws Exception {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // Rx errors are collected instead of crashing, and the test ends by asserting none
        // arrived.
        RxJavaPlugins.setErrorHandler(errors::add);
        List<String> bodies = new CopyOnWriteArrayList<>();
        // A status of 0 makes the handler close without sending headers, which the client sees as
        // a network failure. Any other value is sent as the status with no body.
        int[] status = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (status[0] != 0) {
                exchange.sendResponseHeaders(status[0], -1);
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            String url = base + "delivered";
            AuthListener api = AuthListener.create(base);
            QueryRepository.reportPushDeliveryToOtherUrl(api, url, "uuid-1", "login-1");
            // Network failures bring the same JSON body four times in all: the first attempt plus
            // three retries.
            assertEquals(4, awaitRequests(bodies));
            assertEquals("{\"sdUuid\":\"uuid-1\",\"sdLogin\":\"login-1\"}", bodies.get(0));
            bodies.clear();
            // A 500 reply is an HTTP error, not a network one. Only one request arrives, and
            // nothing reaches the Rx handler.
            status[0] = 500;
            QueryRepository.reportPushDeliveryToOtherUrl(api, url, "uuid-1", "login-1");
            assertEquals(1, awaitRequests(bodies));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(), errors);
        } finally {
            server.stop(0);
            RxJavaPlugins.reset();
        }
    }

    /**
     * Polls up to 100 times, 50 ms apart, for the first request, then waits 1.5 s more so that
     * retries can land. Returns how many bodies arrived.
     */
    private static int awaitRequests(List<String> bodies) throws InterruptedException {
        for (int i = 0; i < 100 && bodies.isEmpty(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(1500);
        return bodies.size();
    }

    @Test
    public void authStorageKeepsTheLoginInPreferencesAndThePasswordInTheAccount() {
        AuthStorage.init(context);
        AccountManager accounts = AccountManager.get(context);
        // Logins differing only in case share one account. The stored login is the latest spelling
        // and the password is the latest one.
        AuthStorage.saveCredentials("User", "secret");
        AuthStorage.saveCredentials("USER", "secret-2");
        assertEquals("USER", PreferenceManager.getDefaultSharedPreferences(context).getString("login", null));
        Account[] stored = accounts.getAccountsByType("ru.multibonus.program");
        assertEquals(1, stored.length);
        assertEquals("secret-2", accounts.getPassword(stored[0]));
        assertTrue(AuthStorage.hasSavedPassword());
        // Deletion returns true once and false when nothing is left. The looper is drained so the
        // account removal has finished before checking.
        assertTrue(AuthStorage.deleteCredentials());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AuthStorage.hasSavedPassword());
        assertEquals(0, accounts.getAccountsByType("ru.multibonus.program").length);
        assertFalse(AuthStorage.deleteCredentials());
    }

    @Test
    public void pushPreferencesAndEndpointsSurviveANewProcess() throws Exception {
        PushPreferences prefs = PushPreferences.getInstance(context);
        String appId = prefs.getAppId();
        prefs.setBlockRateDialog(true);
        EndpointStore store = EndpointStore.FACTORY.create(context);
        assertEquals("https://rewards.example", store.getEndpoint());
        store.setEndpoint("https://stage.rewards.example");
        device();
        prefs = PushPreferences.getInstance(context);
        assertEquals(appId, prefs.getAppId());
        assertTrue(prefs.isBlockRateDialog());
        assertEquals("https://stage.rewards.example", EndpointStore.FACTORY.create(context).getEndpoint());

        // EndpointLoader's device id is the Settings.Secure ANDROID_ID value.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", new EndpointLoader(context).getDeviceId());
    }

    @Test
    public void jsEventScriptsEscapeTextAndRefuseWrongStates() {
        assertTrue(JsEventScripts.phoneNumberScript("+7'</script>").contains("number: '+7\\'\\u003C/script\\u003E'"));
        // statusJson with 0 and credentialsJson with state 1 both throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> JsEventScripts.statusJson(0));
        assertThrows(IllegalStateException.class, () -> JsEventScripts.credentialsJson(1, "a", "b"));
    }

    @Test
    public void deeplinkHistoryReplacesTheBaseUrlAndSurvivesAParcel() {
        EndpointStore store = EndpointStore.FACTORY.create(context);
        store.setEndpoint("https://stage.rewards.example");
        // create swaps the link's scheme and host for the stored endpoint and keeps its path and
        // query.
        DeeplinkHistory history = DeeplinkHistory.create(store, "https://m.rewards.example/offers?id=1");
        assertEquals(Collections.singletonList("https://stage.rewards.example/offers?id=1"), history.getUrlList());
        // A parcel round trip gives an equal object, and a null list comes back as null, not equal
        // to an empty list.
        assertEquals(history, throughParcel(history));
        DeeplinkHistory empty = throughParcel(new DeeplinkHistory(null));
        assertEquals(new DeeplinkHistory(null), empty);
        assertNotEquals(new DeeplinkHistory(Collections.emptyList()), empty);
    }

    private static DeeplinkHistory throughParcel(DeeplinkHistory history) {
        Parcel parcel = Parcel.obtain();
        history.writeToParcel(parcel, 0);
        // Writing leaves the data position at the end, so it is reset to 0 before reading.
        parcel.setDataPosition(0);
        return DeeplinkHistory.CREATOR.createFromParcel(parcel);
    }
}
