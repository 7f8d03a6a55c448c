/*
 * Applying the plugin creates the vhaddon extension, gives its settings defaults, and registers
 * the version tasks, a task that clears configs from destination folders, and the config-update
 * chain. Tasks are registered lazily, so each class is created only when needed. Tasks such as
 * downloadPackZip and moveConfigs read the extension only inside their actions, so build-script
 * values set after apply still take effect.
 */
package com.ralnenor.vhaddondev;

import com.ralnenor.vhaddondev.tasks.DeleteVaultConfigsTask;
import com.ralnenor.vhaddondev.tasks.GetVersionInfoTask;
import com.ralnenor.vhaddondev.tasks.PrintAvailableVersionsTask;
import com.ralnenor.vhaddondev.tasks.UpdateVHJarVersionTask;
import com.ralnenor.vhaddondev.tasks.configs.A_DownloadPackZipTask;
import com.ralnenor.vhaddondev.tasks.configs.B_UnzipPackTask;
import com.ralnenor.vhaddondev.tasks.configs.C_MoveModdedConfigsToDirTask;
import com.ralnenor.vhaddondev.tasks.configs.D_RemoveModdedItemsTask;
import com.ralnenor.vhaddondev.tasks.configs.E_MoveConfigsToDirTask;
import com.ralnenor.vhaddondev.tasks.configs.F_DeletePackFilesTask;
import com.ralnenor.vhaddondev.tasks.configs.G_UpdateVaultConfigsTask;

import java.util.List;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;

@SuppressWarnings("unused")
public class VhAddonDevPlugin implements Plugin<Project> {
    public static final Logger LOGGER = Logging.getLogger("VH-Addon-Dev");

    @Override
    public void apply(Project project) {
        // Created under the name vhaddon, and later found by tasks through its type rather than
        // that name.
        VhAddonDevExtension extension = project.getExtensions().create("vhaddon", VhAddonDevExtension.class);

        // Conventions are only fallbacks: a value set in the build script replaces them, while an
        // unset zipUrl keeps no value so the download task looks the URL up from metadata instead.
        extension.getVhVersion().convention("latest-remastered");
        extension.getVhJarVersionPropName().convention("vault_hunters_version");
        extension.getConfigDestinations().convention(List.of("run"));
        // With no modded destinations, moveModdedConfigs copies nothing and deleteVaultConfigs
        // only clears the default run folder.
        extension.getModdedConfigDestinations().convention(List.of());
        extension.getMetadataProvider().convention("https://metadata.example/vh-version-metadata/");
        extension.getOverridesDir().convention("overrides");
        extension.getAllowedItemNamespaces().convention(List.of("minecraft", "the_vault"));

        project.getTasks().register("printAvailableVersions", PrintAvailableVersionsTask.class);
        project.getTasks().register("getVersionInfo", GetVersionInfoTask.class);
        project.getTasks().register("updateVHJarVersion", UpdateVHJarVersionTask.class);

        // The config tasks form a chain through dependsOn: updateVaultConfigs, deletePackFiles,
        // moveConfigs, removeModdedItems, moveModdedConfigs, unzipPack, downloadPackZip.
        // Dependencies are resolved by name when the task graph is built, so the order of
        // registration here does not matter.
        project.getTasks().register("deleteVaultConfigs", DeleteVaultConfigsTask.class);
        project.getTasks().register("downloadPackZip", A_DownloadPackZipTask.class);
        project.getTasks().register("unzipPack", B_UnzipPackTask.class);
        project.getTasks().register("moveModdedConfigs", C_MoveModdedConfigsToDirTask.class);
        project.getTasks().register("removeModdedItems", D_RemoveModdedItemsTask.class);
        project.getTasks().register("moveConfigs", E_MoveConfigsToDirTask.class);
        project.getTasks().register("deletePackFiles", F_DeletePackFilesTask.class);
        // updateVaultConfigs is the entry point of the chain; its own action is empty.
        project.getTasks().register("updateVaultConfigs", G_UpdateVaultConfigsTask.class);
    }
}
