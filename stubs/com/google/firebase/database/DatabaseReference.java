/*
 * Stand-in for Firebase Realtime Database's DatabaseReference (the real package is not served
 * here): a path into FirebaseDatabase's in-memory tree.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.keys(pathString));
        return new DatabaseReference(database, childPath);
    }

    /** A child under a new unique key. */
    public DatabaseReference push() {
        return child(database.newKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Writes value here; null removes this location. */
    public void setValue(Object value) {
        database.set(path, value);
    }

    /** The listener gets the data as it stands now and again after each change at or under here. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener);
        return listener;
    }
}
