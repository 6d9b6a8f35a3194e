/*
 * Concrete volume runtime that builds the volume's header: its name, an in-use marker, its driver,
 * and inspect and remove buttons. A name that is a bare 64-character hex digest is shortened and
 * greyed, with the full name in the tooltip. Deletion runs the agent's delete under a DELETING
 * transition status.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.DockerTransitionStatus
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.presentation.DockerVolumeRuntimeImplPresentationInterface
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.docker.ui.scaffold.button
import com.intellij.docker.utils.isInUse
import com.intellij.docker.view.details.shortenDockerId
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.ui.SimpleTextAttributes
import java.util.concurrent.CompletableFuture

class DockerVolumeRuntimeImpl(context: DockerRuntimeContext,
                              agentApplication: DockerAgentVolume,
                              project: Project)
  : DockerVolumeRuntime(context, agentApplication, project), DockerVolumeRuntimeImplPresentationInterface {

  companion object {
    /**
     * True only for exactly 64 lowercase hex characters, since matches requires the whole string
     * to match, so uppercase digests are shown as ordinary bold names.
     */
    private fun String.isSha256(): Boolean = isNotEmpty() && SHA256.matches(this)
    private val SHA256 = Regex("[0-9a-f]{64}")
  }

  override fun getHeaderComponent(scaffold: Scaffold): Scaffold.SimpleSegment {
    return scaffold.segment {
      textFragment {
        val isInUse = this@DockerVolumeRuntimeImpl.isInUse()
        icon = status.icon
        // A null name adds no text at all, leaving only the icon and the in-use marker if there is
        // one.
        volume.name?.let { name ->
          if (name.isSha256()) {
            append(shortenDockerId(name), SimpleTextAttributes.GRAYED_ATTRIBUTES)
            toolTipText = name
          }
          else {
            append(name, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
          }
        }
        if (isInUse) {
          append("  " + DockerBundle.message("DockerVolumeDashboardTab.in.use"), SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
        }
      }
      textFragment {
        // A null or empty driver leaves this fragment without any text.
        val driver = volume.driver ?: ""
        if (driver.isNotEmpty()) {
          append(DockerBundle.message("DockerVolumeDetails.VolumePropertiesEditor.property.driver"),
                 SimpleTextAttributes.GRAYED_ATTRIBUTES)
          append("   $driver", SimpleTextAttributes.REGULAR_ATTRIBUTES)
        }
      }
      button(actionId = "Docker.RemoteServers.InspectContainerOrImage")
      button(AllIcons.Actions.GC, DockerBundle.message("DockerAbstractDashboardTab.action.remove.hint"), "Docker.RemoteServers.DeleteVolume")
    }
  }

  override fun deleteVolume(): CompletableFuture<Unit> {
    // The agent's delete is started here, as an argument, before runStatusTransition receives its
    // future.
    return runStatusTransition(DockerTransitionStatus.DELETING, agentApplication.deleteVolume())
  }

}
