package com.pelrotec.livetv.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Multiple ordered proxy nodes (each its own type/host/port/credentials) + which one is active.
 *
 * Persistence: JSON array:
 *   [{"id":"n1","name":"备注","type":1,"host":"h","port":7890,"user":"u","pass":"p","active":true}, ...]
 * Back-compat: empty → no nodes. Legacy single-proxy settings can be converted with fromLegacy.
 */
public final class ProxyList {

    // ---------------------------------------------------------------------
    // Entry
    // ---------------------------------------------------------------------
    public static final class Entry {
        public final String id;      // stable id within this store
        public String name;          // optional remark, e.g. "主节点"
        public int type;             // proxy type as understood by ProxyConfig
        public String host;
        public int port;
        public String user;
        public String pass;

        public Entry(String id, String name, int type, String host, int port, String user, String pass) {
            this.id = id;
            // Name is trimmed, but host, user and pass are kept as given. Null becomes "" for
            // each, so the fields are never null.
            this.name = name == null ? "" : name.trim();
            this.type = type;
            this.host = host == null ? "" : host;
            this.port = port;
            this.user = user == null ? "" : user;
            this.pass = pass == null ? "" : pass;
        }

        /** Delegates to ProxyConfig.isValid for this node's type/host/port. */
        public boolean isValid() {
            return ProxyConfig.isValid(type, host, port);
        }

        /** Display name: remark if set, else ProxyConfig's summary of type/host/port. */
        public String display() {
            String n = this.name == null ? "" : this.name.trim();
            if (!n.isEmpty()) return n;
            return ProxyConfig.summary(type, host, port);
        }

        /** One-line spec from ProxyConfig.describe, plus a warning when the node is incomplete. */
        public String subLine() {
            StringBuilder sb = new StringBuilder();
            sb.append(ProxyConfig.describe(type, host, port, user, pass));
            // Validity depends on type, host and port only, so missing credentials never trigger
            // the warning.
            if (!isValid()) sb.append("  ⚠ 未填完整");
            return sb.toString();
        }

        @Override public String toString() {
            return "Entry{" + id + "," + display() + "}";
        }
    }

    // ---------------------------------------------------------------------
    // Store state
    // ---------------------------------------------------------------------
    private final List<Entry> items = new ArrayList<>();
    private String activeId;          // id of the active node, or null = no active node
    private int seq = 0;              // for generating stable ids n1, n2, ...

    public ProxyList() {}

    // ------------------------------ queries --------------------------------
    public int size() { return items.size(); }
    public boolean isEmpty() { return items.isEmpty(); }
    public Entry get(int index) {
        if (index < 0 || index >= items.size()) return null;
        return items.get(index);
    }
    public Entry byId(String id) {
        if (id == null) return null;
        for (Entry e : items) if (id.equals(e.id)) return e;
        return null;
    }
    /** Snapshot of all entries in current order. */
    public List<Entry> snapshot() { return new ArrayList<>(items); }
    public String activeId() { return activeId; }
    public Entry activeEntry() { return byId(activeId); }
    public boolean hasValidActive() {
        Entry a = activeEntry();
        return a != null && a.isValid();
    }

    // ------------------------------ mutation -------------------------------
    /** Append a node (assigns a stable id). If the list was empty, it also becomes active. */
    public Entry add(String name, int type, String host, int port, String user, String pass) {
        // nextId runs before the append, so it scans only the existing entries.
        Entry e = new Entry(nextId(), name, type, host, port, user, pass);
        items.add(e);
        // Only the first node activates itself. After setActive(null) with nodes present, adding
        // more nodes leaves nothing active.
        if (items.size() == 1 && activeId == null) activeId = e.id;
        return e;
    }

    /** Add an already-constructed entry, preserving its id (used by fromJson). If activeId was set to
     *  its id afterwards, that wins; otherwise first-added becomes active when nothing is active. */
    public void adopt(Entry e) {
        if (e == null) return;
        items.add(e);
        if (items.size() == 1 && activeId == null) activeId = e.id;
    }

    /** Edit an existing node; returns true if found. */
    public boolean update(String id, String name, int type, String host, int port, String user, String pass) {
        Entry e = byId(id);
        if (e == null) return false;
        e.name = name == null ? "" : name.trim();
        e.type = type;
        e.host = host == null ? "" : host;
        e.port = port;
        e.user = user == null ? "" : user;
        e.pass = pass == null ? "" : pass;
        return true;
    }

    /** Remove a node. If it was active, activation moves to the first remaining node (or none). */
    public Entry remove(String id) {
        Entry e = byId(id);
        if (e == null) return null;
        items.remove(e);
        if (id.equals(activeId)) {
            // Activation falls back to the first remaining node in list order, not to a neighbour
            // of the removed node.
            activeId = items.isEmpty() ? null : items.get(0).id;
        }
        return e;
    }

    /** Make an existing node active; null clears it; no-op if id unknown. */
    public void setActive(String id) {
        if (id == null) { activeId = null; return; }
        // An unknown id leaves the current active node unchanged.
        if (byId(id) != null) activeId = id;
    }

    /** Generate the next stable, unique id (n1, n2, ...). Collision-free vs existing ids. */
    private String nextId() {
        // continue numbering from existing ids to avoid collisions after remove/merge
        for (Entry e : items) {
            if (e.id != null && e.id.startsWith("n")) {
                try {
                    // An id like "nx", or a bare "n" (which gives an empty substring), throws and
                    // is skipped.
                    int k = Integer.parseInt(e.id.substring(1));
                    // seq never decreases, so this instance never hands out a removed id again.
                    // With n1 and n5 present the next id is n6; after n6 is removed the next is
                    // still n7.
                    if (k > seq) seq = k;
                } catch (NumberFormatException ignore) { /* not an n-number */ }
            }
        }
        seq += 1;
        return "n" + seq;
    }

    // ---------------------------------------------------------------------
    // JSON round-trip
    // ---------------------------------------------------------------------
    /** Serialize to a JSON array string. Stable ordering = insertion order. */
    public String toJson() {
        try {
            JSONArray arr = new JSONArray();
            for (Entry e : items) {
                JSONObject o = new JSONObject();
                o.put("id", e.id == null ? "" : e.id);
                o.put("name", e.name == null ? "" : e.name);
                o.put("type", e.type);
                o.put("host", e.host == null ? "" : e.host);
                o.put("port", e.port);
                o.put("user", e.user == null ? "" : e.user);
                o.put("pass", e.pass == null ? "" : e.pass);
                // Only the node whose id equals activeId is flagged. With no active node every
                // flag is false, and fromJson then activates the first node on reload.
                o.put("active", e.id != null && e.id.equals(activeId));
                arr.put(o);
            }
            return arr.toString();
        } catch (Throwable t) {
            // Any failure yields an empty array, never partial text.
            return "[]";
        }
    }

    /**
     * Parse the JSON array format. Tolerates malformed/empty input → empty store.
     * The last node whose "active" flag is true becomes active; if none is flagged, the first node is active.
     */
    public static ProxyList fromJson(String json) {
        ProxyList pl = new ProxyList();
        if (json == null) return pl;
        String s = json.trim();
        if (s.isEmpty() || "[]".equals(s) || "null".equals(s)) return pl;
        try {
            // The constructor parses the whole text before any node is adopted, so malformed input
            // throws here and the store stays empty.
            JSONArray arr = new JSONArray(s);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String id = o.optString("id", "");
                // The fallback id uses the array position, and skipped non-object elements still
                // advance i, so an id-less third element becomes "n3".
                if (id.isEmpty()) id = "n" + (i + 1);
                Entry e = new Entry(id,
                        o.optString("name", ""),
                        o.optInt("type", 0),
                        o.optString("host", ""),
                        o.optInt("port", 0),
                        o.optString("user", ""),
                        o.optString("pass", ""));
                pl.adopt(e);
                // This runs after adopt, so a later flagged node overrides the auto-activated
                // first node and any earlier flag.
                if (o.optBoolean("active", false)) pl.activeId = id;
            }
        } catch (Throwable ignore) { /* malformed JSON → whatever we got / empty */ }

        // No node flagged active: default to the first node.
        if (pl.activeId == null && !pl.isEmpty()) pl.activeId = pl.get(0).id;
        return pl;
    }

    // ---------------------------------------------------------------------
    // Legacy migration (single proxy settings)
    // ---------------------------------------------------------------------
    /**
     * Build a single node "n1" from the old single-proxy values (type 1 or 2, host, port, user, pass).
     * Returns null if the cleaned host is empty. Any other type becomes 1; a port outside 1..65535 becomes
     * the type's default port.
     */
    public static Entry fromLegacy(int type, String host, int port, String user, String pass) {
        String h = ProxyConfig.cleanHost(host);
        if (h.isEmpty()) return null;
        int t = (type == ProxyConfig.TYPE_SOCKS5 || type == ProxyConfig.TYPE_HTTP) ? type : ProxyConfig.TYPE_SOCKS5;
        // For example, type 2 with port 0 gets ProxyConfig.defaultPort(2). A null user or pass
        // becomes "" in the Entry constructor.
        int p = (port < 1 || port > 65535) ? ProxyConfig.defaultPort(t) : port;
        return new Entry("n1", "", t, h, p, user, pass);
    }
}
