/*
 * Concrete image runtime that the dashboard uses. It deletes the image through a status transition
 * and builds the header segment with the image's tag, id, age, size and platform, plus its buttons
 * and menu actions. It pushes to a repository through a progress task that posts notifications.
 * The header reads the current agent image through the helpers in the companion file, so it
 * follows any replacement of `agentApplication`.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.DockerIcons
import com.intellij.docker.DockerTransitionStatus
import com.intellij.docker.agent.DockerAgentImage
import com.intellij.docker.agent.DockerAgentRepositoryConfig
import com.intellij.docker.agent.util.DockerUtil
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.registry.DockerAgentProgressTaskExecutor
import com.intellij.docker.registry.DockerAgentRepositoryConfigImpl
import com.intellij.docker.registry.DockerRepositoryModel
import com.intellij.docker.runtimes.presentation.DockerImageRuntimeImplPresentationInterface
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.docker.ui.scaffold.additionalAction
import com.intellij.docker.ui.scaffold.button
import com.intellij.docker.view.details.shortenDockerId
import com.intellij.docker.view.details.image.DockerRuntimeLabelsTab
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project
import com.intellij.ui.SimpleTextAttributes
import java.util.concurrent.CompletableFuture

@Suppress("UnstableApiUsage")
open class DockerImageRuntimeImpl(
  context: DockerRuntimeContext,
  agentApplication: DockerAgentImage,
  project: Project,
) : DockerImageRuntime(context, agentApplication, project), DockerImageRuntimeImplPresentationInterface {
  /**
   * The agent delete call starts while the arguments are evaluated. Its future is then tracked
   * under the DELETING transition status.
   */
  override fun deleteImage(): CompletableFuture<Unit> =
    runStatusTransition(DockerTransitionStatus.DELETING, agentApplication.deleteImage())

  override fun getHeaderComponent(scaffold: Scaffold): Scaffold.SimpleSegment =
    scaffold.segment {
      textFragment {
        icon = DockerIcons.SingleImage
        // The shortest repository tag, or an empty string for an untagged image.
        append(mainTag(), SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
        append("   ", SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
        append(
          shortenDockerId(id),
          SimpleTextAttributes.GRAYED_ATTRIBUTES,
        )
        // Null when the image has no creation time. In that case the spacer is skipped as well.
        imageCreatedAgo()?.let { createdAgo ->
          append("   ", SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
          // Reproducible images carry a pinned creation time, so a placeholder label is shown
          // instead of a misleading age. The label is rendered as a link to documentation in the
          // browser.
          if (createdAgo == REPRODUCIBLE_IMAGE_LABEL) {
            append(createdAgo, SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES) {
              BrowserUtil.browse("https://buildpacks.io/docs/features/reproducibility/")
            }
          }
          else {
            append(createdAgo, SimpleTextAttributes.GRAYED_ATTRIBUTES)
          }
        }

        imageDisplaySize()?.let {
          append("   ", SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
          append(
            it,
            SimpleTextAttributes.GRAYED_ATTRIBUTES,
          )
        }

        // The visible id is shortened, so the tooltip carries the full id.
        toolTipText = id
      }

      // The platform fragment appears only when both OS and architecture are known.
      if (agentApplication.os != null && agentApplication.arch != null) {
        textFragment {
          append(
            "${agentApplication.os}/${agentApplication.arch}",
            SimpleTextAttributes.GRAYED_ITALIC_ATTRIBUTES,
          )
        }
      }

      // Buttons and additional actions refer to registered action ids. Some also pass a localized
      // label.
      button(DockerBundle.message("DockerImageDashboardTab.action.create.container"), "Docker.RemoteServers.CreateContainer")
      button("Docker.RemoteServers.ShowImageLayers")
      button(DockerBundle.message("DockerImageDashboardTab.action.push.image"), "Docker.RemoteServers.PushImage")

      additionalAction("Docker.RemoteServers.CopyImageId")
      additionalAction("Docker.RemoteServers.InspectContainerOrImage")
      additionalAction(DockerBundle.message("DockerImageDashboardTab.action.show.labels"), AllIcons.Actions.Annotate) {
        // An existing labels tab is reused, so repeated clicks do not add duplicate tabs. The
        // first tab of any `DockerRuntimeLabelsTab` type matches.
        val existingLabelsTab = tabManager.findTab {
          it is DockerRuntimeLabelsTab<*>
        }
        // The labels supplier casts the runtime it receives to `DockerImageRuntimeImpl` and reads
        // the labels of its current image.
        val labelsTab = existingLabelsTab ?: DockerRuntimeLabelsTab(tabManager, this@DockerImageRuntimeImpl, true) {
          (it as DockerImageRuntimeImpl).image.labels
        }.also {
          tabManager.addTab(it)
        }

        // The tab's content is selected whether it was just created or already existed.
        labelsTab.content.let(tabManager::selectContent)
      }
    }


  override fun push(
    project: Project,
    repositoryModel: DockerRepositoryModel,
  ): CompletableFuture<Unit> {
    // The qualified tag from this config names the target in both the progress and the success
    // messages.
    val repositoryConfig: DockerAgentRepositoryConfig = DockerAgentRepositoryConfigImpl(repositoryModel)
    val qualifiedReference = repositoryConfig.getQualifiedTag()

    // The agent push receives the executor's callback, which it uses to report progress while the
    // task runs.
    return DockerAgentProgressTaskExecutor.getInstance()
      .performAsyncWithNotification(
        project,
        DockerBundle.message("DockerApplicationRuntime.progress.message.pushing", qualifiedReference),
        DockerBundle.message("DockerApplicationRuntime.progress.message.pushed.successfully", qualifiedReference),
      ) { callback ->
        agentApplication.pushImage(repositoryConfig, callback)
      }
  }

  override fun toString(): String {
    val shortId = DockerUtil.shortedId(id)
    // Debug form. For example, hash 1b6d3586 gives "@1b6d3586 id: <short id>, [IMG]:
    // [app:latest]".
    return "@${Integer.toHexString(hashCode())} id: $shortId, [IMG]: $imageRepoTags"
  }
}
