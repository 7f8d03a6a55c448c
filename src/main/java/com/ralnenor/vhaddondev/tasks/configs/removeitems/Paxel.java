/*
 * Filters the PULVERIZING_MAP object of a paxel config, dropping mappings whose output item id
 * RemoveUtil.isModdedItem flags. The id is read from the mapping's item field through
 * extractPaxelOutputItemId, which accepts either a plain string or an object holding an item
 * string. Mappings that are not objects, or whose output id cannot be found, are kept. The file is
 * rewritten with four-space indentation only when something was removed, and failures are logged
 * without writing.
 */
package com.ralnenor.vhaddondev.tasks.configs.removeitems;

import com.ralnenor.vhaddondev.VhAddonDevPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.json.JSONObject;

public class Paxel {

    public static void removeModded(Path paxelConfigPath, Set<String> allowedNamespaces) {
        if (!Files.exists(paxelConfigPath)) {
            return;
        }

        try {
            int removedCount = 0;
            String content = Files.readString(paxelConfigPath);
            JSONObject json = new JSONObject(content);

            if (!json.has("PULVERIZING_MAP") || !(json.get("PULVERIZING_MAP") instanceof JSONObject)) {
                VhAddonDevPlugin.LOGGER.error("No 'PULVERIZING_MAP' object found or it's not a JSON object in {}", paxelConfigPath.getFileName());
                return;
            }

            JSONObject pulverizingMap = json.getJSONObject("PULVERIZING_MAP");
            JSONObject filteredMap = new JSONObject();

            for (String key : pulverizingMap.keySet()) {
                Object entry = pulverizingMap.get(key);

                if (!(entry instanceof JSONObject value)) {
                    filteredMap.put(key, entry);
                    continue;
                }

                // opt returns null for a missing item key; extractPaxelOutputItemId then returns
                // null, and the mapping is kept.
                String outputItem = extractPaxelOutputItemId(value.opt("item"));

                if (outputItem == null) {
                    filteredMap.put(key, value);
                    continue;
                }

                if (!RemoveUtil.isModdedItem(outputItem, allowedNamespaces)) {
                    filteredMap.put(key, value);
                } else {
                    removedCount++;
                }
            }

            if (removedCount > 0) {
                json.put("PULVERIZING_MAP", filteredMap);
                Files.writeString(paxelConfigPath, json.toString(4));
                VhAddonDevPlugin.LOGGER.lifecycle("Removed {} modded items from {}", removedCount, paxelConfigPath.getFileName());
            }
        } catch (Exception e) {
            VhAddonDevPlugin.LOGGER.error("An error occurred while removing modded items from {}: {}",
                    paxelConfigPath.getFileName(), e.getMessage());
        }
    }

    /**
     * Returns "a:b" both for the node "a:b" and for {"item":"a:b"}. A number, a missing node, or
     * an object whose item is not a string gives null. Only one level of nesting is examined.
     */
    static String extractPaxelOutputItemId(Object itemNode) {
        if (itemNode instanceof String itemId) {
            return itemId;
        }

        if (itemNode instanceof JSONObject itemObj) {
            Object nestedItem = itemObj.opt("item");
            if (nestedItem instanceof String itemId) {
                return itemId;
            }
        }

        return null;
    }
}
