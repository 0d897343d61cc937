// Stand-in for Firebase Realtime Database (FirebaseDatabase): one in-process tree per process, no server.
// The tree is maps of maps with String/Long/Double/Boolean leaves; a write copies the maps along its path,
// so snapshots handed out are never changed. Listeners are called on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private Object root;
    private long lastPushTime;
    private int pushCount;
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final List<String> path;
        final Object listener;

        Registration(List<String> path, Object listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    static Object at(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    private static Object with(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        Map<String, Object> map = new TreeMap<>();
        if (node instanceof Map) map.putAll((Map<String, Object>) node);
        Object child = with(map.get(path.get(index)), path, index + 1, value);
        if (child == null) map.remove(path.get(index));
        else map.put(path.get(index), child);
        return map.isEmpty() ? null : map;
    }

    /** Time-ordered unique key: 8 characters of milliseconds, then 4 of a counter. */
    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now != lastPushTime) pushCount = 0;
        lastPushTime = now;
        StringBuilder key = new StringBuilder();
        for (int i = 7; i >= 0; i--) key.append(PUSH_CHARS.charAt((int) (now >>> (6 * i)) & 63));
        // Keys here are 12 characters long. Firebase push keys are 20, and their last 12
        // characters are random rather than a counter that restarts every millisecond.
        for (int i = 3; i >= 0; i--) key.append(PUSH_CHARS.charAt((pushCount >>> (6 * i)) & 63));
        pushCount++;
        return key.toString();
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    synchronized void set(List<String> path, Object value) {
        Object before = root;
        root = with(root, path, 0, ServerValue.resolve(Mapper.toTree(value), at(root, path)));
        for (Registration registration : new ArrayList<>(registrations)) {
            dispatch(registration, at(before, registration.path), at(root, registration.path));
        }
    }

    private void dispatch(final Registration registration, Object before, Object after) {
        if (before == null ? after == null : before.equals(after)) return;
        final DatabaseReference reference = new DatabaseReference(this, registration.path);
        if (registration.listener instanceof ValueEventListener) {
            final DataSnapshot snapshot = new DataSnapshot(reference, after);
            post(() -> {
                if (isRegistered(registration)) ((ValueEventListener) registration.listener).onDataChange(snapshot);
            });
            return;
        }
        final ChildEventListener listener = (ChildEventListener) registration.listener;
        Map<String, Object> old = children(before), now = children(after);
        for (final Map.Entry<String, Object> entry : old.entrySet()) {
            if (!now.containsKey(entry.getKey())) {
                final DataSnapshot snapshot = new DataSnapshot(reference.child(entry.getKey()), entry.getValue());
                post(() -> {
                    if (isRegistered(registration)) listener.onChildRemoved(snapshot);
                });
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> entry : now.entrySet()) {
            final DataSnapshot snapshot = new DataSnapshot(reference.child(entry.getKey()), entry.getValue());
            final String previousKey = previous;
            if (!old.containsKey(entry.getKey())) {
                post(() -> {
                    if (isRegistered(registration)) listener.onChildAdded(snapshot, previousKey);
                });
            } else if (!old.get(entry.getKey()).equals(entry.getValue())) {
                post(() -> {
                    if (isRegistered(registration)) listener.onChildChanged(snapshot, previousKey);
                });
            }
            previous = entry.getKey();
        }
    }

    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    private synchronized boolean isRegistered(Registration registration) {
        return registrations.contains(registration);
    }

    /** Registers the listener and sends it what the path holds now, as a change from nothing. */
    synchronized void addListener(List<String> path, Object listener) {
        Registration registration = new Registration(path, listener);
        registrations.add(registration);
        Object current = at(root, path);
        if (current == null && listener instanceof ValueEventListener) {
            final DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(this, path), null);
            post(() -> {
                if (isRegistered(registration)) ((ValueEventListener) listener).onDataChange(snapshot);
            });
        } else {
            dispatch(registration, null, current);
        }
    }

    synchronized void readOnce(List<String> path, final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(this, path), at(root, path));
        post(() -> listener.onDataChange(snapshot));
    }

    synchronized void removeListener(List<String> path, Object listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener && registration.path.equals(path)) registrations.remove(registration);
        }
    }
}
