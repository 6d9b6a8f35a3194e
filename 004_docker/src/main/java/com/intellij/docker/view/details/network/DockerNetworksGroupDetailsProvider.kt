package com.intellij.docker.view.details.network

import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.runtimes.DockerNetworkRuntime
import com.intellij.docker.runtimes.DockerRuntimeDetailsProvider
import com.intellij.docker.view.details.DockerDetailsTab
import com.intellij.docker.view.details.DockerTabManager
import javax.swing.DefaultListModel

/** The details of the networks group: one dashboard listing the group's networks. */
class DockerNetworksGroupDetailsProvider(private val group: DockerGroupRuntime.NetworksGroup) : DockerRuntimeDetailsProvider {
  /** The rows the dashboard shows, refilled from [myNetworks] on each refresh of the tab. */
  val myModel: DefaultListModel<DockerNetworkRuntime> = DefaultListModel()

  /**
   * This is read from the group on every access, so it always reflects the current children.
   * myModel only catches up on a refresh.
   */
  val myNetworks: List<DockerNetworkRuntime>
    get() = group.children

  /**
   * The tab gets this provider, so it can refill myModel from myNetworks.
   */
  override fun provideTabsForTabManager(tabManager: DockerTabManager): List<DockerDetailsTab<*>> =
    listOf(DockerNetworksGroupDetailsProviderProvideTabsForTabManagerClosure(tabManager, this, group))
}
