// Stand-in for the Firebase Realtime Database SDK: an error report (the in-memory stand-in never produces one).
package com.google.firebase.database;

public class DatabaseError {
    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
