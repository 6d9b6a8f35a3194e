package com.intellij.docker.view.details.container

import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerRuntimeDetailsProvider
import com.intellij.docker.view.details.DockerDetailsTab
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.openapi.diagnostic.Logger
import javax.swing.DefaultListModel

/** The details of the dev containers group: one dashboard listing the group's dev containers. */
class DockerDevcontainersGroupDetailsProvider(private val group: DockerGroupRuntime.DevcontainersGroup) : DockerRuntimeDetailsProvider {
  /** The rows the dashboard shows, refilled from [myContainers] on each refresh of the tab. */
  val myContainersModel: DefaultListModel<DockerApplicationRuntime> = DefaultListModel()

  /**
   * Read from the group on each access, not kept as a snapshot.
   */
  val myContainers: List<DockerApplicationRuntime>
    get() = group.children

  /**
   * A single dashboard tab, given this provider so it can reach the model and the list.
   */
  override fun provideTabsForTabManager(tabManager: DockerTabManager): List<DockerDetailsTab<*>> =
    listOf(DockerDevcontainersGroupDetailsProviderProvideTabsForTabManagerClosure(tabManager, this, group))

  companion object {
    // One logger for this class, shared by all its instances.
    internal val logger: Logger = Logger.getInstance(DockerDevcontainersGroupDetailsProvider::class.java)
  }
}
