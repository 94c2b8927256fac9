/*
 * Wraps two platform intents and a clipboard write around the given context: the app's
 * notification settings, the app's store page, and copying a token.
 */
package services;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Sends the user to the system's notification settings or to the app's page in the store, and
 * copies the push token.
 */
public class PushRegistrar {
    private final Context context;

    public PushRegistrar(Context context) {
        this.context = context;
    }

    public void checkNotificationState() {
        // ACTION_APP_NOTIFICATION_SETTINGS needs the package extra to open this app's page rather
        // than a general one.
        context.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName()));
    }

    public void onDialogConfirmed() {
        try {
            // The store URI is built from this package's name, so the page opened is always this
            // app's own.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            // no store on this device: nothing to rate in
        }
    }

    public void onDialogClosed() {
    }

    public void copyToken(String token) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // "token" is only the clip's label; the clip's text is the token itself, and it replaces
        // whatever the clipboard held.
        clipboard.setPrimaryClip(ClipData.newPlainText("token", token));
    }
}
