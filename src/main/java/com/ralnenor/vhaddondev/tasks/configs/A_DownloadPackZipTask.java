/*
 * Downloads the Vault Hunters pack zip into build/vh-pack.zip as the first step of the config
 * chain. The address comes from the zipUrl setting when present, otherwise from the vault_pack_url
 * field of the version metadata; an HTTP status other than 200 or an I/O error fails the task.
 */
package com.ralnenor.vhaddondev.tasks.configs;

import com.ralnenor.vhaddondev.VhAddonDevExtension;
import com.ralnenor.vhaddondev.VhAddonDevPlugin;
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

@DisableCachingByDefault(because = "Download task")
public class A_DownloadPackZipTask extends DefaultTask {
    public A_DownloadPackZipTask() {
        setDescription("Downloads the VH pack zip file.");
    }

    @TaskAction
    public void perform() {

        // getOrNull returns null because zipUrl has no convention, which selects the metadata
        // lookup.
        String zipUrl = getProject().getExtensions().getByType(VhAddonDevExtension.class).getZipUrl().getOrNull();

        if (zipUrl == null) {
            String metadataProvider = getProject().getExtensions().getByType(VhAddonDevExtension.class).getMetadataProvider().get();
            JSONObject versionInfo = GetVersionInfoTask.getInfo(getProject().getExtensions().getByType(VhAddonDevExtension.class).getVhVersion().get(), metadataProvider);
            // getInfo returns null, after printing why, when the version cannot be looked up.
            if (versionInfo == null) {
                throw new RuntimeException("Could not get the pack zip URL from " + metadataProvider);
            }
            // getString throws if the metadata lacks this key; that happens before the try, so the
            // exception is not wrapped.
            zipUrl = versionInfo.getString("vault_pack_url");
        }

        try {
            VhAddonDevPlugin.LOGGER.lifecycle("Downloading " + zipUrl);

            // Download the zip file from the specified URL
            URL url = new URL(zipUrl);

            // The cast holds for http and https addresses; another scheme gives a
            // ClassCastException, reported through the catch below.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            int responseCode = conn.getResponseCode();
            // Only 200 is accepted; a redirect that HttpURLConnection does not follow itself, such
            // as from http to https, ends up here as a 3xx code.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new RuntimeException("Failed to download pack zip. Response code: " + responseCode);
            }

            InputStream in = conn.getInputStream();

            // Define the output path for the downloaded zip file
            Path outputPath = getProject().getBuildDir().toPath().resolve("vh-pack.zip");
            Files.createDirectories(outputPath.getParent());

            // Copy the contents of the input stream to the output file
            Files.copy(in, outputPath, StandardCopyOption.REPLACE_EXISTING);
            in.close();
        } catch (Exception e) {
            throw new RuntimeException("An error occurred while downloading the pack zip", e);
        }
    }
}
