/*
 * Supplies the top Docker node of the Services view and its children, one per Docker server
 * registered with the remote servers manager, each backed by that server runtime's own
 * contributor. The static refresh lets that code tell the view a node's subtree changed.
 */
package com.intellij.docker.view

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudType
import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.shouldEnableSplitDockerServiceView
import com.intellij.execution.services.ServiceEventListener
import com.intellij.execution.services.ServiceViewContributor
import com.intellij.execution.services.ServiceViewDescriptor
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.configuration.RemoteServersManager

/** The root of the Docker part of the Services view: one node per Docker connection. */
class DockerMainServiceViewContributor : ServiceViewContributor<DockerRuntimeServiceViewContributor> {
  override fun getViewDescriptor(project: Project): ServiceViewDescriptor = object : ServiceViewDescriptor {
    override fun getPresentation(): PresentationData = PresentationData().apply {
      presentableText = DockerBundle.message("DockerCloudType.presentable.name")
    }
  }

  /**
   * Children follow the remote servers manager's order; each server's runtime comes from this
   * project's runtimes manager.
   */
  override fun getServices(project: Project): List<DockerRuntimeServiceViewContributor> {
    // in split mode the front-end twins show the connections
    if (shouldEnableSplitDockerServiceView()) return emptyList()
    val runtimes = DockerServerRuntimesManager.getInstance(project)
    return RemoteServersManager.getInstance().getServers(DockerCloudType.getInstance())
      .map { runtimes.getServerRuntime(it).serviceViewContributor }
  }

  /**
   * Each child contributor is its own descriptor.
   */
  override fun getServiceDescriptor(project: Project, service: DockerRuntimeServiceViewContributor): ServiceViewDescriptor = service

  companion object {
    private val LOG = Logger.getInstance(DockerMainServiceViewContributor::class.java)

    /** Tells the Services view that the node's subtree changed; [trace] says why (logged at debug level). */
    @JvmStatic
    fun refresh(contributor: DockerRuntimeServiceViewContributor, project: Project, trace: () -> String) {
      // A disposed project's message bus is not used.
      if (project.isDisposed) return
      // trace() is built only when debug logging is on, so callers pay nothing otherwise.
      if (LOG.isDebugEnabled) LOG.debug(trace())
      // Publishes a structure-changed event for this node, naming this root contributor class, to
      // the view's listeners on the calling thread.
      project.messageBus.syncPublisher(ServiceEventListener.TOPIC).handle(
        ServiceEventListener.ServiceEvent.createEvent(ServiceEventListener.EventType.SERVICE_STRUCTURE_CHANGED, contributor,
                                                      DockerMainServiceViewContributor::class.java))
    }
  }
}
