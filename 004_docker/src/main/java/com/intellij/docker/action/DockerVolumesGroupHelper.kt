/*
 * Asks the user for an optional volume name in a command-line style dialog, then creates a Docker
 * volume through the group's agent client. Existing volume names are fetched first, so the name
 * field can reject duplicates while the dialog is open. The dialog edits a CreateVolumeOptions
 * instance, and its name is copied onto the create command only when it is not blank.
 */
package com.intellij.docker.action

import com.intellij.docker.agent.util.execOnIO
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.ui.fragmentedDialog.FragmentedDialog
import com.intellij.docker.ui.fragmentedDialog.optionBuilders.FragmentedDialogCommandlineBuilder
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.components.JBTextField
import com.intellij.util.text.nullize

object DockerVolumesGroupHelper {
  @NlsSafe
  private const val COMMAND = "docker volume create"

  suspend fun createVolumeIn(group: DockerGroupRuntime.VolumesGroup) {
    val client = group.context.agent.dockerClient

    // This list is read once, before the dialog opens, so volumes created elsewhere while the
    // dialog is open are not seen by the validation.
    val volumesList = client.listVolumesCmd().execOnIO().volumes.map { volume -> volume.name }

    val dialog = FragmentedDialog.Commandline(
      group.project,
      DockerBundle.message("CreateVolumeAction.dialog.title"),
      COMMAND,
      CreateVolumeOptions(),
      popupTitle = DockerBundle.message("CreateVolumeAction.dialog.popup.title"),
      helpTopic = "org.jetbrains.docker.engine/reference/commandline/volume_create/",
      optionBuilders = {
        staticTextWithLabel(JBTextField(), "--name") {
          emptyText = DockerBundle.message("CreateVolumeAction.dialog.name.field.empty.text")
          apply = { component: FragmentedDialogCommandlineBuilder.ComponentWithLabel, options: DockerVolumesGroupHelper.CreateVolumeOptions -> options.name = (component.component as JBTextField).text }
          init = { component: FragmentedDialogCommandlineBuilder.ComponentWithLabel, options: DockerVolumesGroupHelper.CreateVolumeOptions -> (component.component as JBTextField).text = options.name }
          // A null name passes, as does any name not in the list read earlier; only an exact match
          // produces the error.
          validation = { _, options ->
            if (options.name != null && volumesList.contains(options.name)) ValidationInfo(DockerBundle.message("CreateVolumeAction.dialog.name.field.validation.already.exists"))
            else null
          }
        }
      },
    )

    // A null result means the dialog was cancelled, so no volume is created.
    val result = dialog.showAndGet() ?: return
    val createCmd = client.createVolumeCmd()
    with(result) {
      // nullize(true) turns a name of only whitespace into null, so such a name is not set and the
      // create command goes out without one.
      if (!name.nullize(true).isNullOrEmpty()) createCmd.withName(name)
    }

    createCmd.execOnIO()
  }

  private data class CreateVolumeOptions(
    var name: String? = null,
  )
}
