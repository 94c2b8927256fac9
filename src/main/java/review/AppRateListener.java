/*
 * Receives the rate dialog's three outcomes, one call per button: the rating, later, or no thanks.
 */
package review;

public interface AppRateListener {
    void onRateResult(PushEvent pushEvent);

    void onLater();

    void onNoThanks();
}
