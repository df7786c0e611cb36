/*
 * Stand-in for Firebase Realtime Database's DataSnapshot (the real package is not served here):
 * a copy of the data at a location as it stood when read.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Object child : ((Map<?, ?>) value).values()) {
                children.add(new DataSnapshot(child));
            }
        }
        return children;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(FirebaseDatabase.walk(value, FirebaseDatabase.keys(path)));
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }

    /** A map for a location with children, the plain value for a leaf, null where nothing is. */
    public Object getValue() {
        return value;
    }
}
