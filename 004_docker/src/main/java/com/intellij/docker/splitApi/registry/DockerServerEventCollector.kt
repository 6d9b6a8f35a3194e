/*
 * Tracks how many Docker servers are configured and exposes that count as a flow. The count is
 * computed once when the service is created. It is recomputed whenever the application message bus
 * reports a Docker-type server being added or removed; other server types are ignored.
 */
package com.intellij.docker.splitApi.registry

import com.intellij.docker.DockerCloudType
import com.intellij.docker.utils.getDockerServers
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.RemoteServerListener
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow

@Service(Service.Level.APP)
internal class DockerServerEventCollector : DockerRegistryActionUtilsInterface {

  companion object {
    fun getInstance(): DockerServerEventCollector =
      ApplicationManager.getApplication().getService(DockerServerEventCollector::class.java)
  }

  /**
   * Being a StateFlow, this keeps only the latest count, and a recount equal to the current value
   * emits nothing new.
   */
  private val mutableDockerServerCount = MutableStateFlow<Int>(0)

  init {
    emitDockerServerCount()
    ApplicationManager.getApplication().getMessageBus().connect().subscribe(
      RemoteServerListener.TOPIC,
      object : RemoteServerListener {
        override fun serverAdded(server: RemoteServer<*>) {
          if (server.type == DockerCloudType.getInstance()) emitDockerServerCount()
        }

        override fun serverRemoved(server: RemoteServer<*>) {
          if (server.type == DockerCloudType.getInstance()) emitDockerServerCount()
        }
      })
  }

  private fun emitDockerServerCount() {
    mutableDockerServerCount.tryEmit(getDockerServers().count { it.type == DockerCloudType.getInstance() })
  }

  val dockerServerCount: Flow<Int>
    get() = mutableDockerServerCount.asSharedFlow()

  /**
   * Reads the current value from the application service instance rather than from this object's
   * own field.
   */
  override fun getDockerServersCount() = getInstance().mutableDockerServerCount.value
}
