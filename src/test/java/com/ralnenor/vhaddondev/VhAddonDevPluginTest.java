/*
 * Tests each task of the plugin end to end against a local HTTP server. setUp serves a version
 * index, the metadata of version 1.1 and a zip built from PACK, then builds a fresh Project in a
 * temp folder, applies the plugin by its id and points its extension at that server. Each test
 * runs a single task through run, which runs the tasks it depends on first, so one task name is
 * enough to pull in the steps before it. Tests then check the files the tasks wrote, or what they
 * printed through runPrinting. The served map is read on every request, so a test can remove or
 * replace entries before it runs a task.
 */
package com.ralnenor.vhaddondev;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs each task of the plugin, applied by its id, against a metadata provider on 127.0.0.1. */
class VhAddonDevPluginTest {
    /** The six filtered files and one default config, each with entries of another mod (create). */
    static final Map<String, String> PACK = Map.of(
            "overrides/config/the_vault/vault_altar/vault_altar_ingredients.json",
            "{\"LEVELS\": {\"0\": {\"RESOURCES\": [{\"value\": {\"items\": [{\"item\": \"minecraft:stone\"}, {\"item\": \"create:cog\"}]}}]}}}",
            "overrides/config/the_vault/gear_enchantment.json",
            "{\"costs\": {\"minecraft:diamond\": 1, \"create:cog\": 2}}",
            "overrides/config/the_vault/paxel.json",
            "{\"PULVERIZING_MAP\": {\"a\": {\"item\": \"minecraft:gravel\"}, \"b\": {\"item\": {\"item\": \"create:crushed\"}}}}",
            "overrides/config/the_vault/omega_shop_pedestal.json",
            "{\"LEVELS\": [{\"TRADE_POOL\": [{\"value\": {\"OFFER\": {\"item\": \"the_vault:gem\"}}}, {\"value\": {\"OFFER\": {\"item\": \"create:cog\"}}}]}]}",
            "overrides/config/the_vault/spooky_shop_pedestal.json",
            "{\"LEVELS\": [{\"TRADE_POOL\": [{\"value\": {\"OFFER\": {\"item\": \"create:cog\"}}}]}]}",
            "overrides/config/the_vault/spirit.json",
            "{\"levelCosts\": [{\"itemCost\": [[{\"item\": \"minecraft:gold\"}, 1], [{\"item\": \"create:cog\"}, 2]]}]}",
            "overrides/defaultconfigs/server.toml",
            "x = 1");

    /**
     * A fresh folder for each test holds both the project and its Gradle user home, so no files
     * carry over from one test to the next.
     */
    @TempDir
    Path dir;
    HttpServer server;
    /**
     * Request paths, such as "/info.json", mapped to the bodies the server answers with.
     */
    final Map<String, byte[]> served = new HashMap<>();
    Path projectDir;
    Project project;
    VhAddonDevExtension vhaddon;

    @BeforeEach
    void setUp() throws IOException {
        // Port 0 lets the system pick a free port; url reads the chosen one back, so no port is
        // hard-coded.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A path missing from served gets 404 with length -1, which sends no body; close ends
            // the exchange in both cases.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // "latest" is resolved through this index to 1.1, and the printAvailableVersions test
        // expects both listed versions.
        served.put("/info.json", bytes("{\"latest\": \"1.1\", \"versions\": [\"1.0\", \"1.1\"]}"));
        // url needs the started server for its port, so this runs after start; 4711 is the version
        // later checked in printed output and in gradle.properties.
        served.put("/versions/1.1.json", bytes("{\"vault_pack_url\": \"" + url("pack.zip") + "\", \"vault_hunters_version\": \"4711\"}"));
        served.put("/pack.zip", zip());

        projectDir = Files.createDirectories(dir.resolve("addon"));
        project = ProjectBuilder.builder().withProjectDir(projectDir.toFile()).withGradleUserHomeDir(dir.resolve("gradle-home").toFile()).build();
        project.getPluginManager().apply("com.ralnenor.vhaddondev");
        vhaddon = project.getExtensions().getByType(VhAddonDevExtension.class);
        vhaddon.getMetadataProvider().set(url(""));
        vhaddon.getVhVersion().set("1.1");
        // One extra destination, "modded", which tests check beside run.
        vhaddon.getModdedConfigDestinations().set(List.of("modded"));
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
    }

    @Test
    void printAvailableVersionsListsTheProvidersVersions() {
        // Each version is printed on its own line as "- <version>", so the platform line separator
        // joins them.
        assertTrue(runPrinting("printAvailableVersions").contains("- 1.0" + System.lineSeparator() + "- 1.1"));
    }

    @Test
    void getVersionInfoResolvesLatestAndStoresTheZipUrl() {
        vhaddon.getVhVersion().set("latest");
        String out = runPrinting("getVersionInfo");
        assertTrue(out.contains("Zip URL: " + url("pack.zip")));
        assertTrue(out.contains("VH version: 4711"));
        // The task also stores the resolved URL in the extension, where later tasks can read it.
        assertEquals(url("pack.zip"), vhaddon.getZipUrl().get());
    }

    @Test
    void versionLookupFailuresArePrintedNotThrown() {
        // With the index gone and no metadata for 9.9, both lookups answer 404; the tasks print
        // the failure instead of throwing, and zipUrl stays unset.
        served.remove("/info.json");
        vhaddon.getVhVersion().set("9.9");
        assertTrue(runPrinting("printAvailableVersions").contains("Response code: 404"));
        assertTrue(runPrinting("getVersionInfo").contains("Failed to get version info for version 9.9. Response code: 404"));
        assertFalse(vhaddon.getZipUrl().isPresent());
    }

    @Test
    void updateVHJarVersionWritesThePacksVersionAndFailsWithoutTheProperty() throws IOException {
        Path properties = projectDir.resolve("gradle.properties");
        Files.writeString(properties, "org.gradle.jvmargs=-Xmx1G\nvault_hunters_version=1\n");
        run("updateVHJarVersion");
        // Only the property line is rewritten; the other line stays as it was and in its place.
        assertEquals(List.of("org.gradle.jvmargs=-Xmx1G", "vault_hunters_version=4711"), Files.readAllLines(properties));

        vhaddon.getVhJarVersionPropName().set("vh_version");
        // With a property name not in the file the task fails; the message is read from the cause
        // of the thrown exception.
        Exception e = assertThrows(RuntimeException.class, () -> run("updateVHJarVersion"));
        assertEquals("Could not find property vh_version in gradle.properties", e.getCause().getMessage());
    }

    @Test
    void deleteVaultConfigsClearsOnlyConfigFoldersOfEveryDestination() throws IOException {
        // Files under config and defaultconfigs of run and of modded, plus options.txt beside
        // them, which must survive.
        for (String file : List.of("run/config/a.json", "run/defaultconfigs/b.toml", "run/options.txt", "modded/config/c.json")) {
            Files.createDirectories(projectDir.resolve(file).getParent());
            Files.writeString(projectDir.resolve(file), "x");
        }
        run("deleteVaultConfigs");
        assertFalse(Files.exists(projectDir.resolve("run/config")));
        assertFalse(Files.exists(projectDir.resolve("run/defaultconfigs")));
        assertFalse(Files.exists(projectDir.resolve("modded/config")));
        assertTrue(Files.exists(projectDir.resolve("run/options.txt")));
    }

    @Test
    void downloadPackZipWritesTheZipOnAFreshProjectAndFailsOnAnErrorStatus() throws IOException {
        run("downloadPackZip");
        // The written zip must match the served bytes exactly.
        assertArrayEquals(served.get("/pack.zip"), Files.readAllBytes(projectDir.resolve("build/vh-pack.zip")));

        // A set zipUrl is taken over the metadata's.
        vhaddon.getZipUrl().set(url("missing.zip"));
        // missing.zip is not in served, so the server answers 404 and the download fails rather
        // than falling back to the metadata's URL.
        Exception e = assertThrows(RuntimeException.class, () -> run("downloadPackZip"));
        assertEquals("Failed to download pack zip. Response code: 404", e.getCause().getMessage());
    }

    @Test
    void unzipPackUnpacksTheZipAsItIsLaidOut() throws IOException {
        run("unzipPack");
        for (Map.Entry<String, String> entry : PACK.entrySet()) {
            // Entry names keep their "overrides/" prefix under vh-pack-unzipped.
            assertEquals(entry.getValue(), Files.readString(projectDir.resolve("build/vh-pack-unzipped").resolve(entry.getKey())));
        }
    }

    @Test
    void moveModdedConfigsCopiesThePackUnfiltered() throws IOException {
        run("moveModdedConfigs");
        // The modded destination gets spirit.json still holding create:cog, with "overrides/"
        // dropped from the path.
        assertEquals(PACK.get("overrides/config/the_vault/spirit.json"), Files.readString(projectDir.resolve("modded/config/the_vault/spirit.json")));
        assertTrue(Files.exists(projectDir.resolve("modded/defaultconfigs/server.toml")));
    }

    @Test
    void moveModdedConfigsFailsWhenTheOverridesFolderIsMissing() {
        vhaddon.getOverridesDir().set("elsewhere");
        // "elsewhere" names no folder in the unzipped pack, so the task throws instead of copying
        // nothing.
        assertThrows(IllegalStateException.class, () -> run("moveModdedConfigs"));
    }

    @Test
    void removeModdedItemsDropsOtherModsFromEachFile() throws IOException {
        run("removeModdedItems");
        for (String file : PACK.keySet()) {
            // server.toml is not JSON and is left out of the check.
            if (file.endsWith(".json")) {
                String filtered = Files.readString(projectDir.resolve("build/vh-pack-unzipped").resolve(file));
                assertFalse(filtered.contains("create:"), file);
                // spooky_shop_pedestal.json holds only a create:cog offer, so nothing of an
                // allowed namespace remains in it.
                assertTrue(filtered.contains("minecraft:") || filtered.contains("the_vault:") || file.contains("spooky"), file);
            }
        }
    }

    @Test
    void moveConfigsCopiesTheFilteredPackThenRemovesIt() throws IOException {
        run("moveConfigs");
        assertFalse(Files.readString(projectDir.resolve("run/config/the_vault/gear_enchantment.json")).contains("create:"));
        assertTrue(Files.exists(projectDir.resolve("run/defaultconfigs/server.toml")));
        // The unzipped pack is removed once its files have been copied.
        assertFalse(Files.exists(projectDir.resolve("build/vh-pack-unzipped")));
    }

    @Test
    void deletePackFilesRemovesTheZip() {
        run("deletePackFiles");
        assertFalse(Files.exists(projectDir.resolve("build/vh-pack.zip")));
    }

    @Test
    void updateVaultConfigsFillsBothKindsOfDestinationsAndLeavesNoPack() throws IOException {
        run("updateVaultConfigs");
        for (String file : PACK.keySet()) {
            // For example "overrides/config/the_vault/spirit.json" becomes
            // "config/the_vault/spirit.json", its path under each destination.
            String relative = file.substring("overrides/".length());
            assertEquals(PACK.get(file), Files.readString(projectDir.resolve("modded").resolve(relative)));
            // server.toml holds no "create:" at all, so it passes this check as it is.
            assertFalse(Files.readString(projectDir.resolve("run").resolve(relative)).contains("create:"), relative);
        }
        // The stream is closed after use; no entry named "vh-pack…" means both the zip and the
        // unzipped folder are gone.
        try (var build = Files.list(projectDir.resolve("build"))) {
            assertTrue(build.noneMatch(path -> path.getFileName().toString().startsWith("vh-pack")));
        }
    }

    /** Runs the task as Gradle does: the tasks it depends on first, each once. */
    void run(String name) {
        // A new set for each call, so a second call in one test, as in updateVHJarVersion, runs
        // its tasks again.
        run(project.getTasks().getByName(name), new LinkedHashSet<>());
    }

    @SuppressWarnings("unchecked")
    static void run(Task task, Set<Task> done) {
        // add returns false for a task already seen, so a dependency shared by two tasks runs
        // once; adding before recursing also stops a cycle from looping.
        if (done.add(task)) {
            task.getTaskDependencies().getDependencies(task).forEach(dependency -> run(dependency, done));
            task.getActions().forEach(action -> ((Action<Task>) action).execute(task));
        }
    }

    String runPrinting(String name) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer at once; finally restores System.out even
        // when the task throws.
        System.setOut(new PrintStream(printed, true));
        try {
            run(name);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] zip() throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the zip's central directory, so toByteArray must come
        // after this block.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Map.Entry<String, String> entry : PACK.entrySet()) {
                // Map.of has no fixed order, so the order of entries in the zip may differ between
                // runs.
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(bytes(entry.getValue()));
            }
        }
        return zip.toByteArray();
    }
}
