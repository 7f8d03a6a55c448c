/*
 * Looks up the configured VH version through GetVersionInfoTask.getInfo and writes its
 * vault_hunters_version value into gradle.properties, under the property named by
 * vhJarVersionPropName. The file is read whole, rebuilt line by line and written back, so other
 * lines keep their order and text. Unlike the download and copy tasks, a failed lookup or file
 * error fails the build.
 */
package com.ralnenor.vhaddondev;

import com.ralnenor.vhaddondev.tasks.GetVersionInfoTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;
import org.json.JSONObject;

/**
 * Task that updates the file ID in gradle.properties to match the VH version specified in the extension.
 */
@DisableCachingByDefault(because = "Updates files")
public class UpdateVHJarVersionTask extends DefaultTask {
    public UpdateVHJarVersionTask() {
        setGroup("vh-addon-dev");
        setDescription("Updates file ID in gradle.properties to match the VH version specified in the extension.");
    }

    @TaskAction
    public void perform() {
        VhAddonDevExtension extension = getProject().getExtensions().findByType(VhAddonDevExtension.class);
        // findByType returns null instead of throwing when the extension is absent, so the task
        // prints a message and ends without failing.
        if (extension == null) {
            System.out.println("Could not find VhAddonDevExtension. Make sure the plugin is applied correctly.");
            return;
        }

        String vhVersion = extension.getVhVersion().get();
        String vhJarVersionPropName = extension.getVhJarVersionPropName().get();
        String metadataProvider = extension.getMetadataProvider().get();

        JSONObject versionInfo = GetVersionInfoTask.getInfo(vhVersion, metadataProvider);
        // getInfo returns null, after printing why, when the version cannot be looked up.
        if (versionInfo == null) {
            throw new RuntimeException("Could not get version info for VH version " + vhVersion);
        }
        // getString throws when the key is missing, and that exception also fails the task,
        // because it is raised before the try.
        String fileId = versionInfo.getString("vault_hunters_version");
        
        Path gradlePropertiesPath = getProject().getProjectDir().toPath().resolve("gradle.properties");
        
        try {
            boolean updated = false;
            List<String> lines = Files.readAllLines(gradlePropertiesPath);
            List<String> updatedLines = new ArrayList<>();
            
            for (String line : lines) {
                // Only lines that begin exactly with name= match, so "name = x" or a commented-out
                // line is left alone. Every matching line is replaced, not just the first.
                // Example: with name vh_version and id 1234, the line vh_version=1 becomes
                // vh_version=1234.
                if (line.startsWith(vhJarVersionPropName + "=")) {
                    updatedLines.add(vhJarVersionPropName + "=" + fileId);
                    updated = true;
                } else {
                    updatedLines.add(line);
                }
            }
            
            // The file is rewritten even when nothing matched. Files.write uses UTF-8 and the
            // platform line separator, and it adds a trailing newline.
            Files.write(gradlePropertiesPath, updatedLines);
            
            if (updated) {
                System.out.println("Updated " + vhJarVersionPropName + " in gradle.properties to " + fileId);
            } else {
                System.out.println("Property " + vhJarVersionPropName + " not found in gradle.properties.");
            }
        } catch (Exception e) {
            // Wrapping the exception keeps its cause and fails the build, unlike the print-only
            // handling used in the other tasks.
            throw new RuntimeException("An error occurred while updating gradle.properties", e);
        }
    }
}
