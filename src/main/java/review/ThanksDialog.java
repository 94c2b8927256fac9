/*
 * Builds one thanks dialog in the constructor and reuses it on each show. The listener is read
 * when a button is pressed, so setListener must run before the dialog is shown.
 */
package review;

import android.app.Activity;
import android.app.AlertDialog;

import ru.multibonus.program.R;

/**
 * Thanks the user for the rating: "rate now" asks for a review in the store; closing it (the
 * close button or the back key) ends it.
 */
public class ThanksDialog {
    private final AlertDialog dialog;
    private ThanksForReviewListener listener;

    public ThanksDialog(Activity activity) {
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.thanks_title)
                .setMessage(R.string.thanks_message)
                .setPositiveButton(R.string.thanks_rate_now, (d, which) -> listener.onRateNowClicked())
                .setNegativeButton(R.string.thanks_close, (d, which) -> d.cancel())
                .setOnCancelListener(d -> listener.onClosed())
                .create();
    }

    public void setListener(ThanksForReviewListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }

    public void dismissIfShowing() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
