/*
 * Removes build/vh-pack.zip and the unzipped pack folder after moveConfigs. Delete errors are
 * logged rather than thrown.
 */
package com.ralnenor.vhaddondev.tasks.configs;

import com.ralnenor.vhaddondev.VhAddonDevPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;

@DisableCachingByDefault(because = "Deletes files")
public class F_DeletePackFilesTask extends DefaultTask {
    public F_DeletePackFilesTask() {
        setDescription("Deletes the zipped and unzipped pack files from the build directory.");
        dependsOn("moveConfigs");
    }

    @TaskAction
    public void perform() {
        Path zipPath = getProject().getBuildDir().toPath().resolve("vh-pack.zip");
        Path outputDir = getProject().getBuildDir().toPath().resolve("vh-pack-unzipped");

        try {
            if (Files.exists(zipPath)) {
                Files.delete(zipPath);
            }
            // moveConfigs normally deletes this folder already, so this branch only cleans up what
            // it left behind.
            if (Files.exists(outputDir)) {
                // Reverse order deletes each entry before its parent; a path that cannot be
                // deleted is logged and its parent folders then fail too.
                Files.walk(outputDir)
                        .sorted(Comparator.reverseOrder()) // delete files before directories
                        .forEach(path -> {
                            try {
                                Files.delete(path);
                            } catch (Exception e) {
                                VhAddonDevPlugin.LOGGER.error("An error occurred while deleting pack files: {}", e.getMessage());
                            }
                        });
            }
        } catch (Exception e) {
            VhAddonDevPlugin.LOGGER.error("An error occurred while deleting pack files: {}", e.getMessage());
        }
    }
}
