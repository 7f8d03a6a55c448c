/*
 * Removes flagged item costs from a spirit config. The levelCosts array holds level objects, and
 * each level's itemCost array holds pairs whose first element is an object with an item string. A
 * pair is dropped whole when RemoveUtil.isModdedItem flags that item. Non-array or empty pairs,
 * and pairs whose first element has no string item, are kept as they are. The file is rewritten
 * with four-space indentation only when a pair was removed; a missing file is skipped, and any
 * exception is logged without writing.
 */
package com.ralnenor.vhaddondev.tasks.configs.removeitems;

import com.ralnenor.vhaddondev.VhAddonDevPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Spirit {

    public static void removeModded(Path spiritConfigPath, Set<String> allowedNamespaces) {
        if (!Files.exists(spiritConfigPath)) {
            return;
        }

        try {
            int removedCount = 0;
            String content = Files.readString(spiritConfigPath);
            JSONObject json = new JSONObject(content);

            if (!json.has("levelCosts") || !(json.get("levelCosts") instanceof JSONArray)) {
                VhAddonDevPlugin.LOGGER.error("No 'levelCosts' array found or it's not a JSON array in {}", spiritConfigPath.getFileName());
                return;
            }

            JSONArray levelCosts = json.getJSONArray("levelCosts");

            for (int i = 0; i < levelCosts.length(); i++) {
                JSONObject level = levelCosts.getJSONObject(i);

                // Levels lacking an itemCost array are left untouched.
                if (!level.has("itemCost") || !(level.get("itemCost") instanceof JSONArray)) {
                    continue;
                }

                JSONArray itemCost = level.getJSONArray("itemCost");
                JSONArray filteredItemCost = new JSONArray();

                for (int j = 0; j < itemCost.length(); j++) {
                    Object pairObj = itemCost.get(j);

                    // The isEmpty check guards pair.get(0), which would throw on an empty array.
                    if (!(pairObj instanceof JSONArray pair) || pair.isEmpty()) {
                        filteredItemCost.put(pairObj);
                        continue;
                    }

                    // Only the first element of the pair is examined; the later elements go with
                    // it whether it is kept or dropped.
                    Object itemEntryObj = pair.get(0);
                    if (!(itemEntryObj instanceof JSONObject itemEntry)
                            || !itemEntry.has("item")
                            || !(itemEntry.get("item") instanceof String)) {
                        filteredItemCost.put(pair);
                        continue;
                    }

                    String costItemName = itemEntry.getString("item");

                    // Example: itemCost [[{item:a},1],[{item:b},2]] with b flagged becomes
                    // [[{item:a},1]], and removedCount is 1.
                    if (!RemoveUtil.isModdedItem(costItemName, allowedNamespaces)) {
                        filteredItemCost.put(pair);
                    } else {
                        removedCount++;
                    }
                }

                // Because each level is rewritten in place, the levelCosts array already holds the
                // filtered lists when it is put back.
                level.put("itemCost", filteredItemCost);
            }

            if (removedCount > 0) {
                json.put("levelCosts", levelCosts);
                Files.writeString(spiritConfigPath, json.toString(4));
                VhAddonDevPlugin.LOGGER.lifecycle("Removed {} modded items from {}", removedCount, spiritConfigPath.getFileName());
            }
        } catch (Exception e) {
            VhAddonDevPlugin.LOGGER.error("An error occurred while removing modded items from {}: {}",
                    spiritConfigPath.getFileName(), e.getMessage());
        }
    }
}
