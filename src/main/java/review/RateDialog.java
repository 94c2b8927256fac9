/*
 * Builds a rating dialog around a five-star bar once, in the constructor, and reports each button
 * to a listener that is set later.
 */
package review;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import ru.multibonus.program.R;

/**
 * The app's own rating dialog: rate, later or no thanks, each reported to the listener.
 */
public class RateDialog {
    private final AlertDialog dialog;
    private AppRateListener listener;

    public RateDialog(Activity activity) {
        // The RatingBar is made in code and centred in a frame, so it keeps its natural width
        // instead of stretching across the dialog.
        RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(5);
        // A step size of 1 allows whole stars only, so the int cast below loses nothing: a rating
        // of 3.0 becomes 3.
        ratingBar.setStepSize(1);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(ratingBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setView(frame)
                .setPositiveButton(R.string.rate_button,
                        (d, which) -> listener.onRateResult(new PushEvent((int) ratingBar.getRating())))
                .setNeutralButton(R.string.rate_later, (d, which) -> listener.onLater())
                .setNegativeButton(R.string.rate_no_thanks, (d, which) -> listener.onNoThanks())
                .create();
    }

    public void setAppRateListener(AppRateListener listener) {
        this.listener = listener;
    }

    public void dismissIfShowing() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
