// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging; the registry refuses
// it, and it needs Google's push service). The push token is made on this device at the first request (random bytes)
// and kept in the app's private preferences; later requests answer the kept token. Task is the real class of
// play-services-tasks.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        SharedPreferences preferences = ActivityThread.currentApplication().getSharedPreferences("com.google.firebase.messaging", 0);
        String token = preferences.getString("token", null);
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            preferences.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
