/*
 * Renders a Docker volumes group as one scrollable list with one row per volume. The rows come
 * from the provider's shared `myModel`, and each refresh copies the provider's `myVolumes` into
 * it. Each row links to its volume and to every container attached to it, and its tooltip names
 * those containers.
 */
package com.intellij.docker.view.details.volume

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.runtimes.DockerVolumeRuntime
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.docker.ui.scaffold.ScaffoldCellRenderer
import com.intellij.docker.ui.utils.select
import com.intellij.docker.view.details.DockerAbstractDashboardTab
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.ui.SimpleTextAttributes

class DockerVolumesGroupDetailsProviderProvideTabsForTabManagerClosure(
  tabManager: DockerTabManager,
  private val provider: DockerVolumesGroupDetailsProvider,
  group: DockerGroupRuntime.VolumesGroup
) : DockerAbstractDashboardTab<DockerGroupRuntime.VolumesGroup>(tabManager, group) {

  override fun createScaffold(): Scaffold = Scaffold {
    scrollableSegment {
      segment(provider.myModel) {
        setCellRenderer { volume: DockerVolumeRuntime ->

          icon = volume.status.icon
          append(volume.presentableName,
                 SimpleTextAttributes.LINK_ATTRIBUTES) { select(volume) }

          // `orEmpty` treats a null container list as empty, so the tooltip gets an empty string
          // and no arrow is drawn.
          val containers = volume.attachedContainers.orEmpty()
          val containersString = containers.joinToString(", ") { it.presentableName }
          val tooltip = DockerBundle.message("DockerVolumesGroupDetailsProvider.node.tooltip", volume.presentableName, containersString)
          toolTipText = tooltip

          if (containers.isNotEmpty()) {
            appendSpace()
            append("←", SimpleTextAttributes.GRAYED_ATTRIBUTES)
            appendSpace()
            // A comma goes after every container except the last, so containers [a, b] render as
            // "vol ← a, b".
            containers.forEachIndexed { index, container ->
              append(container.presentableName,
                     SimpleTextAttributes.LINK_ATTRIBUTES) { select(container) }
              if (index != containers.size - 1) {
                append(", ")
              }
            }
          }
        }
      }
    }
  }

  /**
   * Each refresh replaces the whole list with `provider.myVolumes` and ignores `selected`; the
   * model belongs to the provider, so anything else bound to it sees the new contents too.
   */
  override fun onRefreshTab(selected: Boolean) {
    // Update content of the model
    provider.myModel.clear()
    provider.myModel.addAll(provider.myVolumes)
  }
}
