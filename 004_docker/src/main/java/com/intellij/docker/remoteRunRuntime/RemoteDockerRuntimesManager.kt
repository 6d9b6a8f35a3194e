/*
 * Caches one connection attempt per DockerCloudConfiguration at application or project level. It
 * tears connections down when their server is removed or the service is disposed. createRuntime
 * connects only for a configuration that has no cached future. Both removal paths take the future
 * out of the map first and disconnect the runtime once the future completes.
 */
package com.intellij.docker.remoteRunRuntime

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.RemoteServerListener
import com.intellij.remoteServer.configuration.ServerConfiguration
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future

@Service(Service.Level.APP, Service.Level.PROJECT)
internal class RemoteDockerRuntimesManager(private val project: Project?, private val scope: CoroutineScope) : Disposable {

  /**
   * Constructor for the application-level instance, which has no project.
   */
  constructor(scope: CoroutineScope) : this(null, scope)

  private val myCache: MutableMap<DockerCloudConfiguration, Future<RemoteDockerRuntime>> = ConcurrentHashMap()

  fun createRuntime(config: DockerCloudConfiguration): Future<RemoteDockerRuntime> {
    return myCache.computeIfAbsent(config) {
      val future = RemoteDockerRuntime(config, project).connect(scope)
      // A failed connection is evicted, so a later call connects again instead of getting the
      // stored failure.
      future.exceptionally {
        myCache.remove(config)
        null
      }
      future
    }

  }

  override fun dispose() {
    // Snapshot before clearing so that new lookups no longer see these futures; a failed future
    // yields a null runtime and is skipped.
    val snapshot = myCache.values.toList()
    myCache.clear()
    for (future in snapshot) {
      (future as? CompletableFuture<RemoteDockerRuntime>)?.whenComplete { runtime, _ ->
        if (runtime != null) {
          try {
            runtime.disconnect()
          } catch (t: Throwable) {
            LOG.warn("Failed to disconnect cached runtime during manager dispose", t)
          }
        }
      }
    }
  }

  init {
    // Subscribing with this service as the parent disposable ends the subscription on dispose.
    ApplicationManager.getApplication().messageBus.connect(this).subscribe(RemoteServerListener.TOPIC, object : RemoteServerListener {
      override fun serverAdded(server: RemoteServer<out ServerConfiguration?>) {}
      override fun serverRemoved(server: RemoteServer<out ServerConfiguration?>) {
        // Only Docker cloud servers are handled, and a configuration with no cached future is
        // ignored.
        val config = server.configuration as? DockerCloudConfiguration ?: return
        val future = myCache.remove(config) ?: return
        (future as CompletableFuture<RemoteDockerRuntime>).whenComplete { runtime, _ ->
          if (runtime != null) {
            try {
              runtime.disconnect()
            } catch (t: Throwable) {
              LOG.warn("Failed to disconnect cached runtime for removed server '${server.getName()}'", t)
            }
          }
        }
      }

    })
  }

  companion object {

    /**
     * Returns the project-level instance for a project and the application-level one for null.
     */
    fun getInstance(project: Project?): RemoteDockerRuntimesManager {
      return if (project != null) project.service<RemoteDockerRuntimesManager>()
      else service<RemoteDockerRuntimesManager>()
    }

    private val LOG = Logger.getInstance(RemoteDockerRuntimesManager::class.java)
  }
}
