// Stand-in for Firebase Realtime Database (DataSnapshot): an unchanging copy of what one path held.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference reference;
    private final Object value;

    DataSnapshot(DatabaseReference reference, Object value) {
        this.reference = reference;
        this.value = value;
    }

    public String getKey() {
        return reference.getKey();
    }

    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> valueType) {
        return Mapper.fromTree(value, valueType);
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        DatabaseReference child = reference.child(path);
        return new DataSnapshot(child, FirebaseDatabase.at(value, child.path.subList(reference.path.size(), child.path.size())));
    }

    public Iterable<DataSnapshot> getChildren() {
        Map<String, Object> map = value instanceof Map ? (Map<String, Object>) value : Collections.<String, Object>emptyMap();
        // Children come in whatever order the held map's key set gives; Firebase instead puts
        // integer-like keys first, in numeric order.
        return () -> map.keySet().stream().map(this::child).iterator();
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
