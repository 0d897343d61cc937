// Stand-in for Firebase Realtime Database (ServerValue): the increment placeholder, resolved by the tree when it is
// written, against the number stored there at that moment.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static Object increment(long delta) {
        return Collections.singletonMap(".sv", Collections.singletonMap("increment", delta));
    }

    /** The stored number plus the increment that [value] asks for, or [value] itself when it is no increment. */
    static Object resolve(Object value, Object current) {
        if (!(value instanceof Map) || !(((Map<?, ?>) value).get(".sv") instanceof Map)) return value;
        long delta = ((Number) ((Map<?, ?>) ((Map<?, ?>) value).get(".sv")).get("increment")).longValue();
        return (current instanceof Number ? ((Number) current).longValue() : 0L) + delta;
    }
}
