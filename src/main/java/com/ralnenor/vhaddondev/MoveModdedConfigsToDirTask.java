/*
 * Copies the config and defaultconfigs trees from the unpacked pack's overrides directory into
 * each directory listed in the extension's moddedConfigDestinations. The trees are copied as
 * extracted, before any filtering. RemoveModdedItemsTask depends on this task and rewrites the
 * pack's configs afterwards, so these destinations keep entries from every namespace. Unlike
 * MoveConfigsToDirTask, this task leaves build/pack in place, because removeModdedItems still
 * reads it.
 */
package com.ralnenor.vhaddondev;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;

/**
 * Task that moves configuration files from the downloaded pack to the appropriate directories.
 * This task handles both config and defaultconfigs directories from the pack overrides.
 */
@DisableCachingByDefault(because = "Moves files")
public class MoveModdedConfigsToDirTask extends DefaultTask {
    public MoveModdedConfigsToDirTask() {
        setDescription("Moves configuration files to the appropriate directories without removing modded items.");
        // Needs only the extracted pack. Running before removeModdedItems is what keeps modded
        // entries in these copies.
        dependsOn("unzipPack");
    }

    @TaskAction
    public void perform() {
        List<String> copyToDirs = getProject().getExtensions().findByType(VhAddonDevExtension.class).getModdedConfigDestinations().get();
        Path packDir = getProject().getBuildDir().toPath().resolve("pack");
        String overridesDir = getProject().getExtensions().findByType(VhAddonDevExtension.class).getOverridesDir().get();
        // With overridesDir "overrides", this is build/pack/overrides/config, and the line below
        // gives build/pack/overrides/defaultconfigs.
        Path overridesConfigDir = packDir.resolve(overridesDir).resolve("config");
        Path overridesDefaultConfigsDir = packDir.resolve(overridesDir).resolve("defaultconfigs");
        
        for (String copyToDir : copyToDirs) {
            // An entry "runs/client" resolves to <project>/runs/client/config and
            // <project>/runs/client/defaultconfigs. Per Path.resolve, an absolute entry ignores
            // the project directory.
            Path runConfigDir = getProject().getProjectDir().toPath().resolve(copyToDir).resolve("config");
            Path runDefaultConfigsDir = getProject().getProjectDir().toPath().resolve(copyToDir).resolve("defaultconfigs");

            try {
                // When the pack has no such folder, nothing is created or copied for it.
                if (Files.exists(overridesConfigDir)) {
                    Files.createDirectories(runConfigDir);
                    // The walk yields the root first and each directory before its contents, so
                    // createDirectories runs before any file lands inside it. The root relativizes
                    // to an empty path and maps onto runConfigDir.
                    Files.walk(overridesConfigDir)
                            .forEach(source -> {
                                try {
                                    Path destination = runConfigDir.resolve(overridesConfigDir.relativize(source));
                                    if (Files.isDirectory(source)) {
                                        Files.createDirectories(destination);
                                    } else {
                                        // REPLACE_EXISTING overwrites files from an earlier run.
                                        // Destination files that are absent from the pack are
                                        // kept.
                                        Files.copy(source, destination, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                                    }
                                } catch (Exception e) {
                                    // The error is printed per entry, so one unreadable file does
                                    // not stop the rest of the tree from copying.
                                    System.out.println("An error occurred while moving config files: " + e.getMessage());
                                }
                            });
                }
                if (Files.exists(overridesDefaultConfigsDir)) {
                    Files.createDirectories(runDefaultConfigsDir);
                    Files.walk(overridesDefaultConfigsDir)
                            .forEach(source -> {
                                try {
                                    Path destination = runDefaultConfigsDir.resolve(overridesDefaultConfigsDir.relativize(source));
                                    if (Files.isDirectory(source)) {
                                        Files.createDirectories(destination);
                                    } else {
                                        Files.copy(source, destination, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                                    }
                                } catch (Exception e) {
                                    // Same per-entry handling for the defaultconfigs tree.
                                    System.out.println("An error occurred while moving default config files: " + e.getMessage());
                                }
                            });
                }
            } catch (Exception e) {
                // Reached when creating the root directory or opening the walk fails. The rest of
                // this destination is skipped, and the loop continues with the next entry.
                System.out.println("An error occurred while moving config files: " + e.getMessage());
            }
        }
    }
}
