/*
 * A Robolectric harness that starts the real application and activity the way a launcher would. It
 * then prints the application class, the layout, the loaded URL, the JavaScript bridge and the
 * last script sent to the page. Its single test asserts nothing and only shows the start-up state.
 */
package com.epam.collection;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;

import com.epam.collection.customviews.webview.SafeWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import config.BuildFlags;
import keystore.AndroidKeyStoreProvider;
import ru.multibonus.program.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does (App, then MainActivity from a launcher intent, on a device with
 * a WebView provider and a key store) and prints what a user would see. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // The device set-up comes before the activity is built, since the launch runs against
        // whatever exists at that moment.
        AndroidKeyStoreProvider.register();
        PackageInfo webViewProvider = new PackageInfo();
        webViewProvider.packageName = "com.android.webview";
        ShadowWebView.setCurrentWebViewPackage(webViewProvider);
        // Boolean.getBoolean is true only when the system property app.debug equals "true",
        // ignoring case; leaving it unset gives the release layout.
        BuildFlags.DEBUG = Boolean.getBoolean("app.debug");

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start and resume and makes the activity visible, so the page load
        // and the bridge registration are done by the next line.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        ShadowWebView web = shadowOf(((SafeWebView) activity.findViewById(R.id.safeWebView)).getWebView());
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("Application:       " + App.getInstance().getClass().getName());
        System.out.println("Activity:          " + activity.getClass().getName() + " (resumed)");
        // The layout name is inferred from the flag, not read from the view; the class of the
        // content's first child is what confirms it.
        System.out.println("Layout:            " + (BuildFlags.DEBUG ? "activity_main_debug" : "activity_main")
                + " (" + content.getChildAt(0).getClass().getSimpleName() + ")");
        System.out.println("Web view loaded:   " + web.getLastLoadedUrl());
        System.out.println("JavaScript bridge: window.android = "
                + web.getJavascriptInterface("android").getClass().getName());
        System.out.println("Last page event:   " + web.getLastEvaluatedJavascript());
    }
}
