package com.intellij.clouds.docker.gateway.deploy

import com.intellij.clouds.docker.gateway.DevcontainerDeployContext
import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.clouds.docker.gateway.DockerHighLevelHostAccessor
import com.intellij.clouds.docker.gateway.build.createDevcontainer
import com.intellij.clouds.docker.gateway.effectiveConfig
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.devcontainers.buildStrategy.DevcontainerBuildStrategy
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerDeferredRuntime
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.jetbrains.gateway.api.GatewayConnectionHandle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.future.await
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** Builds the dev container in the Services tree (a build node with its log, then the container's node) without connecting. */
class DevcontainerInServiceViewBaseBuilder(project: Project, context: DevcontainerDeployContext) :
  DevcontainerInServiceViewBuilder<DevcontainerInServiceViewBuilder.Result>(project, context) {

  override fun build(): Result {
    // The promise is completed once, by either the success or the failure callback, and the Result
    // hands it out before the build finishes.
    val containerPromise = CompletableDeferred<DockerAgentContainer>()
    // This returns at once, because the build runs in a coroutine of the plug-in's scope.
    runUnderDeferredRuntime(project, context, { containerPromise.complete(it.agentContainer) }, { containerPromise.completeExceptionally(it) }) { deferredRuntime, _ ->
      createDevcontainer(context, deferredRuntime.context.agent, project).agentContainer
    }
    return Result(containerPromise)
  }
}

/** The name of the dev container's build node: the sources folder or the repository it is built from. */
private fun DevcontainerDeployContext.buildTitle(): String {
  // The first source present gives the name: the local folder's name, then the repository's
  // project name, then the last segment of the remote path. When none is present the name is
  // empty.
  val sources = buildFromLocalSources?.sourcesDir?.fileName?.toString()
                ?: gitData?.let { DevcontainerBuildStrategy.GitData.computeProjectName(it) }
                ?: buildFromRemoteSources?.remoteSourcesPath?.substringAfterLast('/')
  return DockerGatewayBundle.message("DevcontainerInServiceViewBuilder.build.title", sources ?: "")
}

/**
 * Connects to the context's server, shows a build node (a deferred runtime, its log the [block]'s pipe) under it and
 * runs [block] there; the container's runtime replaces the node when the block returns. Either [onSuccess] or
 * [onFailure] is called once.
 */
internal fun runUnderDeferredRuntime(
  project: Project,
  context: DevcontainerDeployContext,
  onSuccess: (DockerApplicationRuntime) -> Unit,
  onFailure: (Throwable) -> Unit,
  block: suspend (DockerDeferredRuntime<DockerApplicationRuntime>, String) -> DockerAgentContainer,
) {
  val title = context.buildTitle()
  DockerMainCoroutineScopeHolder.getInstance().launch {
    try {
      // The server connection is opened first, so a failure here reaches onFailure before the
      // build node is created.
      val serverRuntime = DockerServerRuntimesManager.getInstance(project).getOrCreateConnection(context.effectiveConfig).await()
      val deferredRuntime = serverRuntime.runtimesManager.createDeferredRuntime(project, title) { self ->
        // The build's messages (image build, features, lifecycle commands) go to the node's log.
        withContext(self.pipe) { block(self, title) }
      }
      onSuccess(deferredRuntime.await())
    }
    catch (e: CancellationException) {
      onFailure(e)
      throw e
    }
    catch (e: Throwable) {
      // Other failures are only reported, and the coroutine then ends normally.
      onFailure(e)
    }
  }
}

/** Builds that took longer than this connect only when the user asks (a notification), so a long build doesn't open a window unexpectedly. */
private val CONNECT_WITHOUT_ASKING_LIMIT: Duration = 60.seconds

/**
 * Runs [connect] right away after a quick build; after a long one (or in native mode, where the project opens in this
 * IDE) a notification offers the connection instead.
 */
internal suspend fun createConnectionNotificationIfNeededOrConnect(
  project: Project,
  title: String,
  buildDuration: Duration,
  isNativeMode: Boolean,
  connect: suspend () -> Unit,
) {
  // The limit is exclusive: a 59-second build connects at once, while a 60-second one goes through
  // the notification. Native mode always notifies.
  if (!isNativeMode && buildDuration < CONNECT_WITHOUT_ASKING_LIMIT) {
    connect()
    return
  }
  NotificationGroupManager.getInstance().getNotificationGroup("Devcontainers")
    .createNotification(title, DockerGatewayBundle.message("DevcontainerInServiceViewBuilder.ready.to.connect"), NotificationType.INFORMATION)
    .addAction(NotificationAction.createSimple(DockerGatewayBundle.message("DevcontainerInServiceViewBuilder.connect")) {
      // The notification callback is not a coroutine, so connect is launched in the plug-in's
      // scope.
      DockerMainCoroutineScopeHolder.getInstance().launch { connect() }
    })
    .notify(project)
}

/** Makes the first connection to the built dev container; [connectPromise] gets its handle, or its failure. */
internal suspend fun DevcontainerInServiceViewGatewayBuilder.connectGateway(
  connectPromise: CompletableDeferred<Pair<GatewayConnectionHandle, UnattendedHostStatus>>,
) {
  // Any error fails the promise, cancellation included, so waiters see it; cancellation is
  // rethrown afterwards.
  try {
    DevcontainerInServiceViewGatewayBuilderBuildClosure3x4(connectPromise, this).invoke()
  }
  catch (e: Throwable) {
    connectPromise.completeExceptionally(e)
    if (e is CancellationException) throw e
  }
}

/** Asks the user which backend to run in the container (or, with the separate project panel, where the project is); cancelling fails the build. */
internal suspend fun DevcontainerInServiceViewGatewayBuilder.selectIdeOnEdt(hostAccessor: DockerHighLevelHostAccessor) {
  // coroutineScope returns only after everything the closure launches has finished.
  coroutineScope { DevcontainerInServiceViewGatewayBuilderBuildClosure3x2(this@selectIdeOnEdt, hostAccessor).invoke(this) }
}
