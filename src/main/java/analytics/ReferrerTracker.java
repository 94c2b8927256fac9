/*
 * The tracking calls the rest of the app makes, with a singleton factory whose create always
 * returns the analytics-backed implementation for the given application.
 */
package analytics;

import android.app.Application;

public interface ReferrerTracker {
    void logEvent(String name, String paramsJson);
    void setUserId(String userId);
    void setUserProperty(String key, String value);

    ReferrerTracker.Factory FACTORY = ReferrerTracker.Factory.INSTANCE;
    final class Factory {
        static final Factory INSTANCE = new Factory();

        public ReferrerTracker create(Application application) {
            return new AnalyticsReferrerTracker(application);
        }
        private Factory() {
        }
    }

}
