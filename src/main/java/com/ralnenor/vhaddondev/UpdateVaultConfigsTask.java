package com.ralnenor.vhaddondev;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;

/**
 * Task that updates vault configs in the destination directories with the ones from the downloaded pack.
 * Its own action does nothing; the work is done by the tasks it depends on.
 */
@DisableCachingByDefault(because = "Updates files")
public class UpdateVaultConfigsTask extends DefaultTask {
    public UpdateVaultConfigsTask() {
        setGroup("vh-addon-dev");
        setDescription("Updates vault configs in specified destination directories with the ones from the downloaded pack.");
        // The dependency on deletePackFiles, and the chain behind it, does the work; the action
        // below is empty.
        dependsOn("deletePackFiles");
    }

    @TaskAction
    public void perform() {
    }
}
