// Stand-in for the Firebase Realtime Database SDK: writes queued until FirebaseDatabase.goOffline().
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class OnDisconnect {
    private final List<String> path;

    OnDisconnect(List<String> path) {
        this.path = path;
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public Task<Void> setValue(Object value) {
        MemoryDb.queueOnDisconnect(path, value);
        return Tasks.forResult(null);
    }
}
