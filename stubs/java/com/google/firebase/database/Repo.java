// Stand-in for the Firebase Realtime Database server and client cache (no server can be had here): one in-memory
// JSON tree per JVM shared by every "device". Nodes are immutable maps (copy on write), leaves are String, Boolean,
// Long or Double. After each write every listener whose view changed gets its events on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

/**
 * Each write recomputes every registration's view from the one static tree and compares it with
 * the view last delivered. Listeners only ever hear of data: onCancelled is never called, because
 * this stub has no security rules and no connection that could fail.
 */
final class Repo {
    /** Child keys: 32-bit integers first in numeric order, then the other keys as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return Integer.compare(x, y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static final List<Registration> registrations = new ArrayList<>();
    private static Object root;
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    private Repo() {
    }

    static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        Object view;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        Object listener() {
            return valueListener != null ? valueListener : childListener;
        }
    }

    static synchronized void clear() {
        for (Registration r : registrations) r.active = false;
        registrations.clear();
        root = null;
    }

    /** Writes each value (already in tree form, null removes) at its path, then notifies the listeners. */
    static synchronized void write(List<String> paths, List<Object> values) {
        Object old = root;
        for (int i = 0; i < paths.size(); i++) {
            root = setAt(root, segments(paths.get(i)), 0, values.get(i));
        }
        for (Registration r : registrations) {
            String[] segs = segments(r.query.path);
            if (nodeAt(old, segs) == nodeAt(root, segs)) continue;
            Object view = r.query.view(root);
            if (Objects.equals(view, r.view)) continue;
            List<Runnable> events = new ArrayList<>();
            if (r.valueListener != null) {
                DataSnapshot snapshot = r.query.snapshot(view);
                events.add(() -> r.valueListener.onDataChange(snapshot));
            } else {
                childEvents(r, r.view, view, events);
            }
            r.view = view;
            post(r, events);
        }
    }

    static synchronized void add(Registration r, boolean keep) {
        r.view = r.query.view(root);
        List<Runnable> events = new ArrayList<>();
        if (r.valueListener != null) {
            DataSnapshot snapshot = r.query.snapshot(r.view);
            events.add(() -> r.valueListener.onDataChange(snapshot));
        } else {
            childEvents(r, null, r.view, events);
        }
        if (keep) registrations.add(r);
        post(r, events);
    }

    static synchronized void remove(String path, Object listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.listener() == listener && r.query.path.equals(path)) {
                r.active = false;
                registrations.remove(i);
            }
        }
    }

    /**
     * Only removed, added and changed children are reported. A child whose place in the query
     * order changes gets no onChildMoved call, unlike Firebase, which reports such moves.
     */
    private static void childEvents(Registration r, Object oldView, Object newView, List<Runnable> events) {
        Map<String, Object> before = children(oldView), after = children(newView);
        ChildEventListener l = r.childListener;
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!after.containsKey(e.getKey())) {
                DataSnapshot s = new DataSnapshot(r.query.ref().child(e.getKey()), e.getValue(), null);
                events.add(() -> l.onChildRemoved(s));
            }
        }
        String previous = null;
        for (String key : r.query.orderedKeys(after)) {
            DataSnapshot s = new DataSnapshot(r.query.ref().child(key), after.get(key), null);
            String prev = previous;
            if (!before.containsKey(key)) {
                events.add(() -> l.onChildAdded(s, prev));
            } else if (!Objects.equals(before.get(key), after.get(key))) {
                events.add(() -> l.onChildChanged(s, prev));
            }
            previous = key;
        }
    }

    private static void post(Registration r, List<Runnable> events) {
        if (events.isEmpty()) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Runnable event : events) {
                if (r.active) event.run();
            }
        });
    }

    static synchronized Object get(String path) {
        return nodeAt(root, segments(path));
    }

    /** Time-ordered key: 8 characters of milliseconds, then 12 random ones counted up within the same millisecond. */
    static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
        } else {
            lastPushTime = now;
            for (int i = 0; i < 12; i++) lastRandom[i] = RANDOM.nextInt(64);
        }
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now >>>= 6) key[i] = PUSH_CHARS.charAt((int) (now % 64));
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(key);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : new TreeMap<>(KEY_ORDER);
    }

    static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    static Object nodeAt(Object node, String[] segs) {
        for (String seg : segs) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(seg);
        }
        return node;
    }

    private static Object setAt(Object node, String[] segs, int i, Object value) {
        if (i == segs.length) return value;
        Map<String, Object> copy = new TreeMap<>(KEY_ORDER);
        copy.putAll(children(node));
        Object child = setAt(copy.get(segs[i]), segs, i + 1, value);
        if (child == null) copy.remove(segs[i]);
        else copy.put(segs[i], child);
        return copy.isEmpty() ? null : copy;
    }

    /** Firebase's value order: null, false, true, numbers, strings, then objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    static Integer intKey(String key) {
        if (key.isEmpty() || key.length() > 11 || (key.length() > 1 && key.charAt(0) == '0')) return null;
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
