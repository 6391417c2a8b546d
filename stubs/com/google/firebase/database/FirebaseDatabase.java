// Stand-in for the Firebase Realtime Database SDK: an in-memory tree shared in the process; no server.
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    public void goOffline() {
        MemoryDb.setConnected(false);
    }

    public void goOnline() {
        MemoryDb.setConnected(true);
    }
}
