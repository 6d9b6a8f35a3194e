package com.intellij.docker

import com.intellij.docker.runtimes.DockerServerRuntime
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.remoteServer.configuration.RemoteServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.launch
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/**
 * The project's connection nodes: one [DockerServerRuntime] per Docker connection, made on first use and kept until the
 * project closes; connecting and disconnecting go through it.
 */
@Service(Service.Level.PROJECT)
class DockerServerRuntimesManager(private val project: Project, private val scope: CoroutineScope) : Disposable {
  /**
   * One node per connection. computeIfAbsent on a concurrent map makes at most one node per
   * server, even when asked from several threads.
   */
  private val myRuntimes = ConcurrentHashMap<RemoteServer<DockerCloudConfiguration>, DockerServerRuntime>()

  /**
   * Generics are erased, so this cast is not checked at run time and any server is accepted as a
   * key.
   */
  @Suppress("UNCHECKED_CAST")
  fun getServerRuntime(server: RemoteServer<*>): DockerServerRuntime =
    myRuntimes.computeIfAbsent(server as RemoteServer<DockerCloudConfiguration>) { DockerServerRuntime(it, project).also { runtime -> Disposer.register(this, runtime) } }

  /** Connects the connection's node unless it is connected already; completes with the connected node. */
  fun getOrCreateConnection(server: RemoteServer<*>): CompletableFuture<DockerServerRuntime> =
    getServerRuntime(server).connectIfNeeded().asCompletableFuture()

  fun disconnect(server: RemoteServer<DockerCloudConfiguration>) {
    // A connection never used has no node; none is made just to disconnect it.
    val runtime = myRuntimes[server] ?: return
    // Returns before the disconnect finishes.
    scope.launch { runtime.disconnectImpl() }
  }

  override fun dispose() {
    // The nodes themselves are disposed through their Disposer registration; this only drops the
    // references.
    myRuntimes.clear()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DockerServerRuntimesManager = project.getService(DockerServerRuntimesManager::class.java)
  }
}
