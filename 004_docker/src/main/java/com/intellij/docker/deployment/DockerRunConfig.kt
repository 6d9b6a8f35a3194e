/*
 * Recognizes run configurations that deploy to the Docker cloud type through a Docker singleton
 * deployment source, and wraps them for typed access. wrapImpl checks the server type, then the
 * source type, then the deployment configuration. It returns null at the first mismatch and
 * otherwise passes all three to a caller-supplied factory. Wrapper pairs the resulting
 * DockerRunConfig with its settings. Its companion scans a project's run settings, wraps the
 * Docker ones and narrows them by source type and, optionally, by file.
 */
package com.intellij.docker.deployment

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudType
import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.deploymentSource.DockerSingletonDeploymentSourceType
import com.intellij.docker.isForSameFile
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.remoteServer.configuration.deployment.DeploymentSourceType
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration
import java.util.function.Consumer

open class DockerRunConfig protected constructor(val runConfiguration: DeployToServerRunConfiguration<*, *>,
                                                 val deployment: DockerDeploymentConfiguration,
                                                 val sourceType: DockerSingletonDeploymentSourceType) {

  /**
   * This is the same object as runConfiguration, viewed with Docker type parameters. Type
   * arguments are erased at runtime, so the cast checks only the raw class.
   */
  @Suppress("UNCHECKED_CAST")
  val runConfigurationImpl: DeployToServerRunConfiguration<DockerCloudConfiguration, DockerDeploymentConfiguration> = runConfiguration as DeployToServerRunConfiguration<DockerCloudConfiguration, DockerDeploymentConfiguration>

  companion object {
    @JvmStatic
    fun <T> wrapImpl(settings: RunnerAndConfigurationSettings, factory: (DeployToServerRunConfiguration<*, *>, DockerDeploymentConfiguration, DockerSingletonDeploymentSourceType) -> T): T? {
      // Settings whose configuration is not a deploy-to-server configuration yield null without
      // calling the factory.
      return wrapImpl(settings.configuration as? DeployToServerRunConfiguration<*, *> ?: return null, factory)
    }

    @JvmStatic
    fun <T> wrapImpl(runConfig: DeployToServerRunConfiguration<*, *>, factory: (DeployToServerRunConfiguration<*, *>, DockerDeploymentConfiguration, DockerSingletonDeploymentSourceType) -> T): T? {
      // Compares against the single Docker cloud type instance, so other server types stop here.
      if (runConfig.serverType != DockerCloudType.getInstance()) {
        return null
      }
      // A null deployment source, or one of another type, yields null.
      val sourceType = runConfig.deploymentSource?.type as? DockerSingletonDeploymentSourceType ?: return null
      val deployment = runConfig.deploymentConfiguration as? DockerDeploymentConfiguration ?: return null

      // The factory receives only values that passed every check above. wrapIfDocker uses it to
      // build a DockerRunConfig.
      return factory(runConfig, deployment, sourceType)
    }
  }

  /**
   * The private constructor means Wrapper is built only through wrapIfDocker, after wrapImpl's
   * checks.
   */
  class Wrapper private constructor(val settings: RunnerAndConfigurationSettings, val dockerRunConfig: DockerRunConfig) {

    val config: DeployToServerRunConfiguration<DockerCloudConfiguration, DockerDeploymentConfiguration> = dockerRunConfig.runConfigurationImpl
    /**
     * A plain cast is used because wrapImpl already confirmed this type before the Wrapper could
     * exist.
     */
    val deploymentConfiguration = config.deploymentConfiguration as DockerDeploymentConfiguration
    val runConfigName: String = settings.name

    /**
     * Hands the deploymentConfiguration read at wrap time to the consumer so it can inspect or
     * change it.
     */
    fun applyToConfig(func: Consumer<DockerDeploymentConfiguration>) {
      func.accept(deploymentConfiguration)
    }

    /**
     * Returns whatever the function computes from that same deploymentConfiguration.
     */
    fun <T> fromConfig(func: (DockerDeploymentConfiguration) -> T): T {
      return func(deploymentConfiguration)
    }

    companion object {
      @JvmStatic
      fun RunnerAndConfigurationSettings.asDockerRunConfig(): Wrapper? {
        return wrapIfDocker(this)
      }

      @JvmStatic
      fun wrapIfDocker(settings: RunnerAndConfigurationSettings): Wrapper? {
        return DockerRunConfig.wrapImpl(settings, { r, c, d -> DockerRunConfig(r, c, d) })?.let { Wrapper(settings, it) }
      }

      @JvmStatic
      fun dockerConfigs(project: Project, vFile: VirtualFile, expectedType: DeploymentSourceType<*>): List<Wrapper> {
        // Keeps only wrappers that isForSameFile ties to vFile. The project passed is the run
        // configuration's own project, not the project argument.
        return dockerConfigs(project, expectedType).filter { wrapper ->
          isForSameFile(wrapper.dockerRunConfig.runConfiguration.project,
                        wrapper.dockerRunConfig.deployment,
                        vFile)
        }
      }

      @JvmStatic
      fun dockerConfigs(project: Project, expectedType: DeploymentSourceType<*>): List<Wrapper> {
        // Every setting known to the project's RunManager is tried. Non-Docker ones become null
        // and are dropped by mapNotNull before the source-type filter.
        return RunManager
          .getInstance(project)
          .allSettings
          .mapNotNull { s -> wrapIfDocker(s) }
          .filter { s -> hasDeploymentSourceOfType(s, expectedType) }
      }

      private fun hasDeploymentSourceOfType(wrapper: Wrapper, expectedType: DeploymentSourceType<*>): Boolean {
        // Equality against the source type captured when the wrapper was built.
        return expectedType == wrapper.dockerRunConfig.sourceType
      }
    }

  }
}
