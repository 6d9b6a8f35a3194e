package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.i18n.DockerAgentBundle
import com.intellij.docker.agent.remote.await
import com.intellij.docker.agent.remote.execCommandAsRoot
import com.intellij.docker.agent.terminal.pipe.DockerMessagesPrinter

/**
 * responsible for various environment updating tasks needed to ensure that container user has access to the `.idea` folder
 */
object DevcontainerEnvUpdater {

  /**
   * This function changes the permissions of the `.idea` folder (under `projectPath`)
   * to give write permissions to everyone (a+w).
   */
  suspend fun elevateDotIdeaWritePermissions(container: Devcontainer, projectPath: String, printer: DockerMessagesPrinter?) {
    val dotIdeaFolderPath = "$projectPath/.idea"
    val testDotIdeaFolder = container
      .agentContainer
      .execCommandAsRoot("test", "-d", dotIdeaFolderPath)
      .await()
    // A non-zero exit from test -d means the path is missing or is not a directory, so nothing is
    // changed.
    if (testDotIdeaFolder.exitCode != 0) {
      // If the .idea folder doesn't exist we have nothing to do.
      return
    }
    logger.info("Elevating write permissions for $dotIdeaFolderPath")

    val result = container
      .agentContainer
      .execCommandAsRoot("chmod", "a+w", "-R", dotIdeaFolderPath)
      .await()
    // A failed chmod is reported but not thrown; the caller carries on either way.
    if (result.exitCode != 0) {
      logger.info("Failed to elevate .idea write permissions, chmod exit code: ${result.exitCode}")
      printer?.printError(DockerAgentBundle.message("devcontainer.build.failed.to.change.permissions.to.idea"))
      // Stderr lines are joined with newlines so the printer receives a single error block.
      printer?.printError(result.stdErr.joinToString("\n"))
    }
    else {
      logger.info("$dotIdeaFolderPath write permissions were successfully elevated.")
    }
  }

}
