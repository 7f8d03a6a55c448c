/*
 * Copies the pack's override config and defaultconfigs folders into each modded config
 * destination. It runs after unzipPack and before removeModdedItems, which works on the same
 * unzipped files in place, so these destinations receive the files as unpacked. Files already at a
 * destination are overwritten, but files the pack lacks are left there.
 */
package com.ralnenor.vhaddondev.tasks.configs;

import com.ralnenor.vhaddondev.VhAddonDevExtension;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;

@DisableCachingByDefault(because = "Moves files")
public class C_MoveModdedConfigsToDirTask extends DefaultTask {
    public C_MoveModdedConfigsToDirTask() {
        setDescription("Moves configuration files to the appropriate directories without removing modded items.");
        dependsOn("unzipPack");
    }

    @TaskAction
    public void perform() {
        // Empty by default, in which case nothing is copied, although the overrides check below
        // still runs and can fail the task.
        List<String> copyToDirs = getProject().getExtensions().findByType(VhAddonDevExtension.class).getModdedConfigDestinations().get();

        Path packDir = getProject().getBuildDir().toPath().resolve("vh-pack-unzipped");

        String overridesDirCfg = getProject().getExtensions().findByType(VhAddonDevExtension.class).getOverridesDir().get();
        Path overridesDir = packDir.resolve(overridesDirCfg);
        if (!Files.exists(overridesDir)) {
            throw new IllegalStateException(overridesDir + " doesn't exist");
        }

        final List<String> configDirs = List.of("config", "defaultconfigs");

        for (String copyToDir : copyToDirs) {
            for (String configDir : configDirs) {
                Path overridesConfigDir = overridesDir.resolve(configDir);
                Path runConfigDir = getProject().getProjectDir().toPath().resolve(copyToDir).resolve(configDir);

                try {
                    // Both config and defaultconfigs must exist in the overrides; a missing one
                    // throws, but only when at least one destination is set.
                    if (Files.exists(overridesConfigDir)) {
                        Files.createDirectories(runConfigDir);
                        // Files.walk lists a folder before its contents, starting with
                        // overridesConfigDir itself, whose relative path is empty and maps to
                        // runConfigDir, so each target folder exists before files are copied into
                        // it.
                        Files.walk(overridesConfigDir).forEach(source -> {
                            try {
                                Path destination = runConfigDir.resolve(overridesConfigDir.relativize(source));
                                if (Files.isDirectory(source)) {
                                    Files.createDirectories(destination);
                                } else {
                                    Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                                }
                            } catch (Exception e) {
                                throw new RuntimeException("An error occurred while moving config files: ", e);
                            }
                        });

                    } else {
                        throw new IllegalStateException(overridesConfigDir + " doesn't exist");
                    }
                } catch (Exception e) {
                    throw new RuntimeException("An error occurred while moving config files: ", e);
                }
            }
        }
    }
}
