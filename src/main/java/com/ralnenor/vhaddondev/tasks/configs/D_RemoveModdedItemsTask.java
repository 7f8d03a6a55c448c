/*
 * Passes six Vault Hunters config files inside the unzipped pack, together with the set of allowed
 * item namespaces, to the removeModded helpers. It depends on moveModdedConfigs, so modded
 * destinations already hold the files as unpacked, and moveConfigs depends on it, so regular
 * destinations receive the files after this step.
 */
package com.ralnenor.vhaddondev.tasks.configs;

import com.ralnenor.vhaddondev.VhAddonDevExtension;
import com.ralnenor.vhaddondev.VhAddonDevPlugin;
import com.ralnenor.vhaddondev.tasks.configs.removeitems.Altar;
import com.ralnenor.vhaddondev.tasks.configs.removeitems.Enchantments;
import com.ralnenor.vhaddondev.tasks.configs.removeitems.Paxel;
import com.ralnenor.vhaddondev.tasks.configs.removeitems.ShopPedestal;
import com.ralnenor.vhaddondev.tasks.configs.removeitems.Spirit;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;

@DisableCachingByDefault(because = "Modifies config files, not worth caching")
public class D_RemoveModdedItemsTask extends DefaultTask {
    public D_RemoveModdedItemsTask() {
        setDescription("Removes modded items from configs");
        dependsOn("moveModdedConfigs");
    }

    @TaskAction
    public void perform() {
        Path packDir = getProject().getBuildDir().toPath().resolve("vh-pack-unzipped");
        String overridesDir = getProject().getExtensions().findByType(VhAddonDevExtension.class).getOverridesDir().get();
        // Set.copyOf drops duplicates; with defaults the set is minecraft and the_vault.
        Set<String> allowedNamespaces = Set.copyOf(getProject().getExtensions().findByType(VhAddonDevExtension.class).getAllowedItemNamespaces().get());

        // Any exception is logged, not rethrown, so the task succeeds anyway; the helpers run one
        // after another, so a failure stops the ones after it and moveConfigs then copies partly
        // processed files.
        try{
            Path configDir = packDir.resolve(overridesDir).resolve("config");
            if (!Files.exists(configDir)) {
                throw new IllegalStateException(overridesDir + " doesn't exist");
            }

            // Paths are resolved under the overrides config folder, e.g.
            // overrides/config/the_vault/paxel.json inside build/vh-pack-unzipped.
            Altar.removeModded(configDir.resolve("the_vault/vault_altar/vault_altar_ingredients.json"), allowedNamespaces);

            Enchantments.removeModded(configDir.resolve("the_vault/gear_enchantment.json"), allowedNamespaces);

            Paxel.removeModded(configDir.resolve("the_vault/paxel.json"), allowedNamespaces);

            ShopPedestal.removeModded(configDir.resolve("the_vault/omega_shop_pedestal.json"), allowedNamespaces);
            ShopPedestal.removeModded(configDir.resolve("the_vault/spooky_shop_pedestal.json"), allowedNamespaces);

            Spirit.removeModded(configDir.resolve("the_vault/spirit.json"), allowedNamespaces);

        } catch (Exception e) {
            VhAddonDevPlugin.LOGGER.error("An error occurred while processing config files: {}", e.getMessage(), e);
        }
    }
}
