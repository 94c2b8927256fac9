/*
 * A base for Robolectric tests of MainActivity. Before each test it registers the key store
 * provider, resets the preferences singleton and installs a WebView provider. A test then launches
 * the activity, calls the page's JavaScript bridge directly and reads back the scripts sent to the
 * page.
 */
package com.epam.collection;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.epam.collection.customviews.webview.SafeWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

import app.storage.PushPreferences;
import config.BuildFlags;
import keystore.AndroidKeyStoreProvider;
import ru.multibonus.program.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * A device as the host gives it (a WebView provider, the key store) and the app started on it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Filled by launch, so these stay null until a test calls it.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected MainActivity.NativeBridge bridge;
    protected ShadowWebView web;

    @Before
    public void device() throws Exception {
        AndroidKeyStoreProvider.register();
        // a new process: the preferences singleton starts again
        Field instance = PushPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is private and static, hence reflection; a null target works only because the
        // field is static.
        instance.set(null, null);
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.webview";
        ShadowWebView.setCurrentWebViewPackage(provider);
    }

    @After
    public void resetDevice() {
        // Statics outlive a test, so this undo matters: a DEBUG set by one test would otherwise
        // change the layout the next one gets.
        ShadowWebView.setCurrentWebViewPackage(null);
        BuildFlags.DEBUG = false;
    }

    protected MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = shadowOf(((SafeWebView) activity.findViewById(R.id.safeWebView)).getWebView());
        // The bridge is the object the activity registered under "android", cast so that tests can
        // call its methods as the page would.
        bridge = (MainActivity.NativeBridge) web.getJavascriptInterface("android");
        return activity;
    }

    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The last script the page was sent, once the main thread ran what was posted to it. */
    protected String lastScript() {
        // Idling first lets anything the bridge posted to the main thread run, so the script read
        // is the reply and not an earlier one.
        shadowOf(Looper.getMainLooper()).idle();
        return web.getLastEvaluatedJavascript();
    }
}
