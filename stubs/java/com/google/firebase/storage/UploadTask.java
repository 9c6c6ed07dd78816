// Stand-in for Firebase Storage (UploadTask): completes once the bytes are written to disk.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    UploadTask() {
    }

    void finish(Exception error) {
        complete(error == null ? new TaskSnapshot() : null, error);
    }

    public class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
