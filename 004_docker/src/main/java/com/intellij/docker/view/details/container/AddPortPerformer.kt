/*
 * Adds a port binding to a container's settings. This class only supplies the dialog, opened on an
 * empty binding; the shared add-element base receives the list model, the apply callback and a
 * ports modifier.
 */
package com.intellij.docker.view.details.container

import com.github.dockerjava.api.command.CreateContainerCmd
import com.intellij.docker.agent.settings.DockerPortBinding
import com.intellij.docker.agent.settings.DockerPortBindingImpl
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.settings.DockerPortBindingDialog
import java.util.concurrent.CompletableFuture
import javax.swing.DefaultListModel

internal class AddPortPerformer(applyConfig: ((CreateContainerCmd) -> Unit) -> CompletableFuture<Unit>,
                               listModel: DefaultListModel<DockerPortBinding>) :
  AbstractAddElementActionPerformer<DockerPortBinding>(applyConfig, listModel, PortsConfigModifier()) {
  override fun showDialogAndGetResult(): DockerPortBinding? {
    // The dialog's result is returned as is and may be null; the dialog is titled with the
    // recreate-container message.
    return DockerPortBindingDialog(DockerPortBindingImpl(), DockerBundle.message("DockerContainerDashboardTab.recreate.container")).showAndGetResult()
  }
}
