/*
 * Removes the config and defaultconfigs folders, with their contents, from every modded and
 * regular destination under the project directory. The copy tasks overwrite files but leave behind
 * ones the pack no longer contains, so running this first clears stale configs; no dependsOn links
 * it to that chain. Deletion failures are logged rather than thrown.
 */
package com.ralnenor.vhaddondev.tasks;

import com.ralnenor.vhaddondev.VhAddonDevExtension;
import com.ralnenor.vhaddondev.VhAddonDevPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;

@DisableCachingByDefault(because = "Deletes files")
public class DeleteVaultConfigsTask extends DefaultTask {
    public DeleteVaultConfigsTask() {
        setGroup("vh-addon-dev");
        setDescription("Deletes existing vault config files from the specified destination directories.");
    }

    @TaskAction
    public void perform() {
        List<String> moddedDirs = getProject().getExtensions().findByType(VhAddonDevExtension.class).getModdedConfigDestinations().get();
        List<String> copyToDirs = getProject().getExtensions().findByType(VhAddonDevExtension.class).getConfigDestinations().get();
        // Modded destinations come first; a folder listed in both lists is visited twice, and the
        // second visit finds nothing left and skips it.
        List<String> allDirs = new ArrayList<>();
        allDirs.addAll(moddedDirs);
        allDirs.addAll(copyToDirs);

        final List<String> configDirs = List.of("config", "defaultconfigs");

        for (String destinationDir : allDirs) {
            for (String configDir : configDirs) {
                // A relative destination such as run gives projectDir/run/config; an absolute one
                // replaces the project directory entirely.
                Path runConfigDir = getProject().getProjectDir().toPath().resolve(destinationDir).resolve(configDir);

                try {
                    if (Files.exists(runConfigDir)) {
                        Files.walk(runConfigDir)
                                .sorted(Comparator.reverseOrder())
                                .forEach(path -> {
                                    try {
                                        Files.delete(path);
                                    } catch (Exception e) {
                                        VhAddonDevPlugin.LOGGER.error("An error occurred while deleting modded config files: {}", e.getMessage());
                                    }
                                });
                    }
                } catch (Exception e) {
                    VhAddonDevPlugin.LOGGER.error("An error occurred while deleting modded config files: {}", e.getMessage());
                }
            }
        }

    }

}
