/*
 * Creates a Docker network for a networks group. It first asks the engine whether it is in swarm
 * mode and which network names already exist. It then opens a fragmented dialog that edits a
 * CreateNetworkOptions value, and sends a create-network command built from the edited options.
 * The dialog's validations read the swarm flag and the name list captured before it opens, so
 * those two engine calls must come first. If the dialog yields null, the method returns without
 * creating anything.
 */
package com.intellij.docker.action

import com.intellij.docker.agent.util.execOnIO
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.ui.fragmentedDialog.FragmentedDialog
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.components.JBTextField

object DockerNetworksGroupHelper {
  suspend fun createNetworkIn(group: DockerGroupRuntime.NetworksGroup) {
    val dockerClient = group.context.agent.dockerClient

    // Inspecting the swarm only succeeds when the engine is part of a swarm.
    val isInSwarmMode = safeCatching { dockerClient.inspectSwarmCmd().execOnIO() }.isSuccess

    // Check other networks for name uniqueness.
    val networkList = dockerClient.listNetworksCmd().execOnIO().map { it.name }

    val options = FragmentedDialog.Default(
      project = group.project,
      title = DockerBundle.message("CreateNetworkAction.dialog.title"),
      value = CreateNetworkOptions(),
      popupText = DockerBundle.message("CreateNetworkAction.dialog.popup.title"),
      helpTopic = "org.jetbrains.docker.engine/reference/commandline/network_create/"
    ) {
      commandLine(COMMAND) {
        staticText(JBTextField()) {
          emptyText = DockerBundle.message("CreateNetworkAction.dialog.name.field.empty.text")
          apply = { component, value -> value.name = component.text }
          init = { component, value -> component.text = value.name }
          validation = { _, options ->
            when {
              options.name.isNullOrBlank() -> ValidationInfo(DockerBundle.message("CreateNetworkAction.dialog.name.field.validation.empty"))
              // The list is fetched once before the dialog opens, so the match is exact and
              // case-sensitive against that snapshot only.
              networkList.contains(options.name) -> ValidationInfo(DockerBundle.message("CreateNetworkAction.dialog.name.field.validation.already.exists"))
              else -> null
            }
          }
        }
      }

      tagsGroup(DockerBundle.message("CreateNetworkAction.dialog.tags.group.driver.name")) {
        popupDescription = DockerBundle.message("CreateNetworkAction.dialog.driver.field.popup.description")

        tag(DRIVER_BRIDGE) {
          // Bridge reports as selected and overlay as unselected regardless of the options, so
          // bridge is the initial choice. Each setter writes the driver only when its tag is
          // enabled, so an unchecked tag never clears the other's value.
          getter = { _ -> true }
          setter = { value, enabled -> if (enabled) value.driver = DRIVER_BRIDGE }
        }

        tag(DRIVER_OVERLAY) {
          getter = { _ -> false }
          setter = { value, enabled -> if (enabled) value.driver = DRIVER_OVERLAY }
          validation = { _, value ->
            when {
              // This rule depends on the swarm probe: choosing "overlay" while isInSwarmMode is
              // false yields an error.
              value.driver == DRIVER_OVERLAY && !isInSwarmMode ->
                ValidationInfo(DockerBundle.message("CreateNetworkAction.dialog.driver.field.validation.not.in.swarm.mode"))
              else -> null
            }
          }
        }
      }

      tag("--attachable") {
        getter = { options -> options.attachable }
        setter = { options, value -> options.attachable = value }
        popupDescription = DockerBundle.message("CreateNetworkAction.dialog.attachable.field.popup.description")
      }

      tag("--internal") {
        getter = { options -> options.internal }
        setter = { options, value -> options.internal = value }
        popupDescription = DockerBundle.message("CreateNetworkAction.dialog.internal.field.popup.description")
      }
    }.showAndGet() ?: return

    dockerClient.createNetworkCmd()
      .withName(options.name!!)
      .apply {
        when {
          // With a null or blank driver no driver is passed. The attachable and internal flags are
          // likewise sent only when true.
          !options.driver.isNullOrBlank() -> withDriver(options.driver)
        }

        when {
          options.attachable -> withAttachable(true)
        }

        when {
          options.internal -> withInternal(true)
        }
      }
      .execOnIO()
  }

  /**
   * The dialog's init, apply, getters and setters read and write this mutable holder. Its defaults
   * are no name, no driver and both flags off.
   */
  private data class CreateNetworkOptions(
    var name: String? = null,
    var attachable: Boolean = false,
    var internal: Boolean = false,
    var driver: String? = null,
  )

  @NlsSafe
  private const val DRIVER_BRIDGE = "bridge"

  @NlsSafe
  private const val DRIVER_OVERLAY = "overlay"

  @NlsSafe
  private const val COMMAND = "docker network create"
}
