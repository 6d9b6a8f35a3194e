/*
 * Checks that when a Dockerfile is renamed or moved, the source path of the Dockerfile run
 * configuration that names it follows along. The first test adds two configurations to the run
 * manager, registers them directly with the Docker run configuration manager and renames one file
 * through the local file system. It then compares both stored paths. The second test does the same
 * through console host commands and reads the new path from the output of the editor.
 */
package com.intellij.docker.deployment

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.deploymentSource.DockerFileDeploymentSourceType
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.vfs.LocalFileSystem
import host.ConsoleIO
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import org.junit.jupiter.api.Timeout

/** G7: renaming (or moving) the Dockerfile a stored configuration names rewrites the configuration's path. */
@Timeout(60)
class RunConfigurationPathsTest {
  @Test
  fun `a renamed Dockerfile is followed by the configuration, another configuration's path is left alone`() {
    DeployTestHost().use { test ->
      val dockerfile = Files.writeString(test.dir.resolve("Dockerfile"), "FROM localhost/busybox:latest\n")
      val other = Files.writeString(test.dir.resolve("Other.Dockerfile"), "FROM localhost/busybox:latest\n")
      val source = DockerFileDeploymentSourceType.getInstance().singletonSource
      // A relative path to the written Dockerfile; after the rename it should become absolute,
      // <dir>/app.Dockerfile, while the absolute path of the other configuration stays as it is.
      val follows = DockerDeploymentConfiguration().apply { sourceFilePath = "Dockerfile" }
      val stays = DockerDeploymentConfiguration().apply { sourceFilePath = other.toString() }
      for (deployment in listOf(follows, stays)) {
        RunManager.getInstance(test.project).addConfiguration(RunnerAndConfigurationSettings(test.runConfiguration(source, deployment)))
      }
      val manager = DockerRunConfigurationManager.getInstance(test.project)
      // registration runs in the manager's scope: register again synchronously so the test does not race it
      for (deployment in listOf(follows, stays)) {
        // The wrapper is found by identity with this deployment object, so each registration
        // matches its own configuration.
        manager.registerRunConfig(DockerRunConfig.Wrapper.dockerConfigs(test.project, DockerFileDeploymentSourceType.getInstance())
                                    .first { it.deploymentConfiguration === deployment }.dockerRunConfig)
      }
      // The rename goes through the IntelliJ virtual file system rather than java.nio, so the
      // manager can see it.
      LocalFileSystem.getInstance().renameFile(null, LocalFileSystem.getInstance().findFileByPath(dockerfile.toString())!!, "app.Dockerfile")
      assertEquals(test.dir.resolve("app.Dockerfile").toString(), follows.sourceFilePath)
      assertEquals(other.toString(), stays.sourceFilePath)
    }
  }

  @Test
  fun `a Dockerfile renamed and moved from the host is followed by the configuration`() {
    DeployTestHost().use { test ->
      Files.writeString(test.dir.resolve("Dockerfile"), "FROM localhost/busybox:latest\n")
      Files.createDirectory(test.dir.resolve("sub"))
      ConsoleIO.out = PrintStream(test.output, true)
      // the first Dockerfile found, the rest left as they are; then the editor shown again, cancelled
      ConsoleIO.input = (listOf("1") + List(17) { "" } + "cancel").joinToString("\n", postfix = "\n").reader().buffered()
      for (line in listOf("new-run dockerfile g7", "edit-run g7", "rename Dockerfile app.Dockerfile", "move app.Dockerfile sub", "edit-run g7")) test.host.execute(line)
      // Reopening the editor shows the Dockerfile field with the moved path under sub, then
      // reports the cancel.
      assertContains(test.output.toString(), "Dockerfile [${test.dir.resolve("sub/app.Dockerfile")}]: Cancelled")
    }
  }
}
