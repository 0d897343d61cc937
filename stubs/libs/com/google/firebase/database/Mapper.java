// Stand-in for Firebase Realtime Database's class mapping: objects are written as maps of their bean properties
// (getX/isX and public fields) and read back into a class by its no-arg constructor and setters or fields.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts values to and from trees of maps, longs, doubles, strings and booleans; a map with no
 * kept entries becomes null.
 */
class Mapper {
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Character || value instanceof Enum) return value.toString();
        Map<String, Object> map = new TreeMap<>();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) put(map, String.valueOf(entry.getKey()), entry.getValue());
            } else {
                // A List takes this bean path too, so it becomes a map holding only its isEmpty
                // value, where Firebase serializes it as a list.
                for (Method method : value.getClass().getMethods()) {
                    String name = method.getName();
                    int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                    if (prefix == 0 || name.length() == prefix || name.equals("getClass") || method.getParameterCount() != 0
                            || Modifier.isStatic(method.getModifiers())) continue;
                    put(map, Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), method.invoke(value));
                }
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) put(map, field.getName(), field.get(value));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not serialize " + value.getClass().getName(), e);
        }
        return map.isEmpty() ? null : map;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        Object tree = toTree(value);
        if (tree != null) map.put(key, tree);
    }

    static <T> T fromTree(Object value, Class<T> type) {
        if (value == null) return null;
        // A long outside int range is cut silently here; Firebase throws instead.
        if (type == Integer.class || type == int.class) return (T) (Integer) ((Number) value).intValue();
        if (type == Long.class || type == long.class) return (T) (Long) ((Number) value).longValue();
        if (type == Double.class || type == double.class) return (T) (Double) ((Number) value).doubleValue();
        if (type == Float.class || type == float.class) return (T) (Float) ((Number) value).floatValue();
        if (type == Boolean.class || type == boolean.class || type.isInstance(value)) return (T) value;
        if (!(value instanceof Map)) {
            throw new RuntimeException("Failed to convert a value of type " + value.getClass().getName() + " to " + type.getName());
        }
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                set(object, entry.getKey(), entry.getValue());
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize to " + type.getName(), e);
        }
    }

    private static void set(Object object, String key, Object value) throws ReflectiveOperationException {
        String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method method : object.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                method.invoke(object, fromTree(value, method.getParameterTypes()[0]));
                return;
            }
        }
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(key);
                field.setAccessible(true);
                field.set(object, fromTree(value, field.getType()));
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
    }
}
