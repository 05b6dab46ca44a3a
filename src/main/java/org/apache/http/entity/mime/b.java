package org.apache.http.entity.mime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Represents a list of mime message header fields.
 */
public final class b implements Iterable<h> {

    // Mutable
    private final List<h> a = new LinkedList<h>();
    /**
     * Keys are lowercased with Locale.ROOT so lookups do not change with the default locale. Each
     * list keeps insertion order.
     */
    private final Map<String, List<h>> b = new HashMap<String, List<h>>();

    /**
     * Null is ignored. Duplicate names are kept in both the ordered list and the index.
     */
    public final void a(h field) {
        if (field == null) {
            return;
        }
        String key = field.a.toLowerCase(Locale.ROOT);
        List<h> list = b.get(key);
        if (list == null) {
            list = new LinkedList<h>();
            b.put(key, list);
        }
        list.add(field);
        a.add(field);
    }

    /**
     * Returns a copy of the list of fields.
     *
     * @return a list of {@link h} instances.
     */
    public final List<h> a() {
        // Changes to the returned copy do not affect this header list.
        return new ArrayList<h>(a);
    }

    /**
     * @return the first field with the given name, compared case-insensitively, or null if
     * there is none.
     */
    public final h a(String name) {
        if (name == null) {
            return null;
        }
        h field = null;
        String fieldName = name.toLowerCase(Locale.ROOT);
        // Returns the earliest-added field with that name.
        List<h> list = b.get(fieldName);
        if (list != null && !list.isEmpty()) {
            field = list.get(0);
        }
        return field;
    }

    @Override
    public final Iterator<h> iterator() {
        // The iterator is read-only; remove() throws UnsupportedOperationException.
        return Collections.unmodifiableList(a).iterator();
    }

    @Override
    public final String toString() {
        return a.toString();
    }
}
