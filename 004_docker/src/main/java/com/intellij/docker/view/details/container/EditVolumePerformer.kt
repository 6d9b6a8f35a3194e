/*
 * Edits one volume binding in the same way as the port editor. The base performer drives the edit,
 * this class opens a volume binding dialog and clones the element, and VolumesConfigModifier
 * applies the bindings to the create command.
 */
package com.intellij.docker.view.details.container

import com.github.dockerjava.api.command.CreateContainerCmd
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.settings.DockerVolumeBinding
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.settings.DockerVolumeBindingDialog
import java.util.concurrent.CompletableFuture
import javax.swing.DefaultListModel

internal class EditVolumePerformer(
  applyConfig: ((CreateContainerCmd) -> Unit) -> CompletableFuture<Unit>,
  private val listModel: DefaultListModel<DockerVolumeBinding>,
  element: DockerVolumeBinding,
  private val config: DockerCloudConfiguration
) : AbstractEditElementActionPerformer<DockerVolumeBinding>(applyConfig, listModel, element, VolumesConfigModifier()) {
  /**
   * The dialog receives the cloud configuration and a snapshot list of every binding now in the
   * model; any non-null showAndGet result counts as confirmation.
   */
  override fun showDialogAndGet(element: DockerVolumeBinding) =
    DockerVolumeBindingDialog(
      element as DockerVolumeBindingImpl,
      config,
      listModel.elements().toList(),
      DockerBundle.message("DockerContainerDashboardTab.recreate.container")).showAndGet() != null

  /**
   * Returns a separate DockerVolumeBindingImpl built from the given binding rather than the same
   * object.
   */
  override fun cloneElement(element: DockerVolumeBinding): DockerVolumeBinding = DockerVolumeBindingImpl(element)
}
