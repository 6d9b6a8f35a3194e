/*
 * Gives docker-java a command factory that hands out the wrapped DefaultDockerCmdExecFactory's
 * executors for almost every command, but builds its own HackedWaitContainerCmdExec for waiting on
 * a container. That wait executor is given two things: the wrapped factory's base WebTarget, read
 * through reflection, and the DefaultDockerClientConfig held by this wrapper. createFactory is the
 * usual way in. It builds the delegate from an HTTP client and an object mapper and pairs it with
 * a default-built config. Lifecycle calls (init and close) go only to the wrapped factory, so all
 * executors share its transport, while the wait executor keeps the config passed to the
 * constructor.
 */
package com.intellij.docker.agent.fix

import com.fasterxml.jackson.databind.ObjectMapper
import com.github.dockerjava.api.command.AttachContainerCmd
import com.github.dockerjava.api.command.AuthCmd
import com.github.dockerjava.api.command.BuildImageCmd
import com.github.dockerjava.api.command.CommitCmd
import com.github.dockerjava.api.command.ConnectToNetworkCmd
import com.github.dockerjava.api.command.ContainerDiffCmd
import com.github.dockerjava.api.command.CopyArchiveFromContainerCmd
import com.github.dockerjava.api.command.CopyArchiveToContainerCmd
import com.github.dockerjava.api.command.CopyFileFromContainerCmd
import com.github.dockerjava.api.command.CreateConfigCmd
import com.github.dockerjava.api.command.CreateContainerCmd
import com.github.dockerjava.api.command.CreateImageCmd
import com.github.dockerjava.api.command.CreateNetworkCmd
import com.github.dockerjava.api.command.CreateSecretCmd
import com.github.dockerjava.api.command.CreateServiceCmd
import com.github.dockerjava.api.command.CreateVolumeCmd
import com.github.dockerjava.api.command.DisconnectFromNetworkCmd
import com.github.dockerjava.api.command.DockerCmdExecFactory
import com.github.dockerjava.api.command.EventsCmd
import com.github.dockerjava.api.command.ExecCreateCmd
import com.github.dockerjava.api.command.ExecStartCmd
import com.github.dockerjava.api.command.InfoCmd
import com.github.dockerjava.api.command.InitializeSwarmCmd
import com.github.dockerjava.api.command.InspectConfigCmd
import com.github.dockerjava.api.command.InspectContainerCmd
import com.github.dockerjava.api.command.InspectExecCmd
import com.github.dockerjava.api.command.InspectImageCmd
import com.github.dockerjava.api.command.InspectNetworkCmd
import com.github.dockerjava.api.command.InspectServiceCmd
import com.github.dockerjava.api.command.InspectSwarmCmd
import com.github.dockerjava.api.command.InspectSwarmNodeCmd
import com.github.dockerjava.api.command.InspectVolumeCmd
import com.github.dockerjava.api.command.JoinSwarmCmd
import com.github.dockerjava.api.command.KillContainerCmd
import com.github.dockerjava.api.command.LeaveSwarmCmd
import com.github.dockerjava.api.command.ListConfigsCmd
import com.github.dockerjava.api.command.ListContainersCmd
import com.github.dockerjava.api.command.ListImagesCmd
import com.github.dockerjava.api.command.ListNetworksCmd
import com.github.dockerjava.api.command.ListSecretsCmd
import com.github.dockerjava.api.command.ListServicesCmd
import com.github.dockerjava.api.command.ListSwarmNodesCmd
import com.github.dockerjava.api.command.ListTasksCmd
import com.github.dockerjava.api.command.ListVolumesCmd
import com.github.dockerjava.api.command.LoadImageAsyncCmd
import com.github.dockerjava.api.command.LoadImageCmd
import com.github.dockerjava.api.command.LogContainerCmd
import com.github.dockerjava.api.command.LogSwarmObjectCmd
import com.github.dockerjava.api.command.PauseContainerCmd
import com.github.dockerjava.api.command.PingCmd
import com.github.dockerjava.api.command.PruneCmd
import com.github.dockerjava.api.command.PullImageCmd
import com.github.dockerjava.api.command.PushImageCmd
import com.github.dockerjava.api.command.RemoveConfigCmd
import com.github.dockerjava.api.command.RemoveContainerCmd
import com.github.dockerjava.api.command.RemoveImageCmd
import com.github.dockerjava.api.command.RemoveNetworkCmd
import com.github.dockerjava.api.command.RemoveSecretCmd
import com.github.dockerjava.api.command.RemoveServiceCmd
import com.github.dockerjava.api.command.RemoveSwarmNodeCmd
import com.github.dockerjava.api.command.RemoveVolumeCmd
import com.github.dockerjava.api.command.RenameContainerCmd
import com.github.dockerjava.api.command.ResizeContainerCmd
import com.github.dockerjava.api.command.ResizeExecCmd
import com.github.dockerjava.api.command.RestartContainerCmd
import com.github.dockerjava.api.command.SaveImageCmd
import com.github.dockerjava.api.command.SaveImagesCmd
import com.github.dockerjava.api.command.SearchImagesCmd
import com.github.dockerjava.api.command.StartContainerCmd
import com.github.dockerjava.api.command.StatsCmd
import com.github.dockerjava.api.command.StopContainerCmd
import com.github.dockerjava.api.command.TagImageCmd
import com.github.dockerjava.api.command.TopContainerCmd
import com.github.dockerjava.api.command.UnpauseContainerCmd
import com.github.dockerjava.api.command.UpdateContainerCmd
import com.github.dockerjava.api.command.UpdateServiceCmd
import com.github.dockerjava.api.command.UpdateSwarmCmd
import com.github.dockerjava.api.command.UpdateSwarmNodeCmd
import com.github.dockerjava.api.command.VersionCmd
import com.github.dockerjava.api.command.WaitContainerCmd
import com.github.dockerjava.core.DefaultDockerClientConfig
import com.github.dockerjava.core.DefaultDockerCmdExecFactory
import com.github.dockerjava.core.DockerClientConfig
import com.github.dockerjava.core.DockerClientConfigAware
import com.github.dockerjava.core.WebTarget
import com.github.dockerjava.transport.DockerHttpClient

import kotlin.jvm.JvmStatic

/**
 * These classes intentionally duplicate functions from com.github.dockerjava.core.DefaultDockerCmdExecFactory.
 * Every command is delegated to the wrapped factory except the wait container command.
 */
class HackedDefaultDockerCmdExecFactory(
  private val factory: DefaultDockerCmdExecFactory,
  private val dockerClientConfig: DefaultDockerClientConfig
) : DockerCmdExecFactory, DockerClientConfigAware {

  /**
   * Builds a new wait executor on every call and repeats the reflective lookup each time. The
   * executor's request paths hang off the wrapped factory's base resource, so they follow whatever
   * that factory was initialised with. Its client config, though, is this wrapper's
   * dockerClientConfig, which init never replaces. If the library drops or renames the private
   * getBaseResource method, getDeclaredMethod throws NoSuchMethodException here, on the first wait
   * rather than at construction.
   */
  override fun createWaitContainerCmdExec(): WaitContainerCmd.Exec {
    // The base resource of the wrapped factory is not public, so it is read via reflection
    val declaredMethod = DefaultDockerCmdExecFactory::class.java.getDeclaredMethod("getBaseResource")
    // Without this, invoking a non-public method throws IllegalAccessException. On newer JVMs
    // module rules can still refuse access if docker-java is loaded as a named module.
    declaredMethod.isAccessible = true
    // The cast fails with ClassCastException if the method returns another type; a null return
    // passes the cast only as a platform type and would surface later inside the executor.
    val resource = declaredMethod.invoke(factory) as WebTarget

    // This is the only place the wrapper's own config is used; every other executor relies on the
    // config handed to the wrapped factory through init.
    return HackedWaitContainerCmdExec(resource, dockerClientConfig)
  }

  companion object {
    /**
     * The config here comes from the default builder with nothing overridden, and it only ever
     * reaches the wait executor. The delegate receives its config separately when init is called
     * on the returned factory, which forwards it to the delegate.
     */
    @JvmStatic fun createFactory(dockerHttpClient: DockerHttpClient, objectMapper: ObjectMapper): DockerCmdExecFactory {
      val delegateFactory = DefaultDockerCmdExecFactory(dockerHttpClient, objectMapper)
      val config = DefaultDockerClientConfig.createDefaultConfigBuilder().build()
      return HackedDefaultDockerCmdExecFactory(delegateFactory, config)
    }
  }


  /**
   * Closing releases only what the wrapped factory owns; wait executors already handed out keep a
   * reference to its base resource and should not be used after this.
   */
  override fun close() {
    factory.close()
  }

  /**
   * Forwarding keeps the delegate's base resource in step with the caller's config. A null config
   * is passed through as is, and the wrapper's dockerClientConfig field stays unchanged either
   * way.
   */
  override fun init(config: DockerClientConfig?) {
    factory.init(config)
  }

  /**
   * From here to the end each method returns the wrapped factory's executor unchanged, so these
   * commands behave exactly as they would with the plain factory.
   */
  override fun createAuthCmdExec(): AuthCmd.Exec {
    return factory.createAuthCmdExec()
  }

  override fun createInfoCmdExec(): InfoCmd.Exec {
    return factory.createInfoCmdExec()
  }

  override fun createPingCmdExec(): PingCmd.Exec {
    return factory.createPingCmdExec()
  }

  /**
   * The interface names this method createExecCmdExec even though it returns ExecCreateCmd.Exec;
   * the delegate call must keep the same name to match.
   */
  override fun createExecCmdExec(): ExecCreateCmd.Exec {
    return factory.createExecCmdExec()
  }

  override fun createVersionCmdExec(): VersionCmd.Exec {
    return factory.createVersionCmdExec()
  }

  override fun createPullImageCmdExec(): PullImageCmd.Exec {
    return factory.createPullImageCmdExec()
  }

  override fun createPushImageCmdExec(): PushImageCmd.Exec {
    return factory.createPushImageCmdExec()
  }

  override fun createSaveImageCmdExec(): SaveImageCmd.Exec {
    return factory.createSaveImageCmdExec()
  }

  override fun createSaveImagesCmdExec(): SaveImagesCmd.Exec {
    return factory.createSaveImagesCmdExec()
  }

  override fun createCreateImageCmdExec(): CreateImageCmd.Exec {
    return factory.createCreateImageCmdExec()
  }

  override fun createLoadImageCmdExec(): LoadImageCmd.Exec {
    return factory.createLoadImageCmdExec()
  }

  /**
   * Both the blocking and the async image load go to the delegate, so neither depends on the
   * reflected base resource.
   */
  override fun createLoadImageAsyncCmdExec(): LoadImageAsyncCmd.Exec {
    return factory.createLoadImageAsyncCmdExec()
  }

  override fun createSearchImagesCmdExec(): SearchImagesCmd.Exec {
    return factory.createSearchImagesCmdExec()
  }

  override fun createRemoveImageCmdExec(): RemoveImageCmd.Exec {
    return factory.createRemoveImageCmdExec()
  }

  override fun createListImagesCmdExec(): ListImagesCmd.Exec {
    return factory.createListImagesCmdExec()
  }

  override fun createInspectImageCmdExec(): InspectImageCmd.Exec {
    return factory.createInspectImageCmdExec()
  }

  override fun createListContainersCmdExec(): ListContainersCmd.Exec {
    return factory.createListContainersCmdExec()
  }

  override fun createCreateContainerCmdExec(): CreateContainerCmd.Exec {
    return factory.createCreateContainerCmdExec()
  }

  override fun createStartContainerCmdExec(): StartContainerCmd.Exec {
    return factory.createStartContainerCmdExec()
  }

  override fun createInspectContainerCmdExec(): InspectContainerCmd.Exec {
    return factory.createInspectContainerCmdExec()
  }

  override fun createRemoveContainerCmdExec(): RemoveContainerCmd.Exec {
    return factory.createRemoveContainerCmdExec()
  }

  /**
   * Attach, like the other streaming commands below, gets its callback handling entirely from the
   * wrapped factory; only wait is routed through the custom executor.
   */
  override fun createAttachContainerCmdExec(): AttachContainerCmd.Exec {
    return factory.createAttachContainerCmdExec()
  }

  override fun createResizeContainerCmdExec(): ResizeContainerCmd.Exec {
    return factory.createResizeContainerCmdExec()
  }

  override fun createExecStartCmdExec(): ExecStartCmd.Exec {
    return factory.createExecStartCmdExec()
  }

  override fun createResizeExecCmdExec(): ResizeExecCmd.Exec {
    return factory.createResizeExecCmdExec()
  }

  override fun createInspectExecCmdExec(): InspectExecCmd.Exec {
    return factory.createInspectExecCmdExec()
  }

  /**
   * Log streaming is delegated too, so a difference in how logs and waits behave on the same
   * connection points to the custom wait executor rather than to the transport.
   */
  override fun createLogContainerCmdExec(): LogContainerCmd.Exec {
    return factory.createLogContainerCmdExec()
  }

  override fun createCopyFileFromContainerCmdExec(): CopyFileFromContainerCmd.Exec {
    return factory.createCopyFileFromContainerCmdExec()
  }

  override fun createCopyArchiveFromContainerCmdExec(): CopyArchiveFromContainerCmd.Exec {
    return factory.createCopyArchiveFromContainerCmdExec()
  }

  override fun createCopyArchiveToContainerCmdExec(): CopyArchiveToContainerCmd.Exec {
    return factory.createCopyArchiveToContainerCmdExec()
  }

  override fun createStopContainerCmdExec(): StopContainerCmd.Exec {
    return factory.createStopContainerCmdExec()
  }

  override fun createContainerDiffCmdExec(): ContainerDiffCmd.Exec {
    return factory.createContainerDiffCmdExec()
  }

  override fun createKillContainerCmdExec(): KillContainerCmd.Exec {
    return factory.createKillContainerCmdExec()
  }

  override fun createUpdateContainerCmdExec(): UpdateContainerCmd.Exec {
    return factory.createUpdateContainerCmdExec()
  }

  override fun createRenameContainerCmdExec(): RenameContainerCmd.Exec {
    return factory.createRenameContainerCmdExec()
  }

  override fun createRestartContainerCmdExec(): RestartContainerCmd.Exec {
    return factory.createRestartContainerCmdExec()
  }

  override fun createCommitCmdExec(): CommitCmd.Exec {
    return factory.createCommitCmdExec()
  }

  override fun createBuildImageCmdExec(): BuildImageCmd.Exec {
    return factory.createBuildImageCmdExec()
  }

  override fun createTopContainerCmdExec(): TopContainerCmd.Exec {
    return factory.createTopContainerCmdExec()
  }

  override fun createTagImageCmdExec(): TagImageCmd.Exec {
    return factory.createTagImageCmdExec()
  }

  override fun createPauseContainerCmdExec(): PauseContainerCmd.Exec {
    return factory.createPauseContainerCmdExec()
  }

  override fun createUnpauseContainerCmdExec(): UnpauseContainerCmd.Exec {
    return factory.createUnpauseContainerCmdExec()
  }

  /**
   * Events and stats are long-running callback commands handled entirely by the delegate, unlike
   * wait, which this wrapper overrides.
   */
  override fun createEventsCmdExec(): EventsCmd.Exec {
    return factory.createEventsCmdExec()
  }

  override fun createStatsCmdExec(): StatsCmd.Exec {
    return factory.createStatsCmdExec()
  }

  override fun createCreateVolumeCmdExec(): CreateVolumeCmd.Exec {
    return factory.createCreateVolumeCmdExec()
  }

  override fun createInspectVolumeCmdExec(): InspectVolumeCmd.Exec {
    return factory.createInspectVolumeCmdExec()
  }

  override fun createRemoveVolumeCmdExec(): RemoveVolumeCmd.Exec {
    return factory.createRemoveVolumeCmdExec()
  }

  override fun createListVolumesCmdExec(): ListVolumesCmd.Exec {
    return factory.createListVolumesCmdExec()
  }

  override fun createListNetworksCmdExec(): ListNetworksCmd.Exec {
    return factory.createListNetworksCmdExec()
  }

  override fun createInspectNetworkCmdExec(): InspectNetworkCmd.Exec {
    return factory.createInspectNetworkCmdExec()
  }

  override fun createCreateNetworkCmdExec(): CreateNetworkCmd.Exec {
    return factory.createCreateNetworkCmdExec()
  }

  override fun createRemoveNetworkCmdExec(): RemoveNetworkCmd.Exec {
    return factory.createRemoveNetworkCmdExec()
  }

  override fun createConnectToNetworkCmdExec(): ConnectToNetworkCmd.Exec {
    return factory.createConnectToNetworkCmdExec()
  }

  override fun createDisconnectFromNetworkCmdExec(): DisconnectFromNetworkCmd.Exec {
    return factory.createDisconnectFromNetworkCmdExec()
  }

  /**
   * Swarm commands are passed through unchanged; none of them touches the reflected resource or
   * the wrapper's config.
   */
  override fun createInitializeSwarmCmdExec(): InitializeSwarmCmd.Exec {
    return factory.createInitializeSwarmCmdExec()
  }

  override fun createInspectSwarmCmdExec(): InspectSwarmCmd.Exec {
    return factory.createInspectSwarmCmdExec()
  }

  override fun createJoinSwarmCmdExec(): JoinSwarmCmd.Exec {
    return factory.createJoinSwarmCmdExec()
  }

  override fun createLeaveSwarmCmdExec(): LeaveSwarmCmd.Exec {
    return factory.createLeaveSwarmCmdExec()
  }

  override fun createUpdateSwarmCmdExec(): UpdateSwarmCmd.Exec {
    return factory.createUpdateSwarmCmdExec()
  }

  override fun createListServicesCmdExec(): ListServicesCmd.Exec {
    return factory.createListServicesCmdExec()
  }

  override fun createCreateServiceCmdExec(): CreateServiceCmd.Exec {
    return factory.createCreateServiceCmdExec()
  }

  override fun createInspectServiceCmdExec(): InspectServiceCmd.Exec {
    return factory.createInspectServiceCmdExec()
  }

  override fun createUpdateServiceCmdExec(): UpdateServiceCmd.Exec {
    return factory.createUpdateServiceCmdExec()
  }

  override fun createRemoveServiceCmdExec(): RemoveServiceCmd.Exec {
    return factory.createRemoveServiceCmdExec()
  }

  /**
   * The object id is forwarded without a null check, so any validation is left to the delegate.
   */
  override fun logSwarmObjectExec(objectId: String?): LogSwarmObjectCmd.Exec {
    return factory.logSwarmObjectExec(objectId)
  }

  /**
   * These swarm node, task and prune methods lack the create prefix because the interface declares
   * them that way; renaming them would stop them overriding.
   */
  override fun listSwarmNodeCmdExec(): ListSwarmNodesCmd.Exec {
    return factory.listSwarmNodeCmdExec()
  }

  override fun inspectSwarmNodeCmdExec(): InspectSwarmNodeCmd.Exec {
    return factory.inspectSwarmNodeCmdExec()
  }

  override fun removeSwarmNodeCmdExec(): RemoveSwarmNodeCmd.Exec {
    return factory.removeSwarmNodeCmdExec()
  }

  override fun updateSwarmNodeCmdExec(): UpdateSwarmNodeCmd.Exec {
    return factory.updateSwarmNodeCmdExec()
  }

  override fun listTasksCmdExec(): ListTasksCmd.Exec {
    return factory.listTasksCmdExec()
  }

  override fun pruneCmdExec(): PruneCmd.Exec {
    return factory.pruneCmdExec()
  }

  /**
   * Secret and config management commands are likewise pure pass-throughs.
   */
  override fun createListSecretsCmdExec(): ListSecretsCmd.Exec {
    return factory.createListSecretsCmdExec()
  }

  override fun createCreateSecretCmdExec(): CreateSecretCmd.Exec {
    return factory.createCreateSecretCmdExec()
  }

  override fun createRemoveSecretCmdExec(): RemoveSecretCmd.Exec {
    return factory.createRemoveSecretCmdExec()
  }

  override fun createListConfigsCmdExec(): ListConfigsCmd.Exec {
    return factory.createListConfigsCmdExec()
  }

  override fun createInspectConfigCmdExec(): InspectConfigCmd.Exec {
    return factory.createInspectConfigCmdExec()
  }

  override fun createCreateConfigCmdExec(): CreateConfigCmd.Exec {
    return factory.createCreateConfigCmdExec()
  }

  /**
   * Any method the interface gains later must be added here as another forward, since the class
   * implements the interface directly rather than extending the delegate.
   */
  override fun createRemoveConfigCmdExec(): RemoveConfigCmd.Exec {
    return factory.createRemoveConfigCmdExec()
  }

}
