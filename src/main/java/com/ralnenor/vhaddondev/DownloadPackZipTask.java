/*
 * Downloads the pack archive to build/vh-pack.zip with an HTTP GET. The URL is taken from the
 * extension's zipUrl property when it is set; GetVersionInfoTask.perform stores one there.
 * Otherwise it is looked up through GetVersionInfoTask.getInfo from the configured vhVersion and
 * metadata provider. A failed lookup fails the build, but a failed download is only printed.
 */
package com.ralnenor.vhaddondev;

import com.ralnenor.vhaddondev.tasks.GetVersionInfoTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;
import org.json.JSONObject;

/**
 * Task that downloads the VH pack zip file.
 * This task fetches the pack for a specific VH version and stores it in the build directory.
 */
@DisableCachingByDefault(because = "Download task")
public class DownloadPackZipTask extends DefaultTask {
    public DownloadPackZipTask() {
        setDescription("Downloads the VH pack zip file.");
    }

    @TaskAction
    public void perform() {
        // getOrNull lets an unset zipUrl come back as null instead of throwing, and null selects
        // the metadata lookup below.
        String zipUrl = getProject()
                .getExtensions()
                .getByType(VhAddonDevExtension.class)
                .getZipUrl()
                .getOrNull();
        
        if (zipUrl == null) {
            String metadataProvider = getProject().getExtensions().getByType(VhAddonDevExtension.class).getMetadataProvider().get();
            JSONObject versionInfo = GetVersionInfoTask.getInfo(getProject().getExtensions().getByType(VhAddonDevExtension.class).getVhVersion().get(), metadataProvider);
            // getInfo returns null, after printing why, when the version cannot be looked up.
            if (versionInfo == null) {
                throw new RuntimeException("Could not get the pack zip URL from " + metadataProvider);
            }
            // getString throws if the version record has no vault_pack_url, and because this is
            // outside the try, that also fails the task.
            zipUrl = versionInfo.getString("vault_pack_url");
        }
        
        try {
            System.out.println("Pulling: " + zipUrl);
            URL url = new URL(zipUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            
            int responseCode = conn.getResponseCode();
            // Only a 200 response writes the file. Any other code, or any exception, is printed
            // and the task still succeeds, which leaves any earlier vh-pack.zip in place.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Download the file
                InputStream in = conn.getInputStream();
                Path outputPath = getProject().getBuildDir().toPath().resolve("vh-pack.zip");
                // Creates the build directory if it does not exist yet, and does nothing when it
                // already exists.
                Files.createDirectories(outputPath.getParent());
                // REPLACE_EXISTING lets a rerun overwrite the previous download instead of
                // throwing FileAlreadyExistsException.
                Files.copy(in, outputPath, StandardCopyOption.REPLACE_EXISTING);
                in.close();
            } else {
                System.out.println("Failed to get available versions. Response code: " + responseCode);
            }
        } catch (Exception e) {
            System.out.println("An error occurred while getting available versions: " + e.getMessage());
        }
    }
}
