/*
 * Fetches info.json from the configured metadata provider and prints each entry of its versions
 * array, one per line. The request and parsing mirror GetVersionInfoTask.getLatestVersion, which
 * reads the latest field of the same document. Every step sits inside the try, so failures are
 * printed instead of failing the build.
 */
package com.ralnenor.vhaddondev.tasks;

import com.ralnenor.vhaddondev.VhAddonDevExtension;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task that fetches and displays the list of available VH versions from the metadata provider.
 * This task queries the info.json endpoint to get all available versions.
 */
@DisableCachingByDefault(because = "Gets versions from API")
public class PrintAvailableVersionsTask extends DefaultTask {
    public PrintAvailableVersionsTask() {
        setGroup("vh-addon-dev");
        setDescription("Prints available versions of VH to the console.");
    }

    @TaskAction
    public void perform() {
        try {
            String metadataProvider = getProject().getExtensions().getByType(VhAddonDevExtension.class).getMetadataProvider().get();
            // The provider is joined by plain concatenation, so it must end with a slash for
            // info.json to resolve beneath it.
            URL url = new URL(metadataProvider + "info.json");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            
            int responseCode = conn.getResponseCode();
            // Any non-200 code is only reported, and nothing is parsed.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String inputLine;
                
                // readLine drops the line breaks, and JSON parsing does not need them, so the
                // joined text parses the same.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                
                JSONObject jsonResponse = new JSONObject(response.toString());
                // getJSONArray throws if versions is missing or is not an array, and the catch
                // below turns that into a printed message.
                JSONArray versions = jsonResponse.getJSONArray("versions");
                
                System.out.println("Available VH versions:");
                // An empty array prints only the heading.
                for (int i = 0; i < versions.length(); i++) {
                    System.out.println("- " + versions.getString(i));
                }
            } else {
                System.out.println("Failed to get available versions. Response code: " + responseCode);
            }
        } catch (Exception e) {
            System.out.println("An error occurred while getting available versions: " + e.getMessage());
        }
    }
}
