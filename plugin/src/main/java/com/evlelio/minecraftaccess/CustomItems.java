package com.evlelio.minecraftaccess;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Website-defined custom items, marked in an item's persistent data. */
final class CustomItems {
    static final NamespacedKey ITEM_ID = new NamespacedKey("9000mcauth", "item_id");
    static final NamespacedKey ITEM_DEFINITION = new NamespacedKey("9000mcauth", "item_definition");
    static final NamespacedKey ITEM_SCHEMA = new NamespacedKey("9000mcauth", "item_schema");

    /** One custom item definition as the website issued it. */
    record Snapshot(String id, String definitionRevision, int schema, int model, String name) {}

    private CustomItems() {
    }

    /** Marks the meta with the item's identity, model and name. */
    static void mark(ItemMeta meta, Snapshot item) {
        PersistentDataContainer data = meta.getPersistentDataContainer();
        data.set(ITEM_ID, PersistentDataType.STRING, item.id());
        data.set(ITEM_DEFINITION, PersistentDataType.STRING, item.definitionRevision());
        data.set(ITEM_SCHEMA, PersistentDataType.INTEGER, item.schema());
        meta.setCustomModelData(item.model());
        meta.setDisplayName(item.name());
    }
}
