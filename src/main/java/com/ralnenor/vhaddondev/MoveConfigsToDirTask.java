/*
 * Copies the config and defaultconfigs trees from the unpacked pack's overrides directory into
 * each directory listed in the extension's configDestinations, then deletes build/pack. It depends
 * on removeModdedItems, which depends on moveModdedConfigs. So when this runs, the modded
 * destinations already hold their unfiltered copies and the pack's configs have been stripped of
 * disallowed items.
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
public class MoveConfigsToDirTask extends DefaultTask {
    public MoveConfigsToDirTask() {
        setDescription("Moves configuration files to the appropriate directories.");
        // This ordering makes the copies below come from the filtered pack rather than the
        // original configs.
        dependsOn("removeModdedItems");
    }

    @TaskAction
    public void perform() {
        List<String> copyToDirs = getProject().getExtensions().findByType(VhAddonDevExtension.class).getConfigDestinations().get();
        Path packDir = getProject().getBuildDir().toPath().resolve("pack");
        String overridesDir = getProject().getExtensions().findByType(VhAddonDevExtension.class).getOverridesDir().get();
        // With overridesDir "overrides", the two sources are build/pack/overrides/config and
        // build/pack/overrides/defaultconfigs.
        Path overridesConfigDir = packDir.resolve(overridesDir).resolve("config");
        Path overridesDefaultConfigsDir = packDir.resolve(overridesDir).resolve("defaultconfigs");
        
        for (String copyToDir : copyToDirs) {
            // Destinations resolve against the project directory, so an entry "run" gives
            // <project>/run/config and <project>/run/defaultconfigs. Per Path.resolve, an absolute
            // entry is used as given.
            Path runConfigDir = getProject().getProjectDir().toPath().resolve(copyToDir).resolve("config");
            Path runDefaultConfigsDir = getProject().getProjectDir().toPath().resolve(copyToDir).resolve("defaultconfigs");

            try {
                // A missing source tree is skipped silently, so a pack without a config or
                // defaultconfigs folder copies nothing for that half.
                if (Files.exists(overridesConfigDir)) {
                    Files.createDirectories(runConfigDir);
                    // Files.walk visits the root first and each parent before its children, so
                    // every directory exists before files are copied into it. The root relativizes
                    // to an empty path and maps to runConfigDir itself. Example:
                    // build/pack/overrides/config/the_vault/paxel.json becomes
                    // run/config/the_vault/paxel.json.
                    Files.walk(overridesConfigDir)
                            .forEach(source -> {
                                try {
                                    Path destination = runConfigDir.resolve(overridesConfigDir.relativize(source));
                                    if (Files.isDirectory(source)) {
                                        Files.createDirectories(destination);
                                    } else {
                                        // Existing files are overwritten, but destination files
                                        // with no counterpart in the pack are left as they are.
                                        Files.copy(source, destination, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                                    }
                                } catch (Exception e) {
                                    // A failure on one entry is printed, and the walk carries on
                                    // with the next entry.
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
                                    System.out.println("An error occurred while moving default config files: " + e.getMessage());
                                }
                            });
                }
            } catch (Exception e) {
                // Catches failures of createDirectories or of opening the walk. These abandon the
                // current destination, and the loop moves on to the next one.
                System.out.println("An error occurred while moving config files: " + e.getMessage());
            }
        }

        // Runs even after failed copies, because every error above is caught. vh-pack.zip sits
        // outside build/pack and is not removed.
        getProject().delete(packDir);
    }
}
