// Stand-in for the Firebase Storage SDK: "uploads" are copies under <files dir>/storage/; no server.
package com.google.firebase.storage;

import android.content.Context;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {}

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    static Context app() throws Exception {
        Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        if (app == null) throw new IllegalStateException("No application available");
        return (Context) app;
    }
}
