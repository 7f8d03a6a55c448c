/*
 * Removes trades from a shop pedestal config when their offered item is flagged by
 * RemoveUtil.isModdedItem. LEVELS must be an array. In each level, the TRADE_POOL array is rebuilt
 * keeping every entry except those whose value.OFFER.item is a flagged string, so a match drops
 * the whole trade, not just the item. Levels without a TRADE_POOL array are skipped. The file is
 * rewritten with four-space indentation only when at least one trade was removed; a missing file
 * is skipped, and exceptions are logged without writing.
 */
package com.ralnenor.vhaddondev.tasks.configs.removeitems;

import com.ralnenor.vhaddondev.VhAddonDevPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopPedestal {

    public static void removeModded(Path shopPedestalConfigPath, Set<String> allowedNamespaces) {
        if (!Files.exists(shopPedestalConfigPath)) {
            return;
        }

        try {
            String content = Files.readString(shopPedestalConfigPath);
            JSONObject json = new JSONObject(content);
            int removedCount = 0;

            // LEVELS here must be an array, so an object in this place is reported as an error and
            // nothing is changed.
            if (!json.has("LEVELS") || !(json.get("LEVELS") instanceof JSONArray)) {
                VhAddonDevPlugin.LOGGER.error("No 'LEVELS' array found or it's not a JSON array in {}", shopPedestalConfigPath.getFileName());
                return;
            }

            JSONArray levels = json.getJSONArray("LEVELS");

            for (int i = 0; i < levels.length(); i++) {
                JSONObject level = levels.getJSONObject(i);

                if (!(level.has("TRADE_POOL") && (level.get("TRADE_POOL") instanceof JSONArray))) {
                    continue;
                }

                JSONArray tradePool = level.getJSONArray("TRADE_POOL");
                JSONArray filteredTradePool = new JSONArray();

                for (int j = 0; j < tradePool.length(); j++) {
                    JSONObject entry = tradePool.getJSONObject(j);

                    // entry.getJSONObject("value") throws if value exists but is not an object,
                    // which ends the whole run in the catch below.
                    if (!(entry.has("value") && entry.getJSONObject("value").has("OFFER") && (entry.getJSONObject("value").get("OFFER") instanceof JSONObject))) {
                        filteredTradePool.put(entry);
                        continue;
                    }

                    JSONObject offerEntry = entry.getJSONObject("value").getJSONObject("OFFER");

                    // An OFFER without a string item cannot be tested and is kept.
                    if (!offerEntry.has("item") || !(offerEntry.get("item") instanceof String)) {
                        filteredTradePool.put(entry);
                        continue;
                    }

                    String itemName = offerEntry.getString("item");

                    // Example: a pool of three trades where the second offers a flagged item
                    // becomes a pool of two, and removedCount rises by one.
                    if (RemoveUtil.isModdedItem(itemName, allowedNamespaces)) {
                        removedCount++;
                    } else {
                        filteredTradePool.put(entry);
                    }
                }

                level.put("TRADE_POOL", filteredTradePool);
            }

            if (removedCount > 0) {
                json.put("LEVELS", levels);
                Files.writeString(shopPedestalConfigPath, json.toString(4));
                VhAddonDevPlugin.LOGGER.lifecycle("Removed {} modded items from {}", removedCount, shopPedestalConfigPath.getFileName());
            }
        } catch (Exception e) {
            VhAddonDevPlugin.LOGGER.error("An error occurred while removing modded items from {}: {}",
                    shopPedestalConfigPath.getFileName(), e.getMessage());
        }
    }
}
