/*
 * Implements the network runtime by sending delete, connect and disconnect to the agent object and
 * by building the dashboard header for the network. The constructor sets a fixed status and
 * decides once whether the network is one of Docker's built-in networks by its name. That flag
 * hides the delete button in the header and makes deleteNetwork fail at once. The tooltip helper
 * renders the network's id, driver, scope, internal and attachable values as HTML for both header
 * fragments.
 */
package com.intellij.docker.runtimes

import com.github.dockerjava.api.model.ContainerNetwork
import com.github.dockerjava.api.model.Network
import com.intellij.docker.DockerIcons
import com.intellij.docker.DockerStatus
import com.intellij.docker.DockerTransitionStatus
import com.intellij.docker.agent.DockerAgentNetwork
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.presentation.DockerNetworkRuntimeImplPresentationInterface
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.docker.ui.scaffold.button
import com.intellij.docker.view.details.shortenDockerId
import com.intellij.docker.view.details.network.DockerNetworkRuntimeDetailsProvider
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.SimpleTextAttributes
import java.util.concurrent.CompletableFuture

class DockerNetworkRuntimeImpl(context: DockerRuntimeContext, agentApplication: DockerAgentNetwork, project: Project) :
  DockerNetworkRuntime(context, agentApplication, project), DockerNetworkRuntimeImplPresentationInterface {

  override val detailsProvider: DockerRuntimeDetailsProvider = DockerNetworkRuntimeDetailsProvider(this)

  override val isPredefined: Boolean

  /**
   * The name is read once here, so a later change of agent object does not update isPredefined.
   */
  init {
    runtimeStatusState.value = STATUS
    // The match is exact and case-sensitive, so a network named "Bridge" counts as user-defined
    // and can be deleted.
    val preDefined = arrayListOf(HOST, BRIDGE, NONE)
    isPredefined = preDefined.contains(agentApplication.network.name)
  }

  /**
   * The header holds a name fragment, an IPv6 fragment and an inspect button, plus a delete button
   * shown only for user-defined networks.
   */
  override fun getHeaderComponent(scaffold: Scaffold): Scaffold.SimpleSegment = scaffold.segment {
    textFragment {
      icon = DockerIcons.Network
      append(network.name, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
      // The id is shortened for display, while the tooltip shows it in full.
      append(" ${network.id.shortenDockerId()}", SimpleTextAttributes.GRAYED_ATTRIBUTES)
      toolTipText = getTooltipText(network)
    }

    textFragment {
      // Either branch sets an icon and a label, so the second fragment is never empty.
      if (network.enableIPv6) {
        icon = AllIcons.Actions.Commit
        append(DockerBundle.message("DockerNetworkDetails.NetworkPropertiesEditor.property.ipv6.enabled"), SimpleTextAttributes.REGULAR_ATTRIBUTES)
      }
      else {
        icon = AllIcons.Actions.CloseHovered
        append(DockerBundle.message("DockerNetworkDetails.DockerNetworkDashboardTab.ipv6.disabled"), SimpleTextAttributes.REGULAR_ATTRIBUTES)
      }
      toolTipText = getTooltipText(network)
    }

    button(id = "Docker.RemoteServers.InspectContainerOrImage")
    if (!isPredefined) {
      button(icon = AllIcons.Actions.GC, tooltip = DockerBundle.message("DockerAbstractDashboardTab.action.remove.hint"), id = "Docker.RemoteServers.DeleteNetwork")
    }
  }

  /**
   * A predefined network gets an already-failed future, and the agent is never asked to delete it.
   */
  override fun deleteNetwork(): CompletableFuture<Unit> {
    if (isPredefined) {
      return CompletableFuture.failedFuture(IllegalStateException("Pre-defined network cannot be removed"))
    }

    // The agent's delete call starts here, before runStatusTransition receives its future, and
    // DELETING is the status passed along with it.
    return runStatusTransition(DockerTransitionStatus.DELETING, agentApplication.deleteNetwork())
  }

  /**
   * A null config is passed unchanged to the agent.
   */
  override fun connectContainer(containerId: String, config: ContainerNetwork?): CompletableFuture<Unit> =
    agentApplication.connectContainer(containerId, config)

  override fun disconnectContainer(containerId: String): CompletableFuture<Unit> =
    agentApplication.disconnectContainer(containerId)

  companion object {
    // The status label is an empty string, so only the network icon identifies it.
    private val STATUS = DockerStatus.create(DockerIcons.Network) { "" }
    @NlsSafe private const val HOST = "host"
    @NlsSafe private const val BRIDGE = "bridge"
    @NlsSafe private const val NONE = "none"
  }
}

/**
 * trimIndent strips the shared leading whitespace, so the HTML starts at the html tag.
 */
private fun getTooltipText(network: Network): String =
  """
          <html>
              <b>${DockerBundle.message("DockerNetworkDetails.NetworkPropertiesEditor.property.id")}: </b>${network.id}<br/>
              <b>${DockerBundle.message("DockerNetworkDetails.NetworkPropertiesEditor.property.driver")}: </b>${network.driver}<br/>
              <b>${DockerBundle.message("DockerNetworkDetails.NetworkPropertiesEditor.property.scope")}: </b>${network.scope}<br/>
              <b>${DockerBundle.message("DockerNetworkDetails.NetworkPropertiesEditor.property.internal")}: </b>${network.internal}<br/>
              <b>${DockerBundle.message("DockerNetworkDetails.NetworkPropertiesEditor.property.attachable")}: </b>${network.isAttachable}<br/>
          </html>
        """.trimIndent()
