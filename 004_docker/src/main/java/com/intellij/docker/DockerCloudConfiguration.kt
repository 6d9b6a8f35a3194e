/*
 * Holds the persisted settings for one Docker connection: API URL, certificates path, executable
 * paths, path mappings and configurator-specific data. Most behaviour is delegated to the
 * DockerConnectionConfigurator found by customConfiguratorId. When there is no id, no matching
 * configurator or no hook, the class falls back to its own stored fields, the local machine or the
 * default CLI executors. The companion supplies per-OS default sockets and extension functions
 * that classify a configuration as local, WSL or remote. createConnectionConfig can overwrite
 * apiUrl and certificatesPath, so checks that read those fields depend on whether it has run.
 */
package com.intellij.docker

import com.intellij.docker.agent.DockerAgentConfig
import com.intellij.docker.agent.DockerCliConnectionHint
import com.intellij.docker.agent.DockerConnectionInfo
import com.intellij.docker.agent.ExplicitDockerCliConnection
import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.agent.loadDockerConnectionDefaults
import com.intellij.docker.agent.settings.DockerPathMappingImpl
import com.intellij.docker.agent.util.fixApiUrlSchema
import com.intellij.docker.cli.CliExecutor
import com.intellij.docker.cli.DockerCliExecutor
import com.intellij.docker.cli.DockerComposeCli
import com.intellij.docker.connection.DockerConnectionConfigurator
import com.intellij.docker.settings.ContainerManagementTool
import com.intellij.docker.utils.ExternalToolException
import com.intellij.docker.utils.tryFindExePath
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.provider.localEel
import com.intellij.remoteServer.util.CloudConfigurationBase
import com.intellij.util.PathMappingSettings
import com.intellij.util.PlatformUtils
import com.intellij.util.SystemProperties
import com.intellij.util.xmlb.annotations.AbstractCollection
import com.intellij.util.xmlb.annotations.MapAnnotation
import com.intellij.util.xmlb.annotations.Property
import com.intellij.util.xmlb.annotations.Transient
import com.sun.security.auth.module.UnixSystem
import org.jetbrains.annotations.ApiStatus
import java.nio.file.Path

class DockerCloudConfiguration() : CloudConfigurationBase<DockerCloudConfiguration>() {

  /**
   * dropCache casts this back to ClearableUserDataHolder, so the initializer must keep that
   * concrete type or the cast fails at runtime.
   */
  @kotlin.jvm.Transient
  @ApiStatus.Internal
  val cache: UserDataHolderEx = ClearableUserDataHolder()

  @set:ApiStatus.Internal
  var apiUrl: String = ""

  @set:ApiStatus.Internal
  var certificatesPath: String? = ""

  @set:ApiStatus.Internal
  var connected: Boolean = false

  @Suppress("DEPRECATION")
  @ApiStatus.ScheduledForRemoval
  @Deprecated("IDEA-300668")
  var machine: String? = null

  @set:ApiStatus.Internal
  var autoDetectExePaths: Boolean? = null

  @set:ApiStatus.Internal
  var dockerExePath: String? = null

  @set:ApiStatus.Internal
  var dockerComposeExePath: String? = null

  /**
   * Defaults to one entry on Mac, one on Windows and an empty list on other systems (see
   * createDefaultMappings).
   */
  @get:AbstractCollection
  @set:ApiStatus.Internal
  var pathMappings: List<DockerPathMappingImpl> = createDefaultMappings()

  /**
   * Keys carry the configurator id as a prefix, e.g.
   * "DockerWslConnectionConfigurator.distribution", which effectiveApiUrl reads back.
   */
  @get:MapAnnotation(surroundWithTag = false, keyAttributeName = "contributedKey", surroundKeyWithTag = false)
  @get:Property(surroundWithTag = false)
  @ApiStatus.Internal
  var contributedData: MutableMap<String, String>? = mutableMapOf()

  @get:Transient
  @ApiStatus.Internal
  var contextPath: Path? = null

  @set:ApiStatus.Internal
  var customConfiguratorId: String? = null

  /**
   * Returns null when there is no id or no registered configurator matches it.
   */
  @ApiStatus.Internal
  fun getContainerManagementTool(): ContainerManagementTool? = customConfiguratorId?.let {
    DockerConnectionConfigurator.findById(it)?.getContainerManagementTool(this)
  }

  /**
   * Adapts the configurator's two-argument provider into a one-argument lambda bound to this
   * configuration. It is null when the id, the configurator or its provider is missing.
   */
  internal val cliProcessCreator: (suspend (GeneralCommandLine) -> Process)?
    get() =
      customConfiguratorId?.let {
        DockerConnectionConfigurator.findById(it)?.cliProcessCreator?.let { provider ->
          { commandLine: GeneralCommandLine -> provider(this, commandLine) }
        }
      }

  // Falls back to the local machine when no configurator supplies its own provider
  internal val eelApiProvider: suspend () -> EelApi
    get() = customConfiguratorId
              ?.let { DockerConnectionConfigurator.findById(it)?.eelApiProvider?.let { provider -> { provider(this) } } ?: { localEel } }
              ?: { localEel }

  /**
   * Same binding pattern as cliProcessCreator: the configurator's mapper receives this
   * configuration plus the project.
   */
  internal val pathMapper: ((Project) -> PathMappingSettings)?
    get() =
      customConfiguratorId?.let {
        DockerConnectionConfigurator.findById(it)?.pathMapper?.let {
          { project -> it(this, project) }
        }
      }

  /**
   * findById receives the nullable id directly. If no hint comes back, an explicit connection is
   * built from the stored apiUrl and certificatesPath.
   */
  @get:ApiStatus.Internal
  val cliConnectionHint: DockerCliConnectionHint get() =
    DockerConnectionConfigurator.findById(customConfiguratorId)?.getDockerCliConnectionHint(this)
      ?: ExplicitDockerCliConnection(DockerConnectionInfo(apiUrl, certificatesPath))

  /**
   * A configurator's result is written back into apiUrl and certificatesPath, so later reads of
   * those fields see the resolved host. Without a configurator, or when it returns null, the
   * stored values are wrapped unchanged.
   */
  @Throws(ExternalToolException::class)
  suspend fun createConnectionConfig(): DockerAgentConfig {
    val configurator = DockerConnectionConfigurator.findById(customConfiguratorId)
    return configurator?.configureConnection(this)?.also { config ->
      apiUrl = config.dockerHost
      certificatesPath = config.certificatesPath
    } ?: DockerAgentConfig.Impl(apiUrl, certificatesPath)
  }

  /**
   * The configurator's creator wins. If it is absent or returns null, the default executor is
   * built from this configuration.
   */
  internal suspend fun createDockerCli(): DockerCli {
    val configurator = customConfiguratorId?.let { DockerConnectionConfigurator.findById(it) }
    return configurator?.dockerCliCreator?.invoke(this) ?: DockerCliExecutor.create(this)
  }

  @ApiStatus.Internal
  suspend fun createDockerComposeCli(): CliExecutor {
    val configurator = customConfiguratorId?.let { DockerConnectionConfigurator.findById(it) }
    return configurator?.dockerComposeCliCreator?.invoke(this) ?: DockerComposeCli.createExecutor(this)
  }

  /**
   * A non-null answer from the configurator's locator is returned immediately, so the local search
   * below never runs.
   */
  internal suspend fun locateCommand(command: String): String? {
    val configurator = customConfiguratorId?.let { DockerConnectionConfigurator.findById(it) }
    configurator?.commandLocator?.invoke(this, command)?.let { return it }

    // The second argument is true when the connection is not local. The factory builds executors
    // that reuse this configuration's process creator and eel provider.
    return tryFindExePath(command, !hasLocalConnectionConfig()) {
      CliExecutor(it, emptyMap(), cliProcessCreator, eelApiProvider)
    }
  }

  /**
   * A configuration with no configurator, or an unknown one, is visible in every project.
   */
  @ApiStatus.Internal
  override fun isVisibleInProject(project: Project?): Boolean =
    customConfiguratorId?.let { DockerConnectionConfigurator.findById(it) }?.isApplicableTo(this, project) ?: true

  internal fun dropCache() {
    (cache as ClearableUserDataHolder).clear()
  }

  companion object {

    const val DEFAULT_UNIX_SOCK: String = "unix:///var/run/docker.sock"
    const val DEFAULT_WIN_PIPE: String = "npipe:////./pipe/docker_engine"

    val DEFAULT_MAC_SOCK: String by lazy {
      runCatching { "unix:///Users/" + UnixSystem().username + "/.docker/run/docker.sock" }.getOrNull() ?: DEFAULT_UNIX_SOCK
    }

    /**
     * Chosen once per JVM by OS, with no certificates path in any branch.
     */
    val DEFAULT_CONNECTION_INFO: DockerConnectionInfo by lazy {
      when {
        SystemInfo.isMac -> DockerConnectionInfo(DEFAULT_MAC_SOCK, null)
        SystemInfo.isWindows -> DockerConnectionInfo(DEFAULT_WIN_PIPE, null)
        else -> DockerConnectionInfo(DEFAULT_UNIX_SOCK, null)
      }
    }

    @JvmStatic
    @ApiStatus.Internal
    fun DockerCloudConfiguration.hasLocalConnectionConfig(): Boolean {
      if (hasDefaultLocalConnectionConfig()) return true
      return when (customConfiguratorId) {
        "minikube" -> true
        "podman" -> true
        "DockerColimaConnectionConfigurator" -> true
        "DockerWslConnectionConfigurator" -> false
        "DockerSshConnectionConfigurator" -> false
        "DockerInDockerConnectionConfigurator" -> false
        else -> {
          Logger.getInstance(DockerCloudConfiguration::class.java).error("Unknown configurator ${this.customConfiguratorId}")
          false
        }
      }
    }

    @ApiStatus.Internal
    fun DockerCloudConfiguration.isWsl(): Boolean {
      // Compares the raw id only, so a WSL connection counts as on the same machine via
      // isDockerOnSameMachine even though hasLocalConnectionConfig returns false for it.
      return customConfiguratorId == "DockerWslConnectionConfigurator"
    }

    @JvmStatic
    @ApiStatus.Internal
    fun DockerCloudConfiguration.isDockerOnSameMachine(): Boolean = isWsl() || hasLocalConnectionConfig()

    @ApiStatus.Internal
    fun DockerCloudConfiguration.hasDefaultLocalConnectionConfig(): Boolean {
      return when (customConfiguratorId) {
        "DockerDefaultConnectionConfigurator" -> true
        "DockerTcpConnectionConfigurator", null -> apiUrl.startsWith("unix") || apiUrl.startsWith("npipe")
        else -> false
      }
    }

    @JvmStatic
    @ApiStatus.Internal
    fun DockerCloudConfiguration.effectiveApiUrl(): String {
      return when (customConfiguratorId) {
        "DockerWslConnectionConfigurator" -> {
          val distribution = this.contributedData?.get("DockerWslConnectionConfigurator.distribution")
          if (distribution != null) "wsl://$distribution" else apiUrl
        }

        "DockerSshConnectionConfigurator" -> {
          val configId = this.contributedData?.get("DockerSshConnectionConfigurator.SshConfigId")
          if (configId != null) "sshcfg://$configId" else apiUrl
        }

        else -> apiUrl.fixApiUrlSchema()
      }
    }

    @JvmStatic
    @ApiStatus.Internal
    fun DockerCloudConfiguration.supportsNativeDevcontainerMode(): Boolean {
      // All three conditions must hold, and the feature can be enabled either by the advanced
      // setting or by the JVM system property of the same name.
      return !PlatformUtils.isGateway()
             && isDockerOnSameMachine() &&
             (AdvancedSettings.getBoolean("open.devcontainer.projects.natively")
              || SystemProperties.getBooleanProperty("open.devcontainer.projects.natively", false))
    }

    @JvmStatic
    fun createDefault(): DockerCloudConfiguration = DockerCloudConfiguration().apply {
      autoDetectExePaths = true

      val connectionInfo = createDefaultConnectionInfo()
      customConfiguratorId = "DockerDefaultConnectionConfigurator"
      apiUrl = connectionInfo.apiUrl.orEmpty()
      certificatesPath = connectionInfo.certificatesPath
    }

    /**
     * Defaults loaded from the environment take precedence over the per-OS fallback.
     */
    private fun createDefaultConnectionInfo(): DockerConnectionInfo =
      loadDockerConnectionDefaults() ?: DEFAULT_CONNECTION_INFO

    /**
     * Mac and Windows each add their own defaults, and no other system gets any mapping.
     */
    private fun createDefaultMappings(): MutableList<DockerPathMappingImpl> = mutableListOf<DockerPathMappingImpl>().apply {
      if (SystemInfo.isMac) {
        add(DockerPathMappingImpl.createMacDefaults())
      }
      if (SystemInfo.isWindows) {
        add(DockerPathMappingImpl.createWinDefaults())
      }
    }
  }
}
