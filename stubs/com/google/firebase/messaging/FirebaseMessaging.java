// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the real one gets its token from Firebase's
// servers, which can't be reached from here. This one gives the install a random token, made once.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * Complete at once here; the library's task may still be pending.
     */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
