package com.intellij.clouds.docker.gateway

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.devcontainers.buildStrategy.DevcontainerBuildStrategy
import com.intellij.remoteServer.configuration.RemoteServer
import com.jetbrains.gateway.ssh.HighLevelHostAccessor
import com.jetbrains.gateway.ssh.HostDeployContext
import com.jetbrains.gateway.ssh.HostDeployInputs
import kotlin.ReplaceWith

/**
 * The strategy stays null until a server is applied; members tied to gateway mode read as null
 * until then.
 */
class DevcontainerDeployContext private constructor(
  private var _strategy: DevcontainerOpenStrategy?,
) : HostDeployContext<DevcontainerOpenStrategy> {

  /**
   * Strategy for opening the devcontainer. Must be set before use.
   * @throws IllegalStateException if server was not configured yet
   */
  val strategy: DevcontainerOpenStrategy
    get() = _strategy ?: error("Server not configured yet. Call applyServer() first.")

  /**
   * Strategy for opening the devcontainer, or null if server not configured yet.
   */
  fun getStrategyOrNull(): DevcontainerOpenStrategy? = _strategy

  /**
   * Returns true if server has been configured.
   */
  fun isServerKnown(): Boolean = _strategy != null

  /**
   * Reads and writes the same field as strategy, so setting null here makes the context
   * unconfigured again and isServerKnown returns false.
   */
  @Deprecated(message = "Use strategy instead", replaceWith = ReplaceWith("strategy"))
  override var config: DevcontainerOpenStrategy?
    get() = _strategy
    set(value) { _strategy = value }

  var gitData: DevcontainerBuildStrategy.GitData? = null

  var buildFromLocalSources: DevcontainerBuildStrategy.LocalBuildData? = null

  var buildFromRemoteSources: BuildFromRemoteSources? = null

  var devcontainer: Devcontainer? = null

  /**
   * Deploy data for gateway mode; null (and ignored on write) outside gateway mode.
   */
  override var deployData: HostDeployInputs?
    get() = getGatewayStrategyOrNull()?.deployData
    set(value) { getGatewayStrategyOrNull()?.deployData = value }

  /**
   * Remote project path for gateway mode; null (and ignored on write) outside gateway mode.
   */
  override var remoteProjectPath: String?
    get() = getGatewayStrategyOrNull()?.remoteProjectPath
    set(value) { getGatewayStrategyOrNull()?.remoteProjectPath = value }

  /**
   * Host accessor for gateway mode; null outside gateway mode.
   */
  override val hostAccessor: HighLevelHostAccessor?
    get() = getGatewayStrategyOrNull()?.hostAccessor

  /**
   * Apply server configuration. Must be called before using [strategy].
   */
  fun applyServer(server: RemoteServer<DockerCloudConfiguration>) {
    // Passes the current strategy so createOrUpdate can update it in place rather than start from
    // scratch; it is null on the first call.
    _strategy = DevcontainerOpenStrategy.createOrUpdate(server, _strategy)
  }

  /**
   * Apply server configuration and devcontainer, then trigger strategy initialization.
   */
  suspend fun initializeFrom(devcontainer: Devcontainer, dockerServer: RemoteServer<DockerCloudConfiguration>) {
    // The strategy is stored before initialization runs, so the strategy can read this context's
    // server state through it.
    val newStrategy = DevcontainerOpenStrategy.createOrUpdate(dockerServer, _strategy)
    _strategy = newStrategy
    this.devcontainer = devcontainer
    // Runs after devcontainer is assigned, so the strategy sees the new devcontainer when it reads
    // this context.
    newStrategy.initializeFrom(this)
  }

  /**
   * Paths on the remote host for building from remote sources.
   */
  data class BuildFromRemoteSources(
    val remoteModelPath: String,
    val remoteSourcesPath: String,
  )

  companion object {
    fun create(server: RemoteServer<DockerCloudConfiguration>): DevcontainerDeployContext {
      return DevcontainerDeployContext(DevcontainerOpenStrategy.create(server))
    }

    /**
     * Create context without strategy. Strategy must be set via [DevcontainerDeployContext.applyServer]
     * before using [DevcontainerDeployContext.strategy].
     */
    fun createForUnknownServer(): DevcontainerDeployContext {
      // Any read of strategy or effectiveConfig throws until applyServer or initializeFrom runs.
      return DevcontainerDeployContext(null)
    }
  }
}
