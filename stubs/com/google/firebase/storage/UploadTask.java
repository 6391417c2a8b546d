// Stand-in for the Firebase Storage SDK: copies a Uri's bytes to the local storage folder on a background thread.
package com.google.firebase.storage;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's UploadTask is a Task (through StorageTask) with pause, resume, cancel and continuation
 * methods. This class is no Task and offers only the three listener registrations.
 */
public class UploadTask {
    public class TaskSnapshot {
        private final long transferred;
        private final long total;

        TaskSnapshot(long transferred, long total) {
            this.transferred = transferred;
            this.total = total;
        }

        public long getBytesTransferred() {
            return transferred;
        }

        public long getTotalByteCount() {
            return total;
        }

        public StorageReference getStorage() {
            return ref;
        }
    }

    private static final int RUNNING = 0, SUCCEEDED = 1, FAILED = 2;

    private final StorageReference ref;
    private final Object lock = new Object();
    private final List<OnSuccessListener<? super TaskSnapshot>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();
    private int state = RUNNING;
    private TaskSnapshot snapshot = new TaskSnapshot(0, -1);
    private Exception error;

    UploadTask(StorageReference ref, final Uri uri) {
        this.ref = ref;
        Thread t = new Thread(() -> run(uri), "firebase-storage-upload");
        t.setDaemon(true);
        t.start();
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        synchronized (lock) {
            if (state == RUNNING) successListeners.add(listener);
            else if (state == SUCCEEDED) deliverSuccess(listener, snapshot);
        }
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        synchronized (lock) {
            if (state == RUNNING) failureListeners.add(listener);
            else if (state == FAILED) deliverFailure(listener, error);
        }
        return this;
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        synchronized (lock) {
            if (state == RUNNING) progressListeners.add(listener);
            else deliverProgress(listener, snapshot);
        }
        return this;
    }

    private void run(Uri uri) {
        File tmp = null;
        try {
            ContentResolver resolver = FirebaseStorage.app().getContentResolver();
            if (ref.getPath().equals("/")) throw new IllegalArgumentException("Cannot upload to the root reference");
            File dest = ref.file();
            File dir = dest.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
            long total = sizeOf(resolver, uri);
            tmp = new File(dir, "." + dest.getName() + ".upload-" + System.nanoTime());
            long done = 0;
            InputStream in = resolver.openInputStream(uri);
            if (in == null) throw new IOException("Cannot open " + uri);
            try (OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (n == 0) continue;
                    out.write(buf, 0, n);
                    done += n;
                    progress(new TaskSnapshot(done, total));
                }
            } finally {
                closeQuietly(in);
            }
            if (dest.exists() && !dest.delete()) throw new IOException("Cannot replace " + dest);
            if (!tmp.renameTo(dest)) throw new IOException("Cannot write " + dest);
            finish(new TaskSnapshot(done, done), null);
        } catch (Exception e) {
            if (tmp != null) tmp.delete();
            // Failure listeners get the raw exception here, such as IOException or
            // IllegalArgumentException. The SDK reports upload failures as StorageException.
            finish(null, e);
        }
    }

    private static long sizeOf(ContentResolver resolver, Uri uri) {
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) return new File(uri.getPath()).length();
        try (AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r")) {
            if (fd != null) return fd.getLength();
        } catch (Throwable ignored) {
            // try the provider's SIZE column below
        }
        try (Cursor c = resolver.query(uri, new String[] {OpenableColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (Throwable ignored) {
            // size unknown
        }
        return -1;
    }

    private static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (Throwable ignored) {
            // e.g. Robolectric's ParcelFileDescriptor close on a JVM without --add-opens java.base/java.io
        }
    }

    private void progress(TaskSnapshot s) {
        synchronized (lock) {
            snapshot = s;
            for (OnProgressListener<? super TaskSnapshot> l : progressListeners) deliverProgress(l, s);
        }
    }

    private void finish(TaskSnapshot s, Exception e) {
        synchronized (lock) {
            if (e == null) {
                snapshot = s;
                state = SUCCEEDED;
                for (OnSuccessListener<? super TaskSnapshot> l : successListeners) deliverSuccess(l, s);
            } else {
                error = e;
                state = FAILED;
                for (OnFailureListener l : failureListeners) deliverFailure(l, e);
            }
            successListeners.clear();
            failureListeners.clear();
            progressListeners.clear();
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void deliverSuccess(final OnSuccessListener<? super TaskSnapshot> l, final TaskSnapshot s) {
        post(() -> l.onSuccess(s));
    }

    private static void deliverFailure(final OnFailureListener l, final Exception e) {
        post(() -> l.onFailure(e));
    }

    private static void deliverProgress(final OnProgressListener<? super TaskSnapshot> l, final TaskSnapshot s) {
        post(() -> l.onProgress(s));
    }
}
