/*
 * Builds the dashboard tab for a group of containers: one scrollable list backed by the provider's
 * shared containers model. Each row shows the container's status icon and its name as a link. When
 * an image is known, the row adds an arrow and the image name as a second link. onRefreshTab
 * refills that model from the provider's container collection, so the list shows whatever the last
 * refresh copied in.
 */
package com.intellij.docker.view.details.container

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.docker.ui.utils.select
import com.intellij.docker.utils.image
import com.intellij.docker.view.details.DockerAbstractDashboardTab
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.ui.SimpleTextAttributes

class DockerContainersGroupDetailsProviderProvideTabsForTabManagerClosure(tabManager: DockerTabManager,
                                                                          private val provider: DockerContainersGroupDetailsProvider,
                                                                          group: DockerGroupRuntime.ContainersGroup) : DockerAbstractDashboardTab<DockerGroupRuntime.ContainersGroup>(tabManager, group) {
  override fun createScaffold() = Scaffold {
    scrollableSegment {
      segment(provider.myContainersModel) {
        setCellRenderer { container: DockerApplicationRuntime ->
          icon = container.status.icon
          append(container.presentableName, SimpleTextAttributes.LINK_ATTRIBUTES) {
            select(container)
          }
          val image = container.image
          // With no image, the row ends after the name link and this renderer sets no tooltip.
          if (image != null) {
            val imageName = image.presentableName
            // the tooltip is HTML, so angle brackets in the image name are escaped
            val escapedName = imageName.map {
              when (it) {
                '<' -> "&lt;"
                '>' -> "&gt;"
                else -> it
              }
            }.joinToString(separator = "")
            // Only the tooltip gets the escaped form; the visible image link keeps the raw text,
            // so an image named a<b> appears as a&lt;b&gt; in the tooltip alone.
            toolTipText = DockerBundle.message("DockerContainersGroupDetailsProvider.node.tooltip", container.presentableName, escapedName)
            appendSpace()
            append("\u2190", SimpleTextAttributes.GRAYED_ATTRIBUTES)
            appendSpace()
            append(imageName, SimpleTextAttributes.LINK_ATTRIBUTES) {
              select(image)
            }
          }
        }
      }
    }
  }

  override fun onRefreshTab(selected: Boolean) {
    // Clearing before addAll replaces the model's contents instead of appending, so repeated
    // refreshes do not pile up duplicate rows; the selected flag is not used here.
    provider.myContainersModel.clear()
    provider.myContainersModel.addAll(provider.myContainers)
  }
}
