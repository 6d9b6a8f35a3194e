/*
 * Builds the menu actions offered for a Docker Compose file, either for the whole file or for one
 * named service. createActions collects the compose run configurations stored for the file and
 * keeps those on the optional server. It then keeps those accepted by the subclass's
 * configsFilter. From what remains it builds a first group that reruns each existing configuration
 * and a second group that creates new or temporary ones. The two groups are joined with a
 * separator between them. Subclasses choose which configurations count and may reshape either
 * group.
 */
package com.intellij.docker.compose

import com.intellij.docker.ConfigureNewRunConfig
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudType
import com.intellij.docker.DockerIcons
import com.intellij.docker.DockerRunConfigurationCreator
import com.intellij.docker.FireAsTemporaryRunConfigAction
import com.intellij.docker.RunConfigActionBase
import com.intellij.docker.RunExistingRunConfig
import com.intellij.docker.agent.util.containsOnly
import com.intellij.docker.deployment.DockerRunConfig
import com.intellij.docker.deployment.DockerRunConfig.Wrapper
import com.intellij.docker.deploymentSource.DockerComposeDeploymentSourceType
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.utils.allServersExceptKnowns
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.RemoteServersManager

/**
 * A null server means configurations for every server are considered; a non-null server limits
 * them to configurations whose server name equals its name.
 */
abstract class DockerComposeServiceActions @JvmOverloads constructor(
  protected val helper: DockerRunConfigurationCreator,
  protected val project: Project,
  protected val file: VirtualFile,
  protected val server: RemoteServer<DockerCloudConfiguration>? = null
) {
  protected open fun createFirstGroup(configs: List<DockerRunConfig.Wrapper>): List<RunExistingRunConfig> = configs.map {
    RunExistingRunConfig(helper, it)
  }

  /**
   * With no server and no registered Docker accounts, the result is one action to configure a new
   * run configuration. With accounts, it is one temporary-run action per server returned by
   * allServersExceptKnowns for these configs. With a server, a temporary run is offered only when
   * no matching configuration exists.
   */
  protected open fun createSecondGroup(configs: List<DockerRunConfig.Wrapper>): List<AnAction> {
    val actions = mutableListOf<AnAction>()
    if (server == null) {
      val dockerAccounts = RemoteServersManager.getInstance().getServers(DockerCloudType.getInstance())
      if (dockerAccounts.isEmpty()) {
        actions += ConfigureNewRunConfig(helper, file, COMPOSE, null).withDockerIcon()
      }
      else {
        for (docker in configs.allServersExceptKnowns(project)) {
          actions += FireAsTemporaryRunConfigAction(helper, file, COMPOSE, docker)
        }
      }
    }
    else if (configs.isEmpty()) {
      actions += FireAsTemporaryRunConfigAction(helper, file, COMPOSE, server)
    }
    return actions
  }

  protected abstract fun configsFilter(config: DockerRunConfig.Wrapper): Boolean

  fun createActions(): List<AnAction> {
    // Server matching compares names only, so the server filter runs before the subclass filter
    // sees anything.
    val configs = Wrapper.dockerConfigs(project, file, COMPOSE).filter { server == null || it.config.serverName == server.name }
    return configs.filter { configsFilter(it) }.let { combineGroups(createFirstGroup(it), createSecondGroup(it)) }
  }

  class ForAllServices @JvmOverloads constructor(
    helper: DockerRunConfigurationCreator,
    file: VirtualFile,
    server: RemoteServer<DockerCloudConfiguration>? = null
  ) : DockerComposeServiceActions(helper, helper.project, file, server) {
    /**
     * Only configurations with an empty service list match, meaning those that run the whole
     * compose file rather than chosen services.
     */
    override fun configsFilter(config: Wrapper): Boolean = config.deploymentConfiguration.services.isEmpty()
  }

  class ForSingleService @JvmOverloads constructor(
    private val service: String,
    helper: DockerRunConfigurationCreator,
    file: VirtualFile,
    server: RemoteServer<DockerCloudConfiguration>? = null
  ) : DockerComposeServiceActions(helper, helper.project, file, server) {
    companion object {
      /**
       * Narrows the wrapper to exactly this service and renames it to the name the compose source
       * type suggests for the narrowed deployment.
       */
      private fun Wrapper.setupOneComposeService(service: String) {
        val deployConfig = deploymentConfiguration
        deployConfig.services = mutableListOf(service)
        settings.name = COMPOSE.suggestConfigurationName(deployConfig)
      }
    }

    override fun createFirstGroup(configs: List<DockerRunConfig.Wrapper>): List<RunExistingRunConfig> {
      return configs.map {
        val deployConfig = it.deploymentConfiguration
        // The configuration is edited in place before wrapping: its service list becomes exactly
        // this service when the first entry differs, and unlike setupOneComposeService its name is
        // left alone.
        if (deployConfig.services.first() != service) {
          deployConfig.services = mutableListOf(service)
        }

        RunExistingRunConfig(helper, it)
      }
    }

    /**
     * Same decision tree as the base version, but every created action is tied to this one
     * service.
     */
    override fun createSecondGroup(configs: List<Wrapper>): List<AnAction> {
      val actions = mutableListOf<AnAction>()
      if (server == null) {
        val dockerAccounts = RemoteServersManager.getInstance().getServers(DockerCloudType.getInstance())
        if (dockerAccounts.isEmpty()) {
          actions += ConfigureServiceRunConfig(helper, file, service, null).withDockerIcon()
        }
        else {
          for (docker in configs.allServersExceptKnowns(project)) {
            actions += UpOneServiceAsTemporaryAction(helper, file, service, docker)
          }
        }
      }
      else if (configs.isEmpty()) {
        actions += UpOneServiceAsTemporaryAction(helper, file, service, server)
      }

      return actions
    }

    /**
     * Keeps configurations whose service list satisfies containsOnly for this service, so
     * whole-file configurations are excluded here.
     */
    override fun configsFilter(config: Wrapper): Boolean = config.deploymentConfiguration.services.containsOnly(service)

    private class UpOneServiceAsTemporaryAction(
      helper: DockerRunConfigurationCreator,
      sourceFile: VirtualFile,
      private val service: String,
      docker: RemoteServer<DockerCloudConfiguration>
    ) : FireAsTemporaryRunConfigAction(helper, sourceFile, COMPOSE, docker) {
      init {
        // The label comes from the bundle with the target server's name as its argument.
        templatePresentation.setText(DockerBundle.messagePointer("DockerComposeActions.UpOneServiceAsTemporaryAction.text", docker.name))
      }

      override fun customize(runConfigWrapper: Wrapper?) {
        // A null wrapper leaves nothing to narrow, so the call is skipped.
        runConfigWrapper?.apply { setupOneComposeService(service) }
      }
    }


    private class ConfigureServiceRunConfig(
      helper: DockerRunConfigurationCreator,
      sourceFile: VirtualFile?,
      private val service: String,
      docker: RemoteServer<DockerCloudConfiguration>?
    ) : ConfigureNewRunConfig(helper, sourceFile, COMPOSE, docker) {
      override fun customize(runConfigWrapper: Wrapper) {
        // Base customization runs first so that the service narrowing and renaming are applied
        // last.
        super.customize(runConfigWrapper)
        runConfigWrapper.setupOneComposeService(service)
      }
    }
  }

  companion object {
    private val COMPOSE = DockerComposeDeploymentSourceType.getInstance()
    /**
     * Sets the icon on the template presentation and returns the same action, so it can be
     * appended directly with +=.
     */
    private fun RunConfigActionBase.withDockerIcon() = apply { templatePresentation.icon = DockerIcons.Docker }

    private fun combineGroups(first: List<AnAction>, second: List<AnAction>): List<AnAction> {
      return mutableListOf<AnAction>().apply {
        addAll(first)
        // A separator appears only between two non-empty groups; for example, two reruns and no
        // new actions give two items and no separator.
        if (first.isNotEmpty() && second.isNotEmpty()) {
          add(Separator())
        }
        addAll(second)
      }
    }
  }
}
