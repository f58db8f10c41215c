// Stand-in for the Bukkit API (no registry serves it here): only what the plugin and its libraries use.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A section held in memory: keys in file order, nested maps as child sections. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    protected MemorySection() {}

    /** Copies [values] in, turning nested maps into sections. */
    protected void fill(Map<?, ?> values) {
        map.clear();
        for (Map.Entry<?, ?> e : values.entrySet()) {
            Object value = e.getValue();
            if (value instanceof Map<?, ?> nested) {
                MemorySection child = new MemorySection();
                child.fill(nested);
                value = child;
            }
            map.put(String.valueOf(e.getKey()), value);
        }
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection child) {
                for (String key : child.getKeys(true)) keys.add(e.getKey() + "." + key);
            }
        }
        return keys;
    }

    @Override
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        return map.get(path.substring(0, dot)) instanceof MemorySection child ? child.get(path.substring(dot + 1)) : null;
    }
}
