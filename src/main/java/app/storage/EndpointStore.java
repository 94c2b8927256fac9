/*
 * Declares reading and writing of one endpoint string; FACTORY.create rejects a null context and
 * returns a SharedPrefsEndpointStore.
 */
package app.storage;

import android.content.Context;

import java.util.Objects;

public interface EndpointStore {
    String getEndpoint();
    void setEndpoint(String endpoint);

    EndpointStore.Factory FACTORY = EndpointStore.Factory.INSTANCE;
    final class Factory {
        static final Factory INSTANCE = new Factory();

        public EndpointStore create(Context context) {
            Objects.requireNonNull(context, "context");
            return new SharedPrefsEndpointStore(context);
        }
        private Factory() {
        }
    }

}
