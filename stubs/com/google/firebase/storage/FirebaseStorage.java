package com.google.firebase.storage;

import android.app.ActivityThread;
import android.content.Context;

/**
 * Stand-in for Firebase Storage, which no package registry serves: the members that the app calls.
 * The bucket comes from the app's google_storage_bucket string, as the real library's does.
 */
public class FirebaseStorage {
    private final String bucket;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    public static FirebaseStorage getInstance() {
        Context context = ActivityThread.currentApplication();
        int id = context.getResources().getIdentifier("google_storage_bucket", "string", context.getPackageName());
        return new FirebaseStorage(id == 0 ? null : context.getString(id));
    }

    /** The bucket's root. */
    public StorageReference getReference() {
        return new StorageReference(bucket, "");
    }
}
