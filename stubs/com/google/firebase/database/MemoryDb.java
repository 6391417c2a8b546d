// Stand-in for the Firebase Realtime Database SDK: the in-process engine (one static tree, listener registry, push keys); no server.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

final class MemoryDb {
    private MemoryDb() {}

    /** Keys that are 32-bit integers first (numerically), then the rest lexicographically. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = asInt(a), ib = asInt(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private static Integer asInt(String s) {
        if (!s.matches("-?(0|[1-9][0-9]{0,9})") || s.equals("-0")) return null;
        long v = Long.parseLong(s);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }

    private static final Object LOCK = new Object();
    private static Object root; // null, a leaf (String/Long/Double/Boolean) or a TreeMap
    private static boolean connected = true;
    private static final List<Reg> regs = new ArrayList<>();
    private static final List<Object[]> onDisconnectOps = new ArrayList<>(); // {List<String> path, Object value}

    private static final class Reg {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean single;
        volatile boolean active = true;
        Object last; // last delivered window value (value listener) or window map (child listener)

        Reg(Query q, ValueEventListener v, ChildEventListener c, boolean single) {
            query = q; valueListener = v; childListener = c; this.single = single;
        }
    }

    // ---- paths and values ----

    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    static List<String> concat(List<String> a, List<String> b) {
        List<String> out = new ArrayList<>(a);
        out.addAll(b);
        return Collections.unmodifiableList(out);
    }

    static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte)
            return ((Number) v).longValue();
        if (v instanceof Float || v instanceof Double) return ((Number) v).doubleValue();
        TreeMap<String, Object> m = new TreeMap<>(KEY_ORDER);
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object c = normalize(e.getValue());
                if (c != null) m.put(String.valueOf(e.getKey()), c);
            }
        } else if (v instanceof List) {
            List<?> l = (List<?>) v;
            for (int i = 0; i < l.size(); i++) {
                Object c = normalize(l.get(i));
                if (c != null) m.put(String.valueOf(i), c);
            }
        } else {
            // Other objects are rejected here. The SDK's setValue() also accepts plain Java
            // objects and stores their public fields and getters as children.
            throw new IllegalArgumentException("Unsupported value type: " + v.getClass().getName());
        }
        return m.isEmpty() ? null : m;
    }

    private static Object copy(Object v) {
        if (!(v instanceof Map)) return v;
        TreeMap<String, Object> m = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put((String) e.getKey(), copy(e.getValue()));
        return m;
    }

    /** Fresh nested HashMap copy for DataSnapshot.getValue(). */
    static Object toPlain(Object v) {
        // Nodes always come back as HashMaps, even when their keys are 0, 1, 2 and so on. The
        // SDK's getValue() returns a List for such array-like children.
        if (!(v instanceof Map)) return v;
        HashMap<String, Object> m = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put((String) e.getKey(), toPlain(e.getValue()));
        return m;
    }

    static Object at(Object node, List<String> path) {
        for (String k : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(k);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object setIn(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> m = node instanceof Map ? (TreeMap<String, Object>) node : new TreeMap<>(KEY_ORDER);
        String k = path.get(i);
        Object c = setIn(m.get(k), path, i + 1, value);
        if (c == null) m.remove(k); else m.put(k, c);
        return m.isEmpty() ? null : m;
    }

    private static Object read(List<String> path) { // under LOCK; returns a private copy
        if (!path.isEmpty() && path.get(0).equals(".info")) {
            // Only .info/connected exists in this stub. The SDK also serves other .info entries,
            // such as serverTimeOffset.
            TreeMap<String, Object> info = new TreeMap<>(KEY_ORDER);
            info.put("connected", connected);
            return at(info, path.subList(1, path.size()));
        }
        return copy(at(root, path));
    }

    private static void applyWrite(List<String> path, Object normalized) { // under LOCK
        if (!path.isEmpty() && path.get(0).equals(".info"))
            throw new IllegalArgumentException("Cannot write to .info paths");
        root = setIn(root, path, 0, copy(normalized));
    }

    // ---- writes ----

    static void set(List<String> path, Object value) {
        Object v = normalize(value);
        synchronized (LOCK) {
            applyWrite(path, v);
            dispatch();
        }
    }

    static void update(List<String> base, Map<String, Object> values) {
        List<Object[]> ops = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet())
            ops.add(new Object[] {concat(base, split(e.getKey())), normalize(e.getValue())});
        synchronized (LOCK) {
            for (Object[] op : ops) applyWrite(castPath(op[0]), op[1]);
            dispatch();
        }
    }

    static void queueOnDisconnect(List<String> path, Object value) {
        Object v = normalize(value);
        synchronized (LOCK) {
            onDisconnectOps.add(new Object[] {path, v});
        }
    }

    static void setConnected(boolean online) {
        synchronized (LOCK) {
            if (!online) {
                for (Object[] op : onDisconnectOps) applyWrite(castPath(op[0]), op[1]);
                onDisconnectOps.clear();
            }
            connected = online;
            dispatch();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> castPath(Object o) {
        return (List<String>) o;
    }

    // ---- listeners ----

    static void addValue(Query q, ValueEventListener l, boolean single) {
        Reg r = new Reg(q, l, null, single);
        synchronized (LOCK) {
            regs.add(r);
            refresh(r, true);
        }
    }

    static void addChild(Query q, ChildEventListener l) {
        Reg r = new Reg(q, null, l, false);
        synchronized (LOCK) {
            regs.add(r);
            refresh(r, true);
        }
    }

    static void remove(Query q, Object listener) {
        synchronized (LOCK) {
            for (int i = regs.size() - 1; i >= 0; i--) {
                Reg r = regs.get(i);
                if ((r.valueListener == listener || r.childListener == listener) && r.query.path.equals(q.path)) {
                    r.active = false;
                    regs.remove(i);
                }
            }
        }
    }

    private static void dispatch() { // under LOCK
        for (Reg r : regs) if (!r.single) refresh(r, false);
    }

    private static TreeMap<String, Object> childWindow(Query q) { // under LOCK
        TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
        Object v = read(q.path);
        if (!(v instanceof Map)) return out;
        List<String> keys = new ArrayList<>();
        for (Object k : ((Map<?, ?>) v).keySet()) {
            if (q.endAtKey == null || KEY_ORDER.compare((String) k, q.endAtKey) <= 0) keys.add((String) k);
        }
        if (q.limit > 0 && keys.size() > q.limit) keys = keys.subList(keys.size() - q.limit, keys.size());
        for (String k : keys) out.put(k, ((Map<?, ?>) v).get(k));
        return out;
    }

    private static Object valueWindow(Query q) { // under LOCK
        if (q.endAtKey == null && q.limit <= 0) return read(q.path);
        TreeMap<String, Object> w = childWindow(q);
        return w.isEmpty() ? null : w;
    }

    @SuppressWarnings("unchecked")
    private static void refresh(final Reg r, boolean initial) { // under LOCK; posts, never calls back
        final DatabaseReference ref = r.query.ref();
        // No path in this stub ever calls onCancelled or onChildMoved. The SDK calls onCancelled
        // when a read is refused, and onChildMoved when a child's place in the order changes.
        if (r.valueListener != null) {
            Object v = valueWindow(r.query);
            if (!initial && Objects.equals(v, r.last)) return;
            r.last = v;
            final DataSnapshot snap = new DataSnapshot(ref, v);
            post(() -> {
                if (!r.active) return;
                if (r.single) {
                    r.active = false;
                    synchronized (LOCK) { regs.remove(r); }
                }
                r.valueListener.onDataChange(snap);
            });
            return;
        }
        TreeMap<String, Object> now = childWindow(r.query);
        Map<String, Object> old = initial ? Collections.<String, Object>emptyMap() : (Map<String, Object>) r.last;
        r.last = now;
        final List<Runnable> events = new ArrayList<>();
        final ChildEventListener l = r.childListener;
        for (Map.Entry<String, Object> e : old.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                final DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                events.add(() -> l.onChildRemoved(s));
            }
        }
        String prev = null;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            final DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
            final String p = prev;
            if (!old.containsKey(e.getKey())) events.add(() -> l.onChildAdded(s, p));
            else if (!Objects.equals(old.get(e.getKey()), e.getValue())) events.add(() -> l.onChildChanged(s, p));
            prev = e.getKey();
        }
        if (events.isEmpty()) return;
        post(() -> {
            for (Runnable ev : events) {
                if (!r.active) return;
                ev.run();
            }
        });
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // ---- push keys ----

    private static final String ALPHABET = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static final Object PUSH_LOCK = new Object();
    private static long lastPushTime = -1;
    private static final int[] lastPushTail = new int[12];

    static String pushKey() {
        synchronized (PUSH_LOCK) {
            long now = Math.max(System.currentTimeMillis(), lastPushTime);
            if (now == lastPushTime) {
                int i = 11;
                while (i >= 0 && lastPushTail[i] == 63) lastPushTail[i--] = 0;
                if (i >= 0) lastPushTail[i]++;
                else now = ++lastPushTime; // tail overflowed: move to the next millisecond
            } else {
                for (int i = 0; i < 12; i++) lastPushTail[i] = RANDOM.nextInt(64);
                // leave headroom so increments within this millisecond rarely overflow
                lastPushTail[0] = Math.min(lastPushTail[0], 62);
            }
            lastPushTime = now;
            char[] out = new char[20];
            long t = now;
            for (int i = 7; i >= 0; i--) {
                out[i] = ALPHABET.charAt((int) (t % 64));
                t /= 64;
            }
            for (int i = 0; i < 12; i++) out[8 + i] = ALPHABET.charAt(lastPushTail[i]);
            return new String(out);
        }
    }
}
