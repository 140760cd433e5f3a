// Stand-in for Bukkit's fixed metadata value.
package org.bukkit.metadata;

import org.bukkit.plugin.java.JavaPlugin;

public class FixedMetadataValue extends MetadataValue {
    public FixedMetadataValue(JavaPlugin owningPlugin, Object value) {
        super(owningPlugin, value);
    }
}
