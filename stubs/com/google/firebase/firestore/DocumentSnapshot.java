/* Stand-in for Firestore's document snapshot: see FirebaseFirestore. */
package com.google.firebase.firestore;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public String getString(String field) {
        return (String) data.get(field);
    }

    public Date getDate(String field) {
        return (Date) data.get(field);
    }

    Object get(String field) {
        return data.get(field);
    }

    /** Makes a T through its no-argument constructor and hands each stored field to its setter. */
    public <T> T toObject(Class<T> type) {
        try {
            T object = type.getConstructor().newInstance();
            // Unlike Firestore's class mapper, this fills only public one-argument setters. It
            // does not handle public fields, @PropertyName or nested objects built from maps. A
            // number too large for an int setter is cut down here, where Firestore throws.
            for (Method method : type.getMethods()) {
                String name = method.getName();
                if (name.length() < 4 || !name.startsWith("set") || method.getParameterCount() != 1) {
                    continue;
                }
                String field = Character.toLowerCase(name.charAt(3)) + name.substring(4);
                Object value = data.get(field);
                Class<?> param = method.getParameterTypes()[0];
                if (value instanceof Number && (param == long.class || param == Long.class)) {
                    value = ((Number) value).longValue();
                } else if (value instanceof Number && (param == int.class || param == Integer.class)) {
                    value = ((Number) value).intValue();
                } else if (value instanceof Number && (param == double.class || param == Double.class)) {
                    value = ((Number) value).doubleValue();
                }
                if (value != null || (data.containsKey(field) && !param.isPrimitive())) {
                    method.invoke(object, value);
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not map document " + getId() + " to " + type.getName(), e);
        }
    }
}
