/*
 * Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database is not served
 * here): one in-memory tree per process, on which references and queries really run. It starts
 * empty; whoever runs the app writes the companies into it, as a company's administrator would
 * on the server.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    /** Holds the tree's root under the key "", so that the root can be set and removed too. */
    private final Map<String, Object> holder = new HashMap<>();
    private final Map<Query, ValueEventListener> listeners = new LinkedHashMap<>();
    private final Random random = new Random();
    private long lastPushTime;
    private int pushCount;

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    Object get(List<String> path) {
        return walk(holder.get(""), path);
    }

    /** The keys of a path such as "Companies/Acme"; empty parts name no child. */
    static List<String> keys(String pathString) {
        List<String> keys = new ArrayList<>();
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** What lies at path below node, or null. */
    static Object walk(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** Writes value (null removes) at path and tells the listeners on or around that path. */
    @SuppressWarnings("unchecked")
    void set(List<String> path, Object value) {
        List<String> fullPath = new ArrayList<>(path);
        fullPath.add(0, "");
        Map<String, Object> node = holder;
        for (String key : fullPath.subList(0, fullPath.size() - 1)) {
            Object next = node.get(key);
            if (!(next instanceof Map)) {
                next = new TreeMap<String, Object>();
                node.put(key, next);
            }
            node = (Map<String, Object>) next;
        }
        String last = fullPath.get(fullPath.size() - 1);
        if (value == null) {
            node.remove(last);
        } else {
            node.put(last, copy(value));
        }
        for (Map.Entry<Query, ValueEventListener> listener : new ArrayList<>(listeners.entrySet())) {
            List<String> listened = listener.getKey().path;
            int shorter = Math.min(listened.size(), path.size());
            if (listened.subList(0, shorter).equals(path.subList(0, shorter))) {
                listener.getValue().onDataChange(listener.getKey().snapshot());
            }
        }
    }

    void listen(Query query, ValueEventListener listener) {
        listeners.put(query, listener);
        listener.onDataChange(query.snapshot());
    }

    /** A new key that sorts after every key pushed before it. */
    String newKey() {
        long now = System.currentTimeMillis();
        pushCount = now == lastPushTime ? pushCount + 1 : 0;
        lastPushTime = now;
        return String.format("-%012x%04x%08x", now, pushCount, random.nextInt());
    }

    /** A deep copy, so that a snapshot keeps the data as it stood and a write keeps no caller's map. */
    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copied = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            copied.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
        }
        return copied;
    }
}
