// Stand-in for Firebase Realtime Database (DatabaseReference): a path in the in-memory tree of Repo; writes
// complete their Task at once (no server round trip).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path, null, null, null);
    }

    /**
     * The real child() throws a DatabaseException for a path holding '.', '#', '$', '[' or ']';
     * this stub only splits on '/' and accepts any segment.
     */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(join(path, pathString));
    }

    public DatabaseReference push() {
        return child(Repo.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public void keepSynced(boolean keepSynced) {
        // Everything is held in memory already.
    }

    public Task<Void> setValue(Object value) {
        return write(Collections.singletonList(path), Collections.singletonList(Mapper.toTree(value)));
    }

    /**
     * The real updateChildren() throws when one update path is an ancestor of another (say "a" and
     * "a/b"); this stub writes both without that check.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        List<String> paths = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            paths.add(join(path, e.getKey()));
            values.add(Mapper.toTree(e.getValue()));
        }
        return write(paths, values);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    private static Task<Void> write(List<String> paths, List<Object> values) {
        Repo.write(paths, values);
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        done.trySetResult(null);
        return done.getTask();
    }

    static String join(String base, String child) {
        StringBuilder sb = new StringBuilder(base);
        for (String seg : child.split("/")) {
            if (seg.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(seg);
        }
        return sb.toString();
    }
}
