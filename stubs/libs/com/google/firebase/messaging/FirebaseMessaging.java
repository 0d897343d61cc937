// Stand-in for Firebase Cloud Messaging (FirebaseMessaging): a token needs Google's servers, so the token is made
// here once per install (kept in the app's preferences) and topic subscriptions are kept in memory and succeed.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private Task<String> token;
    private final Set<String> topics = new HashSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            SharedPreferences preferences =
                    ActivityThread.currentApplication().getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
            String value = preferences.getString("token", null);
            if (value == null) {
                value = UUID.randomUUID().toString();
                preferences.edit().putString("token", value).apply();
            }
            token = Tasks.forResult(value);
        }
        return token;
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }
}
