/*
 * Shows the details of one Docker volume as two list segments: the containers attached to it and
 * its labels. Each segment is backed by a `DefaultListModel` that the scaffold renders.
 * `onRefreshTab` fills the label list on its first call only, and it re-syncs the container list
 * on every call.
 */
package com.intellij.docker.view.details.volume

import com.intellij.docker.agent.util.nullize
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerContainerRuntime
import com.intellij.docker.runtimes.DockerVolumeRuntime
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.docker.ui.scaffold.ScaffoldCellRenderer
import com.intellij.docker.ui.utils.asNlsSafe
import com.intellij.docker.ui.utils.select
import com.intellij.docker.view.details.DockerAbstractDashboardTab
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.ui.SimpleTextAttributes
import javax.swing.DefaultListModel

class DockerVolumeDashboardTab(tabManager: DockerTabManager, runtime: DockerVolumeRuntime) :
  DockerAbstractDashboardTab<DockerVolumeRuntime>(tabManager, runtime) {
  /**
   * Each segment renders the current contents of its model, so the refresh code below changes what
   * is shown only by editing these models.
   */
  override fun createScaffold(): Scaffold = Scaffold {

    segment(myContainersModel) {
      textFragment {
        append(DockerBundle.message("DockerNetworkDetails.ContainersEditor.title"),
               SimpleTextAttributes.GRAYED_ATTRIBUTES)
      }
      setCellRenderer { container: DockerContainerRuntime ->
        icon = container.status.icon
        // The container name is drawn as a link, and clicking it selects that container's runtime.
        append(container.presentableName,
               SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES) { select(container) }
      }
    }

    segment(myLabelsModel) {
      textFragment {
        append(DockerBundle.message("DockerRuntimeLabelsTab.tab.title"),
               SimpleTextAttributes.GRAYED_ATTRIBUTES)
      }
      // Each label is one key/value pair with the value in bold, so ("env", "prod") renders as
      // "env = prod".
      setCellRenderer { pair: Pair<String, String> ->
        append(pair.first.asNlsSafe())
        append(" = ")
        append(pair.second.asNlsSafe(),
               SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
      }
    }
  }

  private val myContainersModel = DefaultListModel<DockerContainerRuntime>()
  private val myLabelsModel = DefaultListModel<Pair<String, String>>()

  @Volatile
  private var myIsInitialized = false
  override fun onRefreshTab(selected: Boolean) {
    if (!myIsInitialized) {
      myIsInitialized = true
      // Labels are read once: a null label set gives an empty list, and later refreshes never
      // reload them.
      myLabelsModel.addAll(runtime.volume.getLabels()?.toList() ?: emptyList<Pair<String, String>>())
    }
    // Attached containers are re-checked on every refresh, whether or not the tab is selected.
    refreshAttachedToContainer()
  }

  private fun refreshAttachedToContainer() {
    val attachedToNow = runtime.attachedContainers.nullize()
    // When `nullize` yields null, the container list is emptied.
    if (attachedToNow == null) {
      myContainersModel.clear()
    }
    else {
      // The model is cleared and refilled only when `contains` reports false for the current
      // collection; otherwise it is left as it is.
      if (!myContainersModel.contains(attachedToNow)) {
        myContainersModel.clear()
        myContainersModel.addAll(attachedToNow)
      }
    }
  }
}
