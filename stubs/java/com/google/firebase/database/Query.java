// Stand-in for Firebase Realtime Database (Query): a path with an optional orderByChild and startAt/endAt/equalTo
// bounds, evaluated on the in-memory tree of Repo.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {
    final String path;
    final String orderBy;
    private final String start;
    private final String end;

    Query(String path, String orderBy, String start, String end) {
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
    }

    /**
     * The real orderByChild() throws when an order was already set on the query; this stub just
     * replaces the previous order.
     */
    public Query orderByChild(String path) {
        return new Query(this.path, DatabaseReference.join("", path), start, end);
    }

    /**
     * The real startAt() and endAt() throw when that bound was already set, and equalTo() sets
     * both; here a later call overwrites the earlier bound.
     */
    public Query startAt(String value) {
        return new Query(path, orderBy, value, end);
    }

    public Query endAt(String value) {
        return new Query(path, orderBy, start, value);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, value, value);
    }

    DatabaseReference ref() {
        return new DatabaseReference(path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Repo.add(new Repo.Registration(this, listener, null), true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Repo.add(new Repo.Registration(this, listener, null), false);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Repo.add(new Repo.Registration(this, null, listener), true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Repo.remove(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Repo.remove(path, listener);
    }

    /** The part of the tree this query sees: the node, or its children within the bounds. */
    Object view(Object root) {
        Object node = Repo.nodeAt(root, Repo.segments(path));
        if (start == null && end == null) return node;
        Map<String, Object> kept = new TreeMap<>(Repo.KEY_ORDER);
        for (Map.Entry<String, Object> e : Repo.children(node).entrySet()) {
            Object v = indexValue(e.getValue());
            if ((start == null || Repo.compareValues(v, start) >= 0) && (end == null || Repo.compareValues(v, end) <= 0)) {
                kept.put(e.getKey(), e.getValue());
            }
        }
        return kept.isEmpty() ? null : kept;
    }

    DataSnapshot snapshot(Object view) {
        return new DataSnapshot(ref(), view, orderBy);
    }

    List<String> orderedKeys(Map<String, Object> children) {
        return orderedKeys(children, orderBy);
    }

    static List<String> orderedKeys(Map<String, Object> children, String orderBy) {
        List<String> keys = new ArrayList<>(children.keySet());
        if (orderBy != null) {
            keys.sort((a, b) -> {
                int c = Repo.compareValues(Repo.nodeAt(children.get(a), Repo.segments(orderBy)),
                        Repo.nodeAt(children.get(b), Repo.segments(orderBy)));
                return c != 0 ? c : Repo.KEY_ORDER.compare(a, b);
            });
        }
        return keys;
    }

    private Object indexValue(Object child) {
        return orderBy == null ? null : Repo.nodeAt(child, Repo.segments(orderBy));
    }
}
