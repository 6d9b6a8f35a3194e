/*
 * Shows Docker details in a Swing wrapper whose content is a component fetched over RPC, with at
 * most one presentation bound per project. bind and unbind only set a shared state flow in a
 * project service. A coroutine on the EDT collects that flow, clears and disposes the old
 * presentation, then fetches the new one. Disposing the parent calls unbind.
 */
package com.intellij.docker.runtimes.presentation

import com.intellij.docker.splitApi.DockerServiceViewUiUpdatesRpc
import com.intellij.execution.services.ServiceViewDescriptor
import com.intellij.ide.rpc.component
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.observable.util.whenDisposed
import com.intellij.openapi.project.Project
import com.intellij.platform.project.projectId
import com.intellij.ui.ClientProperty
import com.intellij.ui.components.panels.Wrapper
import fleet.rpc.client.durable
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DockerDetailsPresentation(
  parentDisposable: Disposable,
  private val id: UUID,
  private val project: Project,
) : Wrapper() {
  init {
    // Marks this panel as an action holder for the service view.
    ClientProperty.put(this, ServiceViewDescriptor.ACTION_HOLDER_KEY, true)
    parentDisposable.whenDisposed { unbind() }
  }

  fun bind() {
    project.service<DockerDetailsPresentationService>().setVisible(this, true)
  }

  fun unbind() {
    project.service<DockerDetailsPresentationService>().setVisible(this, false)
  }

  @Service(Service.Level.PROJECT)
  private class DockerDetailsPresentationService(scope: CoroutineScope) {
    /**
     * Holds the one presentation that should be shown, or null when none should be.
     */
    private val currentPresentation = MutableStateFlow<DockerDetailsPresentation?>(null)

    init {
      scope.launch(Dispatchers.EDT) {
        // Tracks what is actually bound, which can lag behind currentPresentation while a suspend
        // call runs.
        var bound: DockerDetailsPresentation? = null
        durable {
          // Keeps only the currently requested presentation bound, unbinding the previous one first
          currentPresentation.collect { requested ->
            if (requested == bound) return@collect
            bound?.let { doUnbind(it) }
            bound = requested
            requested?.let { doBind(it) }
          }
        }
      }
    }

    fun setVisible(presentation: DockerDetailsPresentation, visible: Boolean) {
      // Hiding only clears the current value when it matches: if A is current and B is hidden, A
      // stays current.
      currentPresentation.update { if (visible) presentation else if (it == presentation) null else it }
    }

    private suspend fun doBind(presentation: DockerDetailsPresentation) {
      val componentId = DockerServiceViewUiUpdatesRpc.getInstance().getDetailsPresentation(presentation.id.toString(), presentation.project.projectId())
      // A null component id leaves the wrapper empty.
      presentation.setContent(componentId?.component)
    }

    private suspend fun doUnbind(presentation: DockerDetailsPresentation) {
      // Clears the content before the remote side disposes it, so the wrapper no longer holds that
      // component.
      presentation.setContent(null)
      DockerServiceViewUiUpdatesRpc.getInstance().disposeDetailsPresentation(presentation.id.toString(), presentation.project.projectId())
    }
  }
}
