/*
 * Sends a delete request to the handler for the one runtime kind that every element of the list
 * shares. Kinds are tested in a fixed order, and the first branch whose check holds for all
 * elements wins. Server and application deletions first run a block on the EDT, and its Boolean
 * result decides whether anything is removed. Images and volumes go to their delete performers,
 * while failed deferred runtimes, networks and compose services are deleted one by one.
 */
package com.intellij.docker.splitApi

import com.intellij.docker.runtimes.ComposeServiceRuntime
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerDeferredRuntime
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.docker.runtimes.DockerNetworkRuntime
import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.runtimes.DockerServerRuntime
import com.intellij.docker.runtimes.DockerVolumeRuntime
import com.intellij.docker.ui.deletePerformer.DockerDeleteImagesPerformer
import com.intellij.docker.ui.deletePerformer.DockerDeleteVolumesPerformer
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.remoteServer.configuration.RemoteServersManager
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes the given runtimes when they are all of one kind; mixed selections are only logged.
 */
internal class BackendDockerRuntimeDeleteProviderDeleteRuntimeByIdClosure1x1(
  private val runtimes: List<DockerRuntime>,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    // `all` is true for an empty list, so an empty list takes this branch, runs the EDT block and
    // removes nothing.
    if (runtimes.all { it is DockerServerRuntime }) {
      // The block runs on the EDT, and its Boolean result decides whether the servers are removed.
      val confirmed = withContext(Dispatchers.EDT, BackendDockerRuntimeDeleteProviderDeleteRuntimeByIdClosure1x1x2(runtimes))
      if (confirmed) {
        runtimes.map { (it as DockerServerRuntime).server }.forEach(RemoteServersManager.getInstance()::removeServer)
      }
    }
    else if (runtimes.all { it is DockerImageRuntime }) {
      DockerDeleteImagesPerformer(runtimes.map { it as DockerImageRuntime }).performDeletion()
    }
    else if (runtimes.all { it is DockerVolumeRuntime }) {
      DockerDeleteVolumesPerformer(runtimes.map { it as DockerVolumeRuntime }).performDeletion()
    }
    else if (runtimes.all { it is DockerApplicationRuntime }) {
      val confirmed = withContext(Dispatchers.EDT, BackendDockerRuntimeDeleteProviderDeleteRuntimeByIdClosure1x1x10(runtimes))
      if (confirmed) {
        runtimes.map { it as DockerApplicationRuntime }.forEach { runtime ->
          runtime.deleteContainer()
        }
      }
    }
    else if (runtimes.all { it is DockerDeferredRuntime<*> && it.isFailed }) {
      runtimes.map { it as DockerDeferredRuntime<*> }.forEach { runtime ->
        runtime.delete()
      }
    }
    else if (runtimes.all { it is DockerNetworkRuntime }) {
      runtimes.map { it as DockerNetworkRuntime }.forEach { runtime ->
        if (runtime.network.containers.isNotEmpty()) {
          // Disconnect every container first, then delete the network once all of them are detached
          val futures = runtime.network.containers.map { (container, _) -> runtime.disconnectContainer(container) }
          // `allOf` completes only once every disconnect future does, and if any of them completes
          // exceptionally, `thenAccept` skips `deleteNetwork`. `invoke` returns without waiting
          // for this chain.
          CompletableFuture.allOf(*futures.toTypedArray()).thenAccept { runtime.deleteNetwork() }
        }
        else {
          runtime.deleteNetwork()
        }
      }
    }
    else if (runtimes.all { it is ComposeServiceRuntime }) {
      runtimes.map { it as ComposeServiceRuntime }.forEach { serviceRuntime ->
        serviceRuntime.deleteAllContainers()
      }
    }
    else {
      // Reached when the list mixes kinds or holds a kind that no branch checks.
      Logger.getInstance(CoroutineScope::class.java).warn("Unknown runtimes to delete: ${runtimes}")
    }
  }
}
