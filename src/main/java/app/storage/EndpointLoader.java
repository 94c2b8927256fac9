package app.storage;

import android.content.Context;

import p1.a_2;
import p1.b_2;
import q8.g_2;

public class EndpointLoader {

    /**
     * Written only by the library callback and read by getEndpoint; stays null until that callback
     * has run.
     */
    protected volatile static String endpoint = null;
    public EndpointLoader(Context context) {
        // Asks the fingerprint library for its result and caches the reported value
        com.fingerprintjs.android.fingerprint.a_2.z(context.getApplicationContext(), new a_2(4))
                .b(result -> storeEndpoint(result));
    }

    private static g_2 storeEndpoint(b_2 result) {
        endpoint = result.a();
        return null;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
