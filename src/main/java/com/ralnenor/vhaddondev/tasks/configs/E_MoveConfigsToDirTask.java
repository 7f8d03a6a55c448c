/*
 * Copies the pack's override config and defaultconfigs folders into each regular config
 * destination after removeModdedItems has run, then deletes the whole unzipped pack folder. It
 * follows the same copy steps as moveModdedConfigs; existing files are overwritten and files
 * missing from the pack are left in place.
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
public class E_MoveConfigsToDirTask extends DefaultTask {
    public E_MoveConfigsToDirTask() {
        setDescription("Moves configuration files to the appropriate directories.");
        dependsOn("removeModdedItems");
    }

    @TaskAction
    public void perform() {
        // Defaults to run, giving projectDir/run/config and projectDir/run/defaultconfigs as
        // targets.
        List<String> copyToDirs = getProject().getExtensions().findByType(VhAddonDevExtension.class).getConfigDestinations().get();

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
                    // A missing config or defaultconfigs folder in the overrides throws, and the
                    // catch below wraps it, so the task fails and the pack folder is kept.
                    if (Files.exists(overridesConfigDir)) {
                        Files.createDirectories(runConfigDir);
                        // Walking in pre-order with the root first means each target folder is
                        // created before any file inside it is copied.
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

        // Reached only after every copy succeeded, so deletePackFiles usually finds only the zip
        // left. A later moveConfigs needs unzipPack to run again, which the dependsOn chain does.
        getProject().delete(packDir);
    }
}
