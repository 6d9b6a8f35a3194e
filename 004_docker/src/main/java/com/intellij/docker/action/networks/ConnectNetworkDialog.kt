/*
 * Lets the user pick a running container and returns its id so it can be connected to the given
 * network, or null if the dialog is cancelled. Known containers are gathered into one name-keyed
 * map. The combo box renderer, the validation and the final lookup all read from that map. The
 * dialog writes the chosen name into a string Ref. That Ref also feeds the previewed command line,
 * and on OK it is turned back into a container id.
 */
package com.intellij.docker.action.networks

import com.github.dockerjava.api.model.Network
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerRuntimeContext
import com.intellij.docker.ui.components.ComboBoxWithAutoCompletion
import com.intellij.docker.ui.components.LookupElement
import com.intellij.docker.ui.fragmentedDialog.FragmentedDialog
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.Ref
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.dsl.listCellRenderer.listCellRenderer
import com.intellij.util.concurrency.annotations.RequiresEdt

/**
 * Shows dialog to connect a container to the network and returns the id of the chosen container or null if dialog was aborted.
 */
@RequiresEdt
fun showConnectNetworkDialogAndGetResult(
  project: Project,
  context: DockerRuntimeContext,
  network: Network
): String? {

  // Drops the first character of each name, so "/web" becomes "web". A null name gives a null key,
  // and names that match after the drop collapse into one entry, the last one winning.
  val containers = context.runtimesManager.containers.values
    .map {
      // cut leading slash from container name to corresponds docker engine
      it.containerName?.drop(1) to it
    }.toMap()

  // The null key is left out, so only named containers are offered.
  val containerNames = containers.keys.filterNotNull()

  // These keys are compared with containerEntry.id below, so they are treated as container ids.
  val alreadyUsedContainerIds = network.containers.keys

  val containersComboBox = ComboBoxWithAutoCompletion(CollectionComboBoxModel(containerNames),
                                                      project,
                                                      DockerBundle.message("ConnectNetworkDialog.specify.container"),
                                                      { containerName ->
                                                        val context = containers[containerName]
                                                        LookupElement(containerName, context?.status?.icon)
                                                      }).apply {
    renderer = listCellRenderer {
      val context = containers[value]
      context?.status?.icon?.let { icon(icon = it) }
      text(value)
    }
    // Sizes the popup to the longest name: a longest name "backend" gives "#######".
    prototypeDisplayValue = "#".repeat(containerNames.maxOfOrNull { it.length } ?: 0)
  }

  val dialog = FragmentedDialog.Commandline(
    project,
    DockerBundle.message("ConnectNetworkDialog.title"),
    CONNECT_COMMAND,
    Ref(""),
    commandSuffix = { "docker network connect ${network.name} ${it.get()}" },
    popupTitle = DockerBundle.message("ConnectNetworkDialog.popup.title"),
    okButtonText = DockerBundle.message("ConnectNetworkDialog.ok.button.text"),
    helpTopic = "org.jetbrains.docker.engine/reference/commandline/network_connect/"
  ) {
    staticComboBoxWithLabel(containersComboBox, network.name) {
      // Prefers the selected item and falls back to the typed text, then to an empty string, so
      // validation always gets a non-null name.
      apply = { c, s -> s.set(c.component.selectedItem?.toString() ?: c.component.text ?: "") }
      // Checks run in order and only the first failure is reported: blank, unknown name, container
      // not running, already attached to this network. Null means the input is valid.
      validation = { _, s ->
        val containerName = s.get()
        val containerEntry = containers[containerName]
        val validationInfo = if (containerName.isBlank()) {
          ValidationInfo(DockerBundle.message("ConnectNetworkDialog.validation.empty.container.name"))
        }
        else if (containerEntry == null) {
          ValidationInfo(DockerBundle.message("ConnectNetworkDialog.validation.container.not.exist"))
        }
        else if (!containerEntry.isRunning) {
          ValidationInfo(DockerBundle.message("ConnectNetworkDialog.validation.container.not.running"))
        }
        else if (alreadyUsedContainerIds.contains(containerEntry.id)) {
          ValidationInfo(DockerBundle.message("ConnectNetworkDialog.validation.endpoint.already.exists", containerName, network.name))
        }
        else null
        validationInfo
      }
    }
  }

  // A null result from showAndGet means the dialog was aborted. A name missing from the map also
  // yields null.
  return dialog.showAndGet()?.get()?.let {
    containers[it]?.id
  }
}

@NlsSafe
private const val CONNECT_COMMAND = "docker network connect"
