package com.intellij.docker.view.registry.node

import com.intellij.execution.services.ServiceViewDescriptor
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope

/** The Failed node's descriptor: its presentation, and the panel telling what went wrong as its content. */
internal class DockerRegistryNodeBaseFailedGetNodeViewDescriptorClosure(
  private val panel: JComponent,
  private val presentation: PresentationData,
) : ServiceViewDescriptor {
  override fun getPresentation(): PresentationData = presentation
  override fun getContentComponent(): JComponent = panel
}

/** Loads a node's children under a background progress of the given title. */
internal class DockerRegistryNodeBaseCompanionTryGetNodesWithProgressClosure2<T>(
  private val project: Project,
  private val title: String,
  private val block: suspend () -> List<T>,
) : suspend (CoroutineScope) -> List<T> {
  /**
   * The block runs inside the progress, so the progress stays shown until the children have loaded
   * or loading has failed.
   */
  override suspend fun invoke(scope: CoroutineScope): List<T> = withBackgroundProgress(project, title) { block() }
}

/** A namespace node's children: its repositories. */
internal class DockerNamespaceNodeGetServicesClosure1x1(private val node: DockerNamespaceNode) : suspend () -> List<DockerRepositoryNode> {
  override suspend fun invoke(): List<DockerRepositoryNode> = node.getRepositoryNodes()
}

/**
 * A namespace's descriptor gives a presentation only and no content component of its own.
 */
internal class DockerNamespaceNodeGetNodeViewDescriptorClosure(private val presentation: PresentationData) : ServiceViewDescriptor {
  override fun getPresentation(): PresentationData = presentation
}
