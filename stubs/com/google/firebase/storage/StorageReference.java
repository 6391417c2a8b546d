// Stand-in for the Firebase Storage SDK: a path in the local storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;

public class StorageReference {
    private final String path; // segments joined by "/", no leading or trailing slash; "" for root

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String path) {
        StringBuilder sb = new StringBuilder(this.path);
        for (String s : path.split("/")) {
            if (s.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(s);
        }
        return new StorageReference(sb.toString());
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(this, uri);
    }

    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        // The metadata is dropped here. The SDK stores it with the object, including the content
        // type.
        return new UploadTask(this, uri);
    }

    public Task<Uri> getDownloadUrl() {
        try {
            File f = file();
            // This gives a local file Uri. The SDK gives an https download URL served by Firebase
            // Storage.
            if (!path.isEmpty() && f.isFile()) return Tasks.forResult(Uri.fromFile(f));
        } catch (Exception ignored) {
            // fall through: treated as not stored
        }
        return Tasks.forException(new Exception("Object does not exist at location."));
    }

    public String getPath() {
        return "/" + path;
    }

    File file() throws Exception {
        return new File(new File(FirebaseStorage.app().getFilesDir(), "storage"), path);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageReference && ((StorageReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "gs://local/" + path;
    }
}
