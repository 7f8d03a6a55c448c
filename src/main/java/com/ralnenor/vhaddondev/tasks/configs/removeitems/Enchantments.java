/*
 * Drops entries from the costs object of an enchantments config when RemoveUtil.isModdedItem flags
 * their key, copying the remaining keys and values into a new object. The file is rewritten with
 * four-space indentation only when something was removed. A missing file is skipped, and any other
 * failure is logged without writing.
 */
package com.ralnenor.vhaddondev.tasks.configs.removeitems;

import com.ralnenor.vhaddondev.VhAddonDevPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.json.JSONObject;

public class Enchantments {

    public static void removeModded(Path enchantmentsConfigPath, Set<String> allowedNamespaces) {
        if (!Files.exists(enchantmentsConfigPath)) {
            return;
        }

        try {
            int removedCount = 0;
            String content = Files.readString(enchantmentsConfigPath);
            JSONObject json = new JSONObject(content);

            if (!json.has("costs") || !(json.get("costs") instanceof JSONObject)) {
                VhAddonDevPlugin.LOGGER.error("No 'costs' object found or it's not a JSON object in {}", enchantmentsConfigPath.getFileName());
                return;
            }

            JSONObject costs = json.getJSONObject("costs");
            JSONObject filteredCosts = new JSONObject();

            // The keys are the item names here, so the test runs on the key and the value is
            // copied unchanged.
            for (String key : costs.keySet()) {
                if (!RemoveUtil.isModdedItem(key, allowedNamespaces)) {
                    filteredCosts.put(key, costs.get(key));
                } else {
                    removedCount++;
                }
            }

            // Example: costs with keys x and y, where y is flagged, becomes costs with only x, and
            // removedCount is 1.
            if (removedCount > 0) {
                json.put("costs", filteredCosts);
                Files.writeString(enchantmentsConfigPath, json.toString(4));
                VhAddonDevPlugin.LOGGER.lifecycle("Removed {} modded items from {}", removedCount, enchantmentsConfigPath.getFileName());
            }
        } catch (Exception e) {
            VhAddonDevPlugin.LOGGER.error("An error occurred while removing modded items from {}: {}",
                    enchantmentsConfigPath.getFileName(), e.getMessage());
        }
    }
}
