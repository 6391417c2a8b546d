// Stand-in for the Firebase Realtime Database SDK: a path plus an ordered-by-key window (endAt / limitToLast).
package com.google.firebase.database;

import java.util.List;

public class Query {
    final List<String> path;
    final String endAtKey; // null = no upper bound
    final int limit;       // <= 0 = no limit

    Query(List<String> path, String endAtKey, int limit) {
        this.path = path;
        this.endAtKey = endAtKey;
        this.limit = limit;
    }

    DatabaseReference ref() {
        return new DatabaseReference(path);
    }

    public Query orderByKey() {
        // Ordering is always by key in this stub, so this only copies the query. The SDK also
        // offers ordering by child, value and priority.
        return new Query(path, endAtKey, limit);
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("limit must be a positive integer");
        return new Query(path, endAtKey, limit);
    }

    public Query endAt(String key) {
        return new Query(path, key, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        MemoryDb.addValue(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        MemoryDb.addValue(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        MemoryDb.remove(this, listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        MemoryDb.addChild(this, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        MemoryDb.remove(this, listener);
    }
}
