// Stand-in for Firebase Realtime Database's object mapping. Out: public getters (get/is), public fields, maps and
// lists become tree nodes; @Exclude is skipped; integral numbers become Long, others Double. In: properties are set
// through public setters or same-named fields of any visibility; numbers are converted to the target type.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

final class Mapper {
    private static final Map<Class<?>, Bean> BEANS = new ConcurrentHashMap<>();

    private Mapper() {
    }

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
        }
        Map<String, Object> node = new TreeMap<>(Repo.KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!(e.getKey() instanceof String)) throw new DatabaseException("Map keys must be strings: " + e.getKey());
                put(node, (String) e.getKey(), toTree(e.getValue()));
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object element : (Collection<?>) value) put(node, String.valueOf(i++), toTree(element));
        } else if (value.getClass().isArray()) {
            throw new DatabaseException("Arrays are not supported, use Lists: " + value.getClass().getName());
        } else {
            Bean bean = bean(value.getClass());
            try {
                for (Map.Entry<String, Method> e : bean.getters.entrySet()) put(node, e.getKey(), toTree(e.getValue().invoke(value)));
                for (Map.Entry<String, Field> e : bean.publicFields.entrySet()) put(node, e.getKey(), toTree(e.getValue().get(value)));
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Can't serialize " + value.getClass().getName(), e);
            }
        }
        // The real mapper throws a DatabaseException for a class with no properties to serialize;
        // here such a bean, like an empty map or list, becomes null, so writing it removes the
        // value at that path.
        return node.isEmpty() ? null : node;
    }

    private static void put(Map<String, Object> node, String key, Object child) {
        if (child != null) node.put(key, child);
    }

    /** Plain Java value of a node: leaves as they are, maps with (mostly) array-index keys as lists. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        for (Object key : map.keySet()) {
            Integer index = Repo.intKey((String) key);
            if (index == null || index < 0) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, index);
        }
        if (max >= 0 && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<?, ?> e : map.entrySet()) list.set(Integer.parseInt((String) e.getKey()), toPlain(e.getValue()));
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) out.put((String) e.getKey(), toPlain(e.getValue()));
        return out;
    }

    static Object convert(Object raw, Type type) {
        if (type instanceof WildcardType) return convert(raw, ((WildcardType) type).getUpperBounds()[0]);
        if (type instanceof TypeVariable) return convert(raw, ((TypeVariable<?>) type).getBounds()[0]);
        boolean generic = type instanceof ParameterizedType;
        Class<?> c = (Class<?>) (generic ? ((ParameterizedType) type).getRawType() : type);
        Type[] args = generic ? ((ParameterizedType) type).getActualTypeArguments() : new Type[] {Object.class, Object.class};
        if (raw == null) return null;
        if (c == Object.class) return toPlain(raw);
        if (Collection.class.isAssignableFrom(c)) {
            List<Object> out = new ArrayList<>();
            for (Object element : elements(raw, type)) out.add(convert(element, args[0]));
            return out;
        }
        if (Map.class.isAssignableFrom(c)) {
            if (!(raw instanceof Map)) throw failed(raw, type);
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) raw).entrySet()) out.put((String) e.getKey(), convert(e.getValue(), args[1]));
            return out;
        }
        if (c == String.class || c == Boolean.class || c == boolean.class) {
            if (c == String.class ? raw instanceof String : raw instanceof Boolean) return raw;
            throw failed(raw, type);
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            if (!(raw instanceof Number)) throw failed(raw, type);
            Number n = (Number) raw;
            if (c == int.class || c == Integer.class) {
                if (n.doubleValue() < Integer.MIN_VALUE || n.doubleValue() > Integer.MAX_VALUE) throw failed(raw, type);
                return n.intValue();
            }
            // The real mapper throws when a Double is outside the long range; here longValue()
            // saturates silently, so a stored 1e20 (kept as Double, being at least 1e15) reads
            // back as 9223372036854775807.
            if (c == long.class || c == Long.class) return n.longValue();
            if (c == double.class || c == Double.class) return n.doubleValue();
            if (c == float.class || c == Float.class) return n.floatValue();
            throw failed(raw, type);
        }
        if (!(raw instanceof Map) || c.isArray() || c.isInterface()) throw failed(raw, type);
        Bean bean = bean(c);
        if (bean.constructor == null) throw new DatabaseException("Class " + c.getName() + " has no no-argument constructor");
        try {
            Object object = bean.constructor.newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) raw).entrySet()) {
                String key = (String) e.getKey();
                Method setter = bean.setters.get(key);
                if (setter != null) {
                    setter.invoke(object, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                } else if (bean.fields.containsKey(key)) {
                    Field field = bean.fields.get(key);
                    field.set(object, convert(e.getValue(), field.getGenericType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new DatabaseException("Can't convert to " + c.getName() + ": " + e, e);
        }
    }

    private static List<?> elements(Object raw, Type type) {
        Object plain = toPlain(raw);
        if (plain instanceof List) return (List<?>) plain;
        // A node whose keys fail the list test of toPlain is still read as a list of its values
        // here; the real mapper throws, saying it expected a List.
        if (plain instanceof Map) return new ArrayList<>(((Map<?, ?>) raw).values());
        throw failed(raw, type);
    }

    private static DatabaseException failed(Object raw, Type type) {
        return new DatabaseException("Can't convert object of type " + raw.getClass().getName() + " to type " + type.getTypeName());
    }

    private static Bean bean(Class<?> c) {
        return BEANS.computeIfAbsent(c, Bean::new);
    }

    /** "IsOnInvite" -> "isOnInvite", "URL" -> "url": the leading capitals become lower case. */
    private static String propertyName(String name) {
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    private static final class Bean {
        final Map<String, Method> getters = new LinkedHashMap<>();
        final Map<String, Field> publicFields = new LinkedHashMap<>();
        final Map<String, Method> setters = new HashMap<>();
        final Map<String, Field> fields = new HashMap<>();
        Constructor<?> constructor;

        Bean(Class<?> c) {
            List<Method> setterCandidates = new ArrayList<>();
            for (Method m : c.getMethods()) {
                String n = m.getName();
                if (Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class || m.isBridge()
                        || m.isSynthetic() || m.isAnnotationPresent(Exclude.class)) continue;
                Class<?> r = m.getReturnType();
                if (m.getParameterCount() == 0 && n.startsWith("get") && n.length() > 3 && r != void.class) {
                    getters.put(propertyName(n.substring(3)), m);
                } else if (m.getParameterCount() == 0 && n.startsWith("is") && n.length() > 2
                        && (r == boolean.class || r == Boolean.class)) {
                    getters.put(propertyName(n.substring(2)), m);
                } else if (m.getParameterCount() == 1 && n.startsWith("set") && n.length() > 3) {
                    setterCandidates.add(m);
                }
            }
            for (Method m : setterCandidates) {
                String name = propertyName(m.getName().substring(3));
                Method getter = getters.get(name);
                if (!setters.containsKey(name) || (getter != null && getter.getReturnType() == m.getParameterTypes()[0])) {
                    setters.put(name, m);
                }
            }
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                            || f.isAnnotationPresent(Exclude.class)) continue;
                    if (Modifier.isPublic(mod) && !getters.containsKey(f.getName())) publicFields.putIfAbsent(f.getName(), f);
                    if (!fields.containsKey(f.getName())) {
                        f.setAccessible(true);
                        fields.put(f.getName(), f);
                    }
                }
            }
            fields.keySet().removeIf(name -> !getters.containsKey(name) && !setters.containsKey(name)
                    && !publicFields.containsKey(name));
            try {
                constructor = c.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                constructor = null;
            }
        }
    }
}
