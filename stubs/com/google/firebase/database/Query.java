/*
 * Stand-in for Firebase Realtime Database's Query (the real package is not served here): runs
 * orderByChild(key).equalTo(value) on FirebaseDatabase's in-memory tree.
 */
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderBy;
    private final String equalTo;

    Query(FirebaseDatabase database, List<String> path, String orderBy, String equalTo) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String key) {
        return new Query(database, path, key, null);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onDataChange(snapshot());
    }

    /** The data as it stands; with equalTo, only the children whose child orderBy holds that value. */
    DataSnapshot snapshot() {
        Object value = database.get(path);
        if (orderBy != null && equalTo != null) {
            Map<String, Object> matching = new TreeMap<>();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                    if (child.getValue() instanceof Map && equalTo.equals(((Map<?, ?>) child.getValue()).get(orderBy))) {
                        matching.put((String) child.getKey(), child.getValue());
                    }
                }
            }
            value = matching.isEmpty() ? null : matching;
        }
        return new DataSnapshot(FirebaseDatabase.copy(value));
    }
}
