// Stand-in for the Firebase Cloud Messaging SDK: a message read from an FCM-style Bundle.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : new Bundle(bundle);
    }

    public String getFrom() {
        Object v = bundle.get("from");
        return v instanceof String ? (String) v : null;
    }

    public Map<String, String> getData() {
        Map<String, String> out = new HashMap<>();
        for (String k : bundle.keySet()) {
            // Unlike the SDK, this keeps keys such as collapse_key and message_type in the data
            // map.
            if (k.equals("from") || k.startsWith("google.") || k.startsWith("gcm.")) continue;
            Object v = bundle.get(k);
            if (v instanceof String) out.put(k, (String) v);
        }
        return out;
    }

    public Notification getNotification() {
        for (String k : bundle.keySet()) {
            if (k.startsWith("gcm.notification.")) return new Notification(bundle);
        }
        return null;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(Bundle b) {
            Object t = b.get("gcm.notification.title"), d = b.get("gcm.notification.body");
            title = t instanceof String ? (String) t : null;
            body = d instanceof String ? (String) d : null;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
