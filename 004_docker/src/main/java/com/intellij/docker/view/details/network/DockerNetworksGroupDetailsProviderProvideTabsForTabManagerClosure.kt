/*
 * Renders the provider's network model as rows, each with a status icon and a clickable name. On
 * each refresh it refills that model from the provider's network list.
 */
package com.intellij.docker.view.details.network

import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.docker.ui.utils.select
import com.intellij.docker.view.details.DockerAbstractDashboardTab
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.ui.SimpleTextAttributes

// Dashboard tab listing the networks of the group provided by the details provider.
class DockerNetworksGroupDetailsProviderProvideTabsForTabManagerClosure internal constructor(
  tabManager: DockerTabManager,
  private val provider: DockerNetworksGroupDetailsProvider,
  group: DockerGroupRuntime.NetworksGroup,
) : DockerAbstractDashboardTab<DockerGroupRuntime.NetworksGroup>(tabManager, group) {

  override fun createScaffold() = Scaffold {
    scrollableSegment {
      segment(provider.myModel) {
        setCellRenderer {
          icon = it.status.icon
          // Clicking a network's name selects that network.
          append(it.presentableName, SimpleTextAttributes.LINK_ATTRIBUTES) { select(it) }
        }
      }
    }
  }

  override fun onRefreshTab(selected: Boolean) {
    // Clearing before adding replaces the list wholesale, so no duplicates are left from an
    // earlier refresh. The model belongs to the provider, not to this tab.
    provider.myModel.clear()
    provider.myModel.addAll(provider.myNetworks)
  }
}
