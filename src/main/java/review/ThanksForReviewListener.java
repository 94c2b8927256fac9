/*
 * Receives the thanks dialog's two outcomes: closed, or rate now pressed.
 */
package review;

public interface ThanksForReviewListener {
    void onClosed();

    void onRateNowClicked();
}
