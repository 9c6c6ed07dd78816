// Stand-in for Firebase Storage (StorageReference): an object path in a bucket folder on disk.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String seg : pathString.split("/")) {
            if (seg.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(seg);
        }
        return new StorageReference(bucket, sb.toString());
    }

    /** Writes the stream's bytes to the object's file; the task completes when they are stored. */
    public UploadTask putStream(InputStream stream) {
        // The copy completes before this returns, unlike Firebase, which uploads in the
        // background.
        UploadTask task = new UploadTask();
        try {
            File file = file();
            file.getParentFile().mkdirs();
            Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            task.finish(null);
        } catch (IOException e) {
            task.finish(e);
        }
        return task;
    }

    /** The object's download URL as the web stand-in serves it; fails if the object doesn't exist. */
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> result = new TaskCompletionSource<>();
        if (file().isFile()) {
            // No access token in the URL, unlike Firebase's.
            result.trySetResult(Uri.parse("https://firebasestorage.googleapis.com/v0/b/" + bucket + "/o/"
                    + Uri.encode(path) + "?alt=media"));
        } else {
            result.trySetException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        return result.getTask();
    }

    private File file() {
        return new File(new File(System.getProperty("firebase.storage.dir", "target/storage"), bucket), path);
    }
}
