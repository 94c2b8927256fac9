/*
 * Stand-in for Firebase Cloud Messaging's client, whose push server can't be had here: only the
 * members MainActivity calls. The server's part, issuing this install's registration token, is
 * played here: the token is made once, at random, and kept, so later launches get the same one.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        // This task is always complete and successful at once, where the real one completes later
        // and can fail.
        return Tasks.forResult(token);
    }

    private FirebaseMessaging() {
    }
}
