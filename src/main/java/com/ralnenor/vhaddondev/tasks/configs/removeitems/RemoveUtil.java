package com.ralnenor.vhaddondev.tasks.configs.removeitems;

import java.util.Set;

public class RemoveUtil {

    /**
     * Determines if an item is from a modded mod based on its namespace.
     * An item is considered modded if its namespace is not in the allowed mods list.
     *
     * @param itemId The full item identifier in the format "namespace:path"
     * @param allowedNamespaces Set of namespaces to be kept
     * @return true if the item is from a modded mod, false otherwise
     */
    public static boolean isModdedItem(String itemId, Set<String> allowedNamespaces) {
        // "minecraft:stone" splits into two parts and its namespace is checked. "stone", "a:b:c"
        // and "minecraft:" do not give exactly two parts, so they count as not modded and are
        // kept.
        String[] parts = itemId.split(":");
        if (parts.length != 2) return false;

        String namespace = parts[0];
        return !allowedNamespaces.contains(namespace);
    }
}
