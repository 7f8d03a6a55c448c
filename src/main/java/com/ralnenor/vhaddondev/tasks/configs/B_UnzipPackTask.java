package com.ralnenor.vhaddondev.tasks.configs;

import java.nio.file.Path;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;

@DisableCachingByDefault(because = "Unzips files")
public class B_UnzipPackTask extends DefaultTask {
    /**
     * Unpacks the zip that downloadPackZip wrote, as it is laid out, into vh-pack-unzipped, where
     * the later tasks look for the overrides.
     */
    public B_UnzipPackTask() {
        setDescription("Unzips the VH pack zip file into the build directory.");
        dependsOn("downloadPackZip");
    }

    @TaskAction
    public void perform() {
        Path zipPath = getProject().getBuildDir().toPath().resolve("vh-pack.zip");
        Path outputDir = getProject().getBuildDir().toPath().resolve("vh-pack-unzipped");

        getProject().copy(copy -> {
            copy.from(getProject().zipTree(zipPath));
            copy.into(outputDir);
        });
    }
}
