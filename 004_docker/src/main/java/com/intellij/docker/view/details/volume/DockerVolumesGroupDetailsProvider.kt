package com.intellij.docker.view.details.volume

import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.runtimes.DockerVolumeRuntime
import com.intellij.docker.runtimes.DockerRuntimeDetailsProvider
import com.intellij.docker.view.details.DockerDetailsTab
import com.intellij.docker.view.details.DockerTabManager
import javax.swing.DefaultListModel

/** The details of the volumes group: one dashboard listing the group's volumes. */
class DockerVolumesGroupDetailsProvider(private val group: DockerGroupRuntime.VolumesGroup) : DockerRuntimeDetailsProvider {
  /** The rows the dashboard shows, refilled from [myVolumes] on each refresh of the tab. */
  val myModel: DefaultListModel<DockerVolumeRuntime> = DefaultListModel()

  /**
   * This is read from the group on every access, so it always reflects the current children.
   * myModel only catches up on a refresh.
   */
  val myVolumes: List<DockerVolumeRuntime>
    get() = group.children

  /**
   * The tab gets this provider, so it can refill myModel from myVolumes.
   */
  override fun provideTabsForTabManager(tabManager: DockerTabManager): List<DockerDetailsTab<*>> =
    listOf(DockerVolumesGroupDetailsProviderProvideTabsForTabManagerClosure(tabManager, this, group))
}
