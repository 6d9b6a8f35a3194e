/*
 * Connects a Docker cloud configuration to minikube by running the minikube command line through
 * one shared executor. configureConnection asks for the docker environment and passes the result
 * to toAgentConfig. When that fails, it probes the version call to tell a missing minikube apart
 * from other failures. launchExternalProcess wraps executor calls so that failures surface as
 * ExternalToolException while cancellation passes through. createEditors queries version and
 * environment directly to build a read-only editor, and contributes nothing when a different tool
 * is selected.
 */
package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.connection.DockerConnectionConfigurator.ConfiguratorContext
import com.intellij.docker.connection.DockerConnectionConfigurator.ContributedEditors
import com.intellij.docker.agent.DockerAgentConfig
import com.intellij.docker.agent.cli.Cli
import com.intellij.docker.cli.MinikubeCliExecutor
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.settings.ContainerManagementTool
import com.intellij.docker.settings.minikubeTool
import com.intellij.docker.utils.ExternalToolException
import com.intellij.openapi.options.SettingsEditor
import java.util.concurrent.CancellationException

class MinikubeConnectionConfigurator : DockerConnectionConfigurator {

  companion object {
    const val ID: String = "minikube"
  }

  private val myExecutor = MinikubeCliExecutor()

  override val id: String = ID

  override val label: String get() = DockerBundle.message("Minikube.tool.name")

  override fun getContainerManagementTool(config: DockerCloudConfiguration): ContainerManagementTool = minikubeTool

  /**
   * If the version probe also fails, the "not available" error is thrown with the original
   * dockerEnv failure as its cause. If the probe succeeds, the original dockerEnv failure is
   * rethrown unchanged.
   */
  override suspend fun configureConnection(config: DockerCloudConfiguration): DockerAgentConfig? {
    try {
      val info = launchExternalProcess { it.dockerEnv() }
      return toAgentConfig(info)
    }
    catch (e: ExternalToolException) {
      // If even the version call fails, minikube itself is not available
      try {
        launchExternalProcess { it.version() }
      }
      catch (cantEvenCallVersion: ExternalToolException) {
        throw ExternalToolException(DockerBundle.message("MinikubeConnectionConfigurator.minikube.not.available"), e)
      }
      throw e
    }
  }

  /**
   * CancellationException is caught first so coroutine cancellation is not turned into a tool
   * error by the Throwable branch. Exit-code failures report the executable path and exit code,
   * and any other failure keeps its message and cause.
   */
  private suspend fun <R> launchExternalProcess(exec: suspend (MinikubeCliExecutor) -> R): R {
    return try {
      exec(myExecutor)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Cli.ExitCodeException) {
      throw ExternalToolException(DockerBundle.message("ExternalTool.exited.with.error.code", myExecutor.exePath, e.exitCode))
    }
    catch (e: Throwable) {
      throw ExternalToolException(e.message, e)
    }
  }

  override suspend fun createEditors(context: ConfiguratorContext): ContributedEditors? {
    // A null tool means none is chosen yet, so the editor is still contributed.
    if (context.containerManagementTool != null && context.containerManagementTool != minikubeTool) return null

    // These calls bypass launchExternalProcess, so their exceptions propagate unwrapped. A null
    // version becomes an empty hint, while a null environment aborts with the "not available"
    // error.
    val version = myExecutor.version()
    val env = myExecutor.dockerEnv()
    return ContributedEditors(MinikubeConnectionEditor(version ?: "", env ?: throw ExternalToolException(DockerBundle.message("MinikubeConnectionConfigurator.minikube.not.available"))))
  }

  /**
   * Always reports the editor as unmodified, which matches applyEditorTo writing nothing.
   */
  override fun isEditorModified(editor: SettingsEditor<DockerCloudConfiguration>, baseline: DockerCloudConfiguration): Boolean {
    return false
  }
}
