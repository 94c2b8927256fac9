/*
 * An immutable value object carrying one whole-number rating.
 */
package review;

/**
 * What the rate dialog reports: the stars the user gave.
 */
public class PushEvent {
    public final int rating;

    public PushEvent(int rating) {
        this.rating = rating;
    }
}
