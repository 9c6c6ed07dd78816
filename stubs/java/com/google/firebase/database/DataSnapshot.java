// Stand-in for Firebase Realtime Database (DataSnapshot): an immutable node of the in-memory tree and where it is.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;
    private final String orderBy;

    DataSnapshot(DatabaseReference ref, Object node, String orderBy) {
        this.ref = ref;
        this.node = node;
        this.orderBy = orderBy;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return node != null;
    }

    public boolean hasChildren() {
        return node instanceof Map;
    }

    public long getChildrenCount() {
        return Repo.children(node).size();
    }

    /** Children in the order of the query that produced this snapshot (by key otherwise). */
    public Iterable<DataSnapshot> getChildren() {
        Map<String, Object> children = Repo.children(node);
        List<DataSnapshot> list = new ArrayList<>();
        for (String key : Query.orderedKeys(children, orderBy)) {
            list.add(new DataSnapshot(ref.child(key), children.get(key), null));
        }
        return list;
    }

    public Object getValue() {
        return Mapper.toPlain(node);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return node == null ? null : (T) Mapper.convert(node, valueType);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + ref.getKey() + ", value = " + getValue() + " }";
    }
}
