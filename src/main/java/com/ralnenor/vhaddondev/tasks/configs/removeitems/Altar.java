/*
 * Strips flagged items from an altar config JSON file in place. Under the LEVELS object, each
 * level maps category names to arrays of entries. Each entry's value.items array is rebuilt
 * without the item entries whose item string RemoveUtil.isModdedItem flags. Levels and categories
 * are rewritten in memory as the loop runs, but the file is written back, with four-space
 * indentation, only when at least one item was dropped. Any exception, from reading, parsing or an
 * unexpected shape, is logged and leaves the file untouched.
 */
package com.ralnenor.vhaddondev.tasks.configs.removeitems;

import com.ralnenor.vhaddondev.VhAddonDevPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Altar {

    public static void removeModded(Path altarConfigPath, Set<String> allowedNamespaces) {
        // A missing file is skipped without a log message, so callers may pass paths for configs
        // that are absent.
        if (!Files.exists(altarConfigPath)) {
            return;
        }

        try {
            int removedCount = 0;
            String content = Files.readString(altarConfigPath);
            JSONObject json = new JSONObject(content);

            if (!json.has("LEVELS") || !(json.get("LEVELS") instanceof JSONObject)) {
                VhAddonDevPlugin.LOGGER.error("No 'LEVELS' object found or it's not a JSON object in {}", altarConfigPath.getFileName());
                return;
            }

            JSONObject levels = json.getJSONObject("LEVELS");

            for (String levelKey : levels.keySet()) {
                JSONObject level = levels.getJSONObject(levelKey);

                for (String categoryName : level.keySet()) {
                    // Non-array values in a level are left as they are; only arrays are filtered.
                    if (!(level.get(categoryName) instanceof JSONArray)) {
                        continue;
                    }

                    JSONArray categoryList = level.getJSONArray(categoryName);
                    JSONArray filteredList = new JSONArray();

                    for (int i = 0; i < categoryList.length(); i++) {
                        // getJSONObject throws if an element is not an object, which lands in the
                        // catch below and abandons the whole file before anything is written.
                        JSONObject entry = categoryList.getJSONObject(i);

                        if (entry.has("value")
                                && entry.getJSONObject("value").has("items")
                                && entry.getJSONObject("value").get("items") instanceof JSONArray) {

                            JSONArray items = entry.getJSONObject("value").getJSONArray("items");
                            JSONArray filteredItems = new JSONArray();

                            for (int j = 0; j < items.length(); j++) {
                                JSONObject itemEntry = items.getJSONObject(j);

                                // Item entries without a string item are kept, since there is no
                                // name to test.
                                if (!itemEntry.has("item") || !(itemEntry.get("item") instanceof String)) {
                                    filteredItems.put(itemEntry);
                                    continue;
                                }

                                String itemName = itemEntry.getString("item");

                                if (!RemoveUtil.isModdedItem(itemName, allowedNamespaces)) {
                                    filteredItems.put(itemEntry);
                                } else {
                                    removedCount++;
                                }
                            }

                            // The value object is changed in place, and the entry itself always
                            // survives even if its items list ends up empty. Example: items [a, b]
                            // with b flagged leaves items [a] and adds 1 to removedCount.
                            entry.getJSONObject("value").put("items", filteredItems);
                            filteredList.put(entry);
                        } else {
                            filteredList.put(entry);
                        }
                    }

                    level.put(categoryName, filteredList);
                }
            }

            // Skipping the write when nothing was removed leaves the original file and its
            // formatting unchanged.
            if (removedCount > 0) {
                json.put("LEVELS", levels);
                Files.writeString(altarConfigPath, json.toString(4));
                VhAddonDevPlugin.LOGGER.lifecycle("Removed {} modded items from {}", removedCount, altarConfigPath.getFileName());
            }
        } catch (Exception e) {
            VhAddonDevPlugin.LOGGER.error("An error occurred while removing modded items from {}: {}",
                    altarConfigPath.getFileName(), e.getMessage());
        }
    }
}
