package com.ralnenor.vhaddondev;

import com.ralnenor.vhaddondev.tasks.configs.removeitems.RemoveUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task that processes the vault configuration directory of the unpacked pack to remove references to modded items.
 * This task modifies the altar ingredients, gear enchantment and paxel configs, dropping entries whose
 * item namespace is not allowed.
 * It is run after moving the modded config files to their directories.
 */
@DisableCachingByDefault(because = "Modifies config files, not worth caching")
public class RemoveModdedItemsTask extends DefaultTask {
    public RemoveModdedItemsTask() {
        setDescription("Removes modded items from configs");
        // Depends on moveModdedConfigs, so those destinations are filled before this task edits
        // the pack files in place.
        dependsOn("moveModdedConfigs");
    }

    @TaskAction
    public void perform() {
        Path packDir = getProject().getBuildDir().toPath().resolve("pack");
        String overridesDir = getProject().getExtensions().findByType(VhAddonDevExtension.class).getOverridesDir().get();
        // Set.copyOf collapses duplicate namespaces and throws NullPointerException on a null
        // entry. This happens outside the try below.
        Set<String> allowedNamespaces = Set.copyOf(getProject().getExtensions().findByType(VhAddonDevExtension.class).getAllowedItemNamespaces().get());

        try {
            // All edits apply to the unpacked pack, not to any destination directory.
            Path configDir = packDir.resolve(overridesDir).resolve("config");
            
            // Each remover catches its own errors, so a missing or malformed file skips only that
            // file.
            removeModdedItemsFromAltar(configDir, allowedNamespaces);
            removeModdedItemsFromEnchantments(configDir, allowedNamespaces);
            removeModdedItemsFromPaxel(configDir, allowedNamespaces);
        } catch (Exception e) {
            System.out.println("An error occurred while processing config files: " + e.getMessage());
        }
    }


    /**
     * Removes modded items from the costs section of gear_enchantment.json.
     * Iterates through all enchantment costs and removes any that reference modded items.
     *
     * @param configPath Path to the config directory
     * @param allowedNamespaces Set of allowed mod namespaces to be kept
     */
    private static void removeModdedItemsFromEnchantments(Path configPath, Set<String> allowedNamespaces) {
        Path enchantmentsConfigPath = configPath.resolve("the_vault").resolve("gear_enchantment.json");
        try {
            String content = Files.readString(enchantmentsConfigPath);
            JSONObject json = new JSONObject(content);

            if (json.has("costs") && json.get("costs") instanceof JSONObject) {
                JSONObject costs = json.getJSONObject("costs");
                // A new object is built so that no keys are removed from costs while its keySet is
                // being iterated.
                JSONObject filteredCosts = new JSONObject();

                // Iterate through all cost keys and add non-modded items to the filtered costs.
                for (String key : costs.keySet()) {
                    // Cost keys are the item IDs themselves. Kept values are copied unchanged.
                    if (!RemoveUtil.isModdedItem(key, allowedNamespaces)) {
                        filteredCosts.put(key, costs.get(key));
                    }
                    
                }

                json.put("costs", filteredCosts);
                // The whole file is rewritten with four-space indentation. The original formatting
                // is lost, and key order may change.
                Files.writeString(enchantmentsConfigPath, json.toString(4));
                System.out.println("Removed modded items from " + enchantmentsConfigPath.getFileName());
            } else {
                System.out.println("No 'costs' object found or it's not a JSON object in " + enchantmentsConfigPath.getFileName());
            }
        } catch (Exception e) {
            System.out.println("An error occurred while removing modded items from " + enchantmentsConfigPath.getFileName() + ": " + e.getMessage());
        }
    }

    /**
     * Removes modded items from the pulverizing map of paxel.json.
     * Iterates through all paxel entries and removes any whose output item is modded.
     *
     * @param configPath Path to the config directory
     * @param allowedNamespaces Set of allowed mod namespaces to be kept
     */
    private static void removeModdedItemsFromPaxel(Path configPath, Set<String> allowedNamespaces) {
        Path paxelConfigPath = configPath.resolve("the_vault/paxel.json");
        try {
            String content = Files.readString(paxelConfigPath);
            JSONObject json = new JSONObject(content);

            if (json.has("PULVERIZING_MAP") && json.get("PULVERIZING_MAP") instanceof JSONObject) {
                JSONObject pulverizingMap = json.getJSONObject("PULVERIZING_MAP");
                JSONObject filteredMap = new JSONObject();

                for (String key : pulverizingMap.keySet()) {
                    Object entry = pulverizingMap.get(key);
                    // Entries that are not objects are kept as they are, because no output item
                    // can be read from them.
                    if (!(entry instanceof JSONObject value)) {
                        filteredMap.put(key, entry);
                        continue;
                    }

                    String outputItem = extractPaxelOutputItemId(value.opt("item"));
                    // An entry whose output ID cannot be extracted is kept. Only a readable ID
                    // outside the allowed namespaces removes the entry.
                    if (outputItem == null || !RemoveUtil.isModdedItem(outputItem, allowedNamespaces)) {
                        filteredMap.put(key, value);
                    }
                }

                json.put("PULVERIZING_MAP", filteredMap);
                Files.writeString(paxelConfigPath, json.toString(4));
                System.out.println("Removed modded items from " + paxelConfigPath.getFileName());
            } else {
                System.out.println("No 'PULVERIZING_MAP' object found or it's not a JSON object in " + paxelConfigPath.getFileName());
            }
        } catch (Exception e) {
            System.out.println("An error occurred while removing modded items from " + paxelConfigPath.getFileName() + ": " + e.getMessage());
        }
    }

    /**
     * Accepts "item": "ns:path" or "item": {"item": "ns:path"}. Null or any other shape gives
     * null.
     */
    static String extractPaxelOutputItemId(Object itemNode) {
        if (itemNode instanceof String value) {
            return value;
        }
        if (itemNode instanceof JSONObject nested) {
            Object nestedItem = nested.opt("item");
            if (nestedItem instanceof String value) {
                return value;
            }
        }
        return null;
    }

    /**
     * Removes modded items from vault_altar_ingredients.json.
     * Iterates through all altar levels and their categories, removing any items that reference modded items.
     *
     * @param configPath Path to the config directory
     * @param allowedNamespaces Set of allowed mod namespaces to be kept
     */
    private static void removeModdedItemsFromAltar(Path configPath, Set<String> allowedNamespaces) {
        Path altarConfigPath = configPath.resolve("the_vault").resolve("vault_altar").resolve("vault_altar_ingredients.json");
        try {
            String content = Files.readString(altarConfigPath);
            JSONObject json = new JSONObject(content);

            if (json.has("LEVELS") && json.get("LEVELS") instanceof JSONObject) {
                JSONObject levels = json.getJSONObject("LEVELS");

                // Iterate through all altar levels
                for(String levelKey : levels.keySet()) {
                    // getJSONObject throws if a level is not an object. That aborts the whole
                    // altar file, and it is not written.
                    JSONObject level = levels.getJSONObject(levelKey);

                    // Process each category in the level
                    for (String categoryName : level.keySet()) {
                        // Category values that are not arrays are left untouched.
                        if (level.get(categoryName) instanceof JSONArray) {
                            JSONArray categoryList = level.getJSONArray(categoryName);
                            JSONArray filteredList = new JSONArray();

                            // Keep only items that are not modded
                            for(int i = 0; i < categoryList.length(); i++) {
                                JSONObject entry = categoryList.getJSONObject(i);
                                // Entries without a value.items array are kept as they are.
                                if (entry.has("value") && entry.getJSONObject("value").has("items") && entry.getJSONObject("value").get("items") instanceof JSONArray) {
                                    JSONArray items = entry.getJSONObject("value").getJSONArray("items");
                                    JSONArray filteredItems = new JSONArray();
                                    for (int j = 0; j < items.length(); j++) {
                                        // getJSONObject throws on a non-object item. Object items
                                        // without a string "item" field are kept.
                                        JSONObject itemEntry = items.getJSONObject(j);
                                        if (itemEntry.has("item") && itemEntry.get("item") instanceof String) {
                                            String itemName = itemEntry.getString("item");
                                            if (!RemoveUtil.isModdedItem(itemName, allowedNamespaces)) {
                                                filteredItems.put(itemEntry);
                                            }
                                        } else {
                                            filteredItems.put(itemEntry);
                                        }
                                    }
                                    // items is replaced inside the same entry object. An entry
                                    // whose items were all modded stays, with an empty array.
                                    entry.getJSONObject("value").put("items", filteredItems);
                                    filteredList.put(entry);
                                } else {
                                    filteredList.put(entry);
                                }
                            }
                            // Replacing the value of an existing key does not change the key set
                            // being iterated.
                            level.put(categoryName, filteredList);
                        }
                    }
                }

                // levels was edited in place, so this only stores the same object again.
                json.put("LEVELS", levels);
                Files.writeString(altarConfigPath, json.toString(4));
                System.out.println("Removed modded items from " + altarConfigPath.getFileName());
            } else {
                System.out.println("No 'LEVELS' object found or it's not a JSON object in " + altarConfigPath.getFileName());
            }
        } catch (Exception e) {
            System.out.println("An error occurred while removing modded items from " + altarConfigPath.getFileName() + ": " + e.getMessage());
        }
    }
}
