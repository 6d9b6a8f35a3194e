/*
 * Shows the details of one Docker network as a dashboard tab with three segments: connected
 * containers, labels and IPAM configs, each backed by its own list model. createScaffold binds the
 * UI to these models, and onRefreshTab rebuilds their contents from runtime.network through
 * refreshIfNeeded. From the containers header, the user can connect a container through a dialog.
 * Each container row has a cancel action that disconnects that container.
 */
package com.intellij.docker.view.details.network

import com.github.dockerjava.api.model.Network
import com.intellij.docker.action.networks.showConnectNetworkDialogAndGetResult
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerNetworkRuntime
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.docker.ui.utils.asNlsSafe
import com.intellij.docker.ui.utils.dockerErrorNotification
import com.intellij.docker.ui.utils.refreshIfNeeded
import com.intellij.docker.ui.utils.select
import com.intellij.docker.utils.exceptionallyAsyncOnEdt
import com.intellij.docker.view.details.DockerAbstractDashboardTab
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.docker.view.details.appendStandardAddAction
import com.intellij.icons.AllIcons
import com.intellij.ui.SimpleTextAttributes
import javax.swing.DefaultListModel

internal class DockerNetworkDashboardTab(tabManager: DockerTabManager, runtime: DockerNetworkRuntime)
  : DockerAbstractDashboardTab<DockerNetworkRuntime>(tabManager, runtime) {

  /**
   * Each row pairs a resolved container runtime with its endpoint config in this network. The
   * model is filled only by onRefreshTab.
   */
  private val myContainersModel = DefaultListModel<ContainerCell>()
  private val myLabelsModel = DefaultListModel<Pair<String, String>>()
  private val myIpamModel = DefaultListModel<Network.Ipam.Config>()

  override fun createScaffold() = Scaffold {
    segment(myContainersModel) {
      textFragment {
        append(DockerBundle.message("DockerNetworkDetails.ContainersEditor.title"), SimpleTextAttributes.GRAYED_ATTRIBUTES)
        appendStandardAddAction {
          // A null result means the dialog was cancelled, so no connect call is made.
          val result = showConnectNetworkDialogAndGetResult(project,
                                                            runtime.context,
                                                            runtime.network)
          if (result != null) {
            // The connect call runs asynchronously, and only a failure is handled here, as an
            // error notification on the EDT.
            runtime.connectContainer(result).exceptionallyAsyncOnEdt { dockerErrorNotification(it) }
          }
        }
      }
      setCellRenderer {
        icon = it.container.status.icon
        // The leading slash in Docker names is stripped, so "/web" shows as "web". A missing name
        // shows as "<unknown>". Clicking the name selects that container.
        append(it.container.containerName?.removePrefix("/") ?: "<unknown>", SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES) {
          select(it.container)
        }
        append("  ")
        // Shows the IPv4 address, or the IPv6 address if there is none. The !! throws if the
        // endpoint config has neither.
        append(((it.config.ipv4Address ?: it.config.ipv6Address)!!), SimpleTextAttributes.GRAYED_ATTRIBUTES)
        action(AllIcons.Actions.Cancel, DockerBundle.message("DockerNetworkDetails.DockerNetworkDashboardTab.disconnect")) {
          // Disconnects by container id, the same key that onRefreshTab used to match this row.
          runtime.disconnectContainer(it.container.id)
        }
      }
    }
    segment(myLabelsModel) {
      textFragment {
        append(DockerBundle.message("DockerRuntimeLabelsTab.tab.title"), SimpleTextAttributes.GRAYED_ATTRIBUTES)
      }
      setCellRenderer {
        append(it.first.asNlsSafe())
        append(" = ")
        append(it.second.asNlsSafe(), SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
      }
    }
    segment(myIpamModel) {
      // IPAM settings (driver, subnet, gateway, range...)
      textFragment {
        append(DockerBundle.message("DockerNetworkDetails.IpamPropertiesEditor.title"), SimpleTextAttributes.GRAYED_ATTRIBUTES)
      }
      textFragment {
        // This fragment sits once above the config rows rather than in each row, since the driver
        // belongs to the whole network.
        append(DockerBundle.message("DockerNetworkDetails.DockerNetworkDashboardTab.driver") + ":",
               SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
        append(" " + runtime.network.driver, SimpleTextAttributes.REGULAR_ATTRIBUTES)
      }
      setCellRenderer {
        // Each field is appended only if it is present, with three spaces between pairs. For
        // example, a config with just a subnet and a gateway renders two label/value pairs and no
        // range or network entries.
        it.subnet?.let {
          append(DockerBundle.message("DockerNetworkDetails.DockerNetworkDashboardTab.subnet") + ":",
                 SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
          append(" " + it)
          append("   ")
        }
        it.gateway?.let {
          append(DockerBundle.message("DockerNetworkDetails.DockerNetworkDashboardTab.gateway") + ":",
                 SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
          append(" " + it)
          append("   ")
        }
        it.ipRange?.let {
          append(DockerBundle.message("DockerNetworkDetails.DockerNetworkDashboardTab.ip.range") + ":",
                 SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
          append(" " + it)
          append("   ")
        }
        it.networkID?.let {
          append(DockerBundle.message("DockerNetworkDetails.DockerNetworkDashboardTab.network") + ":",
                 SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
          append(" " + it)
        }
      }
    }
  }

  override fun onRefreshTab(selected: Boolean) {
    // Labels are turned into (key, value) pairs for the renderer. A null label map or null IPAM
    // config gives an empty set.
    val labels = runtime.network.labels?.toList()?.toSet() ?: setOf()
    val ipam = runtime.network.ipam?.config?.toSet() ?: setOf()
    // The network's containers map is keyed by container id. Each id is looked up by scanning
    // every runtime the manager holds for a DockerApplicationRuntime with that id.
    val containers = runtime.network.containers?.asSequence()?.mapNotNull {
      val id = it.key
      val config = it.value
      val container = runtime.context.runtimesManager.run { this.containers.values + images.values + networks.values + volumes.values }
        .filterIsInstance<DockerApplicationRuntime>()
        .firstOrNull { it.id == id }
      // An id with no matching runtime is dropped from the list instead of being shown as an
      // unknown row.
      ContainerCell(container ?: return@mapNotNull null, config)
    }?.toSet() ?: setOf()
    myContainersModel.refreshIfNeeded(containers)
    myIpamModel.refreshIfNeeded(ipam)
    myLabelsModel.refreshIfNeeded(labels)
  }
}
