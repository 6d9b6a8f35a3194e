/*
 * Edits one port binding of a container. The base performer runs the edit flow with the apply
 * callback, list model and element. This class supplies the port binding dialog and a copy of the
 * element, and PortsConfigModifier writes the bindings into the container's create command.
 */
package com.intellij.docker.view.details.container

import com.github.dockerjava.api.command.CreateContainerCmd
import com.intellij.docker.agent.settings.DockerPortBinding
import com.intellij.docker.agent.settings.DockerPortBindingImpl
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.settings.DockerPortBindingDialog
import java.util.concurrent.CompletableFuture
import javax.swing.DefaultListModel

internal class EditPortPerformer(
  applyConfig: ((CreateContainerCmd) -> Unit) -> CompletableFuture<Unit>,
  listModel: DefaultListModel<DockerPortBinding>,
  element: DockerPortBinding
) : AbstractEditElementActionPerformer<DockerPortBinding>(applyConfig, listModel, element, PortsConfigModifier()) {
  /**
   * The cast limits editing to DockerPortBindingImpl elements, and the dialog's showAndGet result
   * is returned directly as the confirm decision.
   */
  override fun showDialogAndGet(element: DockerPortBinding) = DockerPortBindingDialog(element as DockerPortBindingImpl,
                                                                                      DockerBundle.message("DockerContainerDashboardTab.recreate.container")).showAndGet()

  override fun cloneElement(element: DockerPortBinding): DockerPortBinding = DockerPortBindingImpl(element)
}
