package com.ralnenor.vhaddondev.tasks;

import com.ralnenor.vhaddondev.VhAddonDevExtension;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;
import org.json.JSONObject;

/**
 * Task that fetches and displays version information for a specific VH version.
 * This task queries the metadata provider to get details about the specified VH version.
 */
@DisableCachingByDefault(because = "Gets version info from the API, which can change at any time.")
public class GetVersionInfoTask extends DefaultTask {
    public GetVersionInfoTask() {
        setGroup("vh-addon-dev");
        setDescription("Gets version info for the specified VH version and prints it to the console.");
    }

    @TaskAction
    public void perform() {
        String vhVersion = getProject().getExtensions().getByType(VhAddonDevExtension.class).getVhVersion().get();
        String metadataProvider = getProject().getExtensions().getByType(VhAddonDevExtension.class).getMetadataProvider().get();
        JSONObject versionInfo = getInfo(vhVersion, metadataProvider);
        // getInfo returns null on any HTTP or parse failure. In that case zipUrl stays unset and
        // only getInfo's own message is printed.
        if (versionInfo != null) {
            String zipUrl = versionInfo.getString("vault_pack_url");
            // Storing the resolved URL on the extension lets DownloadPackZipTask skip its own
            // metadata lookup later in the same build.
            getProject().getExtensions().getByType(VhAddonDevExtension.class).getZipUrl().set(zipUrl);
            System.out.println("Version info for version " + vhVersion + ":");
            System.out.println("Zip URL: " + zipUrl);
            System.out.println("VH version: " + versionInfo.getString("vault_hunters_version"));
        }
    }

    /**
     * Retrieves version information from the metadata provider for the specified VH version.
     * Handles the "latest" version identifier by resolving it to the actual latest version.
     *
     * @param vhVersion The VH version to get information for, or "latest" for the most recent version
     * @param metadataProvider The URL of the metadata provider
     * @return JSONObject containing the version information, or null if not found
     */
    public static JSONObject getInfo(String vhVersion, String metadataProvider) {
        try {
            // If version is "latest", get the actual latest version
            if ("latest".equals(vhVersion)) {
                vhVersion = getLatestVersion(metadataProvider);
            }
            
            // metadataProvider is joined as-is, so it must end with '/'. For example, "P/" and
            // "3.5" give "P/versions/3.5.json".
            URL url = new URL(metadataProvider + "versions/" + vhVersion + ".json");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String inputLine;
                
                // readLine drops line terminators. Joining the lines without them is still valid
                // JSON, because newlines there only separate tokens.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                
                return new JSONObject(response.toString());
            } else {
                System.out.println("Failed to get version info for version " + vhVersion + ". Response code: " + responseCode);
                return null;
            }
        } catch (Exception e) {
            System.out.println("An error occurred while getting version info for version " + vhVersion + ": " + e.getMessage());
            return null;
        }
    }


    /**
     * Retrieves the latest available version from the metadata provider.
     *
     * @param metadataProvider The URL of the metadata provider
     * @return The latest version string, or null if not found
     */
    public static String getLatestVersion(String metadataProvider) {
        try {
            // As in getInfo, the provider string is a prefix, so it needs a trailing '/'.
            URL url = new URL(metadataProvider + "info.json");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String inputLine;
                
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                
                JSONObject jsonResponse = new JSONObject(response.toString());
                // getString throws if "latest" is missing or not a string. The catch below turns
                // that into null.
                return jsonResponse.getString("latest");
            } else {
                System.out.println("Failed to get latest version. Response code: " + responseCode);
                return null;
            }
        } catch (Exception e) {
            System.out.println("An error occurred while getting latest version: " + e.getMessage());
            return null;
        }
    }
}
