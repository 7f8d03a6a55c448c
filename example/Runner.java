// Does Gradle's part for the example, as `gradle <task>...` would: a Project on the folder given
// first (through ProjectBuilder), the plugin applied by its id, the folder's build.gradle applied,
// then each task named after it, with the tasks it depends on first, each once.
import java.io.File;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;

public class Runner {
    public static void main(String[] args) {
        File projectDir = new File(args[0]).getAbsoluteFile();
        File gradleUserHome = new File(System.getProperty("java.io.tmpdir"), "vhaddon-example-gradle-home");
        try {
            Project project = ProjectBuilder.builder().withProjectDir(projectDir).withGradleUserHomeDir(gradleUserHome).build();
            project.getPluginManager().apply("com.ralnenor.vhaddondev");
            project.apply(Map.of("from", new File(projectDir, "build.gradle")));
            Set<Task> done = new LinkedHashSet<>();
            for (int i = 1; i < args.length; i++) {
                run(project.getTasks().getByName(args[i]), done);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            System.exit(1);
        }
        // Gradle's services leave threads running.
        System.exit(0);
    }

    @SuppressWarnings("unchecked")
    static void run(Task task, Set<Task> done) {
        if (done.add(task)) {
            task.getTaskDependencies().getDependencies(task).forEach(dependency -> run(dependency, done));
            System.out.println("> Task :" + task.getName());
            task.getActions().forEach(action -> ((Action<Task>) action).execute(task));
        }
    }
}
