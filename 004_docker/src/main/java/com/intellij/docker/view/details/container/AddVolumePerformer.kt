/*
 * Adds a volume binding to a container's settings. This class supplies the dialog, and the shared
 * add-element base receives the list model, the apply callback and a volumes modifier.
 */
package com.intellij.docker.view.details.container

import com.github.dockerjava.api.command.CreateContainerCmd
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.settings.DockerVolumeBinding
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.settings.DockerVolumeBindingDialog
import java.util.Collections
import java.util.concurrent.CompletableFuture
import javax.swing.DefaultListModel

internal class AddVolumePerformer(applyConfig: ((CreateContainerCmd) -> Unit) -> CompletableFuture<Unit>,
                                 private val listModel: DefaultListModel<DockerVolumeBinding>,
                                 private val config: DockerCloudConfiguration) :
  AbstractAddElementActionPerformer<DockerVolumeBinding>(applyConfig, listModel, VolumesConfigModifier()) {
  override fun showDialogAndGetResult(): DockerVolumeBinding? {
    // The dialog gets the cloud configuration and a copy of the bindings already in the list,
    // taken when it opens, so later changes to the list don't reach it.
    return DockerVolumeBindingDialog(DockerVolumeBindingImpl(),
                                     config,
                                     Collections.list(listModel.elements()),
                                     DockerBundle.message("DockerContainerDashboardTab.recreate.container")).showAndGet()
  }
}
