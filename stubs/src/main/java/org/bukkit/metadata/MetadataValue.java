// Stand-in for a Bukkit metadata value: a value and the plug-in that set it.
package org.bukkit.metadata;

import org.bukkit.plugin.java.JavaPlugin;

public class MetadataValue {
    private final JavaPlugin owningPlugin;
    private final Object value;

    public MetadataValue(JavaPlugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    public JavaPlugin getOwningPlugin() {
        return owningPlugin;
    }

    public Object value() {
        return value;
    }

    public boolean asBoolean() {
        return Boolean.TRUE.equals(value);
    }
}
