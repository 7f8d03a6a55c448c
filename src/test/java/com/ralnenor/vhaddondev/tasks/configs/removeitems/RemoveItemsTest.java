/*
 * Calls each per-file remover directly on small JSON files in a temp folder, covering inputs the
 * plugin test's pack does not: ids that do not split into two parts, entries whose item cannot be
 * read, a file that does not fit the expected layout, and a missing file. Each case writes a file,
 * runs removeModded with ALLOWED, then reads it back with org.json and compares the structure.
 */
package com.ralnenor.vhaddondev.tasks.configs.removeitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that removeModdedItems rests on, beyond the plain entries its job test filters. */
class RemoveItemsTest {
    /**
     * Namespaces to keep; a two-part id with any other namespace is removed.
     */
    static final Set<String> ALLOWED = Set.of("minecraft", "the_vault");

    @TempDir
    Path dir;

    @Test
    void onlyIdsWithTwoPartsAndAnotherNamespaceAreModded() {
        assertTrue(RemoveUtil.isModdedItem("create:cog", ALLOWED));
        assertFalse(RemoveUtil.isModdedItem("the_vault:gem", ALLOWED));
        // One part, or three as in the next line, does not count as modded, so such ids are kept.
        assertFalse(RemoveUtil.isModdedItem("cog", ALLOWED));
        assertFalse(RemoveUtil.isModdedItem("create:cog:extra", ALLOWED));
    }

    @Test
    void entriesWithoutAReadableItemAreKept() throws IOException {
        // "a" is not an object and the item of "b" is not a string, so both stay; only "c" goes.
        Path paxel = write("paxel.json", "{\"PULVERIZING_MAP\": {\"a\": 1, \"b\": {\"item\": 2}, \"c\": {\"item\": \"create:x\"}}}");
        Paxel.removeModded(paxel, ALLOWED);
        assertEquals(Set.of("a", "b"), json(paxel).getJSONObject("PULVERIZING_MAP").keySet());

        // A number, an empty array and an entry without "item" are kept; only the create:x entry
        // is dropped.
        Path spirit = write("spirit.json", "{\"levelCosts\": [{\"itemCost\": [1, [], [{\"count\": 1}], [{\"item\": \"create:x\"}]]}]}");
        Spirit.removeModded(spirit, ALLOWED);
        assertEquals("[1,[],[{\"count\":1}]]", json(spirit).getJSONArray("levelCosts").getJSONObject(0).getJSONArray("itemCost").toString());

        // A level without TRADE_POOL and a value without OFFER are both kept.
        Path shop = write("shop.json", "{\"LEVELS\": [{\"TRADE_POOL\": [{\"value\": {}}, {\"value\": {\"OFFER\": {\"item\": \"create:x\"}}}]}, {}]}");
        ShopPedestal.removeModded(shop, ALLOWED);
        assertEquals("[{\"TRADE_POOL\":[{\"value\":{}}]},{}]", json(shop).getJSONArray("LEVELS").toString());

        // "B" is not an array and is left as it is; inside "items" only the entry with a create id
        // goes.
        Path altar = write("altar.json", "{\"LEVELS\": {\"0\": {\"A\": [{\"value\": {}}, {\"value\": {\"items\": [{\"count\": 1}, {\"item\": \"create:x\"}]}}], \"B\": 1}}}");
        Altar.removeModded(altar, ALLOWED);
        assertEquals("{\"A\":[{\"value\":{}},{\"value\":{\"items\":[{\"count\":1}]}}],\"B\":1}", json(altar).getJSONObject("LEVELS").getJSONObject("0").toString());
    }

    @Test
    void aFileIsLeftAsItIsWhenNothingIsRemovedOrItCannotBeRead() throws IOException {
        // The extra spaces show the file is not rewritten when nothing is removed, since parsing
        // and writing would change them.
        String clean = "{\"costs\":   {\"minecraft:diamond\": 1}}";
        Path enchantments = write("gear_enchantment.json", clean);
        Enchantments.removeModded(enchantments, ALLOWED);
        assertEquals(clean, Files.readString(enchantments));

        // levelCosts starts with a number, so the file stays byte for byte as written even though
        // create:x is still in it.
        String malformed = "{\"levelCosts\": [1, {\"itemCost\": [[{\"item\": \"create:x\"}]]}]}";
        Path spirit = write("spirit.json", malformed);
        Spirit.removeModded(spirit, ALLOWED);
        assertEquals(malformed, Files.readString(spirit));

        // A missing file raises nothing and is not created.
        Altar.removeModded(dir.resolve("missing.json"), ALLOWED);
        assertFalse(Files.exists(dir.resolve("missing.json")));
    }

    Path write(String name, String content) throws IOException {
        return Files.writeString(dir.resolve(name), content);
    }

    static JSONObject json(Path file) throws IOException {
        return new JSONObject(Files.readString(file));
    }
}
