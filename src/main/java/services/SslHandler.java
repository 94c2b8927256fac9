/*
 * A stateless singleton that answers every certificate error by cancelling the load, whatever the
 * error is.
 */
package services;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;

/**
 * A page whose certificate fails is refused.
 */
public final class SslHandler {
    private static final SslHandler INSTANCE = new SslHandler();

    public static SslHandler getInstance() {
        return INSTANCE;
    }

    public void handle(SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    private SslHandler() {
    }
}
