package com.google.firebase.storage;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Storage's reference to one object path in a bucket (see FirebaseStorage).
 */
public class StorageReference {
    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(bucket, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** The object's public download URL, computed from the bucket and the path. */
    public Task<Uri> getDownloadUrl() {
        if (TextUtils.isEmpty(bucket)) {
            return Tasks.forException(new IllegalStateException("No storage bucket is set (google_storage_bucket)."));
        }
        return Tasks.forResult(Uri.parse("https://firebasestorage.googleapis.com/v0/b/" + bucket + "/o/"
                + Uri.encode(path) + "?alt=media"));
    }
}
