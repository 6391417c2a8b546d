// Stand-in for the Firebase Realtime Database SDK: a location in the shared in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> path) {
        super(path, null, 0);
    }

    @Override
    DatabaseReference ref() {
        return this;
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(MemoryDb.concat(this.path, MemoryDb.split(path)));
    }

    public DatabaseReference push() {
        return child(MemoryDb.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        MemoryDb.set(path, value);
        return Tasks.forResult(null);
    }

    public void setValue(Object value, CompletionListener listener) {
        MemoryDb.set(path, value);
        complete(listener);
    }

    public Task<Void> updateChildren(Map<String, Object> values) {
        MemoryDb.update(path, values);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(path);
    }

    /**
     * This does nothing in this stub. In the SDK it keeps this location's data synced to the local
     * cache even when no listener is attached.
     */
    public void keepSynced(boolean keepSynced) {}

    private void complete(final CompletionListener listener) {
        // The error passed here is always null. The SDK passes a DatabaseError when the server
        // rejects the write.
        if (listener != null) MemoryDb.post(() -> listener.onComplete(null, this));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseReference && ((DatabaseReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
