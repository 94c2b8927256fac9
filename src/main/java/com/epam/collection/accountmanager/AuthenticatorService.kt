/*
 * Exposes an AccountAuthenticator built around this service as the binder returned to every bind
 * request.
 */
package com.epam.collection.accountmanager

import android.app.Service
import android.content.Intent
import android.os.IBinder
import authenticator.AccountAuthenticator

class AuthenticatorService : Service() {

    override fun onBind(intent: Intent): IBinder {
        return AccountAuthenticator(this).iBinder
    }
}
