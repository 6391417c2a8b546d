// Stand-in for the Firebase Realtime Database SDK: callback for a node's (or query window's) value.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
