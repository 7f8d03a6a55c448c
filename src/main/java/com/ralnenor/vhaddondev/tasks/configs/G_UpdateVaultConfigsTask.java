package com.ralnenor.vhaddondev.tasks.configs;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;

@DisableCachingByDefault(because = "Updates files")
public class G_UpdateVaultConfigsTask extends DefaultTask {
    public G_UpdateVaultConfigsTask() {
        setGroup("vh-addon-dev");
        setDescription("Updates vault configs in specified destination directories with the ones from the downloaded pack.");
        // Running this task pulls in the whole chain from downloadPackZip through deletePackFiles.
        // The work is done by those tasks.
        dependsOn("deletePackFiles");
    }

    @TaskAction
    public void perform() {

    }

}
