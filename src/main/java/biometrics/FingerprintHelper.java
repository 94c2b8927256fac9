/*
 * Owns at most one fingerprint dialog at a time for an activity that also receives its outcome.
 * show replaces any dialog still open, showFailed and showSuccess change its text, and cancelling
 * reaches the activity's onAuthCancelled.
 */
package biometrics;

import android.app.Activity;
import android.app.AlertDialog;

import ru.multibonus.program.R;

/**
 * The fingerprint dialog shown while the sensor waits for a finger. Its cancel button (and the
 * back key) tell the listener that the user cancelled.
 */
public class FingerprintHelper {

    public interface FingerprintListener {
        void onAuthReset();

        void onAuthCancelled();
    }

    private final Activity activity;
    private final FingerprintListener listener;
    private AlertDialog dialog;
    private String authorizationToken;

    /**
     * The intersection type makes one object serve as both the dialog's context and its listener,
     * so the two can't be passed apart.
     */
    public <A extends Activity & FingerprintListener> FingerprintHelper(A activity) {
        this.activity = activity;
        this.listener = activity;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public void show() {
        // The previous dialog is closed first, so two don't stack when show runs again; dismiss
        // doesn't fire the cancel listener, so the listener isn't told.
        dismiss();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.fingerprint_title)
                .setMessage(R.string.fingerprint_hint)
                .setNegativeButton(R.string.button_cancel, (d, which) -> d.cancel())
                .setOnCancelListener(d -> listener.onAuthCancelled())
                .create();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void showMessage(String text) {
        // Before the first show there is no dialog, and the text is ignored.
        if (dialog != null) {
            dialog.setMessage(text);
        }
    }

    public void showFailed() {
        showMessage(activity.getString(R.string.fingerprint_failed));
    }

    public void showSuccess() {
        showMessage(activity.getString(R.string.fingerprint_success));
        dismiss();
    }
}
