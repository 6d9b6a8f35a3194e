package com.intellij.docker.deployment.ui.compose

import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.flow.FlowCollector

private val LOG = Logger.getInstance(DockerComposeDeploymentEditor::class.java)

/** Names in a validation message: comma separated. */
internal fun myJoinToString(names: List<String>): String = names.joinToString(", ")

/** A failure of the services' load flow itself (not of one load, which becomes a state) is logged; the flow ends. */
internal class DockerComposeDeploymentEditorMyServicesLoadStateFlowClosure2 :
  suspend (FlowCollector<DockerComposeDeploymentEditor.ServicesLoadState>, Throwable) -> Unit {
  override suspend fun invoke(collector: FlowCollector<DockerComposeDeploymentEditor.ServicesLoadState>, error: Throwable) {
    LOG.warn("Loading the services of the compose files failed", error)
  }
}

/** Each new load state updates the editor (the services field and the exit-code service list). */
internal class DockerComposeDeploymentEditorClosure2x1(private val editor: DockerComposeDeploymentEditor) :
  suspend (DockerComposeDeploymentEditor.ServicesLoadState) -> Unit {
  override suspend fun invoke(state: DockerComposeDeploymentEditor.ServicesLoadState) = editor.onServicesLoadStateUpdated(state)
}

/** A failure while updating the editor is logged; the updating ends. */
internal class DockerComposeDeploymentEditorClosure2x2 : suspend (FlowCollector<Unit>, Throwable) -> Unit {
  override suspend fun invoke(collector: FlowCollector<Unit>, error: Throwable) {
    LOG.warn("Updating the compose editor with its services failed", error)
  }
}

/** The services the scale table offers: those loaded from the compose files. */
internal class DockerComposeDeploymentEditorCreateFragmentsClosure1x10x2x4(private val editor: DockerComposeDeploymentEditor) : () -> Set<String> {
  override fun invoke(): Set<String> = editor.services
}
