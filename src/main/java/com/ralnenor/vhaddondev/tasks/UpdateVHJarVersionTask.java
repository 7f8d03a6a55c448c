/*
 * Looks up metadata for the configured VH version and writes its vault_hunters_version value into
 * the named property of the project's gradle.properties. It reads the version, property name and
 * metadata address from the extension, fetches the version info through
 * GetVersionInfoTask.getInfo, then rewrites the file line by line. Any failure, including a
 * property that is not present, stops the build.
 */
package com.ralnenor.vhaddondev.tasks;

import com.ralnenor.vhaddondev.VhAddonDevExtension;
import com.ralnenor.vhaddondev.VhAddonDevPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;
import org.json.JSONObject;

@DisableCachingByDefault(because = "Updates files")
@SuppressWarnings("unused")
public class UpdateVHJarVersionTask extends DefaultTask {
    public UpdateVHJarVersionTask() {
        setGroup("vh-addon-dev");
        setDescription("Updates file ID in gradle.properties to match the VH version specified in the extension.");
    }

    @TaskAction
    public void perform() {
        VhAddonDevExtension extension = getProject().getExtensions().findByType(VhAddonDevExtension.class);
        if (extension == null) {
            throw new RuntimeException("Could not find VhAddonDevExtension. Make sure the plugin is applied correctly.");
        }

        String vhVersion = extension.getVhVersion().get();
        String vhJarVersionPropName = extension.getVhJarVersionPropName().get();
        String metadataProvider = extension.getMetadataProvider().get();

        JSONObject versionInfo = GetVersionInfoTask.getInfo(vhVersion, metadataProvider);
        // getInfo returns null, after printing why, when the version cannot be looked up.
        if (versionInfo == null) {
            throw new RuntimeException("Could not get version info for VH version " + vhVersion);
        }
        // The JSON key is fixed; only the property name written to gradle.properties follows the
        // extension setting. org.json's getString throws if the key is absent, and that happens
        // outside the try below.
        String fileId = versionInfo.getString("vault_hunters_version");


        Path gradlePropertiesPath = getProject().getProjectDir().toPath().resolve("gradle.properties");
        try {
            boolean updated = false;
            List<String> lines = Files.readAllLines(gradlePropertiesPath);
            List<String> updatedLines = new ArrayList<>();

            for (String line : lines) {
                // Matching needs the exact text name= at the start of the line, so
                // vault_hunters_version=1 matches but vault_hunters_version = 1 does not; every
                // matching line is replaced.
                if (line.startsWith(vhJarVersionPropName + "=")) {
                    updatedLines.add(vhJarVersionPropName + "=" + fileId);
                    updated = true;
                } else {
                    updatedLines.add(line);
                }
            }

            // The file is written back before the found check, so when nothing matched it is
            // rewritten with the same lines.
            Files.write(gradlePropertiesPath, updatedLines);

            if (!updated) {
                // Thrown inside the try, so it reaches the build wrapped by the catch below.
                throw new RuntimeException("Could not find property " + vhJarVersionPropName + " in gradle.properties");
            }

            VhAddonDevPlugin.LOGGER.lifecycle("Updated {} in gradle.properties to {}", vhJarVersionPropName, fileId);
        } catch (Exception e) {
            throw new RuntimeException("An error occurred while updating gradle.properties", e);
        }
    }
}
