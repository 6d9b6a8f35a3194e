/*
 * Shows a Docker image's details as two list segments: its repo tags and the containers whose
 * image id matches it. createScaffold binds each segment to a sorted model and sets how rows
 * render and which actions they offer. onRefreshTab refills both models from the runtime, so the
 * rendered rows reflect the last refresh. Adding a tag runs through a command-line style dialog
 * and the Docker client, while pushing and removing tags run asynchronously.
 */
package com.intellij.docker.view.details.image

import com.intellij.docker.DockerIcons
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.registry.showPushImageDialog
import com.intellij.docker.runtimes.DockerContainerRuntime
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.docker.runtimes.launch
import com.intellij.docker.ui.components.ComboBoxWithAutoCompletion
import com.intellij.docker.ui.fragmentedDialog.FragmentedDialog
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.docker.ui.utils.asNlsSafe
import com.intellij.docker.ui.utils.nlsSafe
import com.intellij.docker.ui.utils.refreshIfNeeded
import com.intellij.docker.ui.utils.select
import com.intellij.docker.utils.MutablePair
import com.intellij.docker.view.details.DockerAbstractDashboardTab
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.docker.view.details.addStandardRemoveAction
import com.intellij.docker.view.details.appendStandardAddAction
import com.intellij.docker.view.details.shortenDockerId
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.SortedListModel
import com.intellij.ui.components.JBTextField
import kotlinx.coroutines.launch

class DockerImageDashboardTab(tabManager: DockerTabManager, runtime: DockerImageRuntime) : DockerAbstractDashboardTab<DockerImageRuntime>(tabManager, runtime) {

  /**
   * Model containing list of image's repo tags.
   */
  private val myTagsModel: SortedListModel<String> = SortedListModel<String>(Comparator { s1: String, s2: String -> Integer.compare(s1.length, s2.length) })

  /**
   * Model containing containers using given image.
   */
  private val myContainersModel: SortedListModel<DockerContainerRuntime> = SortedListModel(DockerImageDashboardTabSpecialInlinedCompareByDescendingClosure())

  override fun createScaffold(): Scaffold {
    return Scaffold {
      segment(myTagsModel) {
        textFragment {
          append(DockerBundle.message("DockerImageDashboardTab.segment.tags"), SimpleTextAttributes.GRAYED_ATTRIBUTES)
          appendStandardAddAction { onAddTagAction() }
        }
        // Image tags
        cellRenderer = { repoTag ->
          icon = DockerIcons.SingleImage
          append(repoTag.asNlsSafe())
          if (myTagsModel.size != 0 && repoTag == myTagsModel.get(0)) {
            // The tags model sorts by length ascending, so the shortest tag is marked as main; for
            // example, "app:1" wins over "registry/app:latest".
            append(" ")
            append(DockerBundle.message("DockerImageDashboardTab.tag.main"), SimpleTextAttributes.GRAYED_ATTRIBUTES)
          }
          action(DockerIcons.PushImage, DockerBundle.message("DockerImageDashboardTab.action.push.image")) {
            val model = showPushImageDialog(repoTag, runtime.project)
            // A null model means the push dialog was cancelled, so nothing is pushed.
            if (model != null) {
              runtime.push(project, model).thenRun {
                // This work is started only after the push future completes.
                DockerMainCoroutineScopeHolder.getInstance().launch(block = DockerImageDashboardTabCreateScaffoldClosure1x1x2x1x1x1(model))
              }
            }
          }
          // Do not offer to remove the last tag
          if (myTagsModel.size > 1) {
            // The tag count is checked each time a row renders, so the remove action appears only
            // while the model holds at least two tags.
            addStandardRemoveAction {
              runtime.context.launch(block = DockerImageDashboardTabCreateScaffoldClosure1x1x2x2x1(this@DockerImageDashboardTab, repoTag))
            }
          }
        }
      }
      segment(myContainersModel) {
        textFragment {
          append(DockerBundle.message("DockerImageDashboardTab.segment.containers"), SimpleTextAttributes.GRAYED_ATTRIBUTES)
        }
        cellRenderer = { container ->
          icon = container.status.icon
          val containerName = displayName(container)
          if (containerName != null) {
            // Named containers render as a link, and clicking the link calls select with that
            // container.
            append(containerName, SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES) { select(container) }
          }
          else {
            // Containers without a name fall back to their shortened id, shown grayed.
            append(displayId(container), SimpleTextAttributes.GRAYED_ATTRIBUTES)
          }
        }
      }
    }
  }

  private fun onAddTagAction() {
    val repoTags = runtime.imageRepoTags.filter { it != "<none>:<none>" }
    // The dialog model starts with an empty repository. The tag is prefilled from the first
    // remaining tag's text after its last colon, so "host:5000/app:1.2" gives "1.2". It falls back
    // to "latest" when no tags remain.
    val result = FragmentedDialog.Commandline(
      null,
      title = DockerBundle.message("DockerImageDashboardTab.tag.image.dialog.title"),
      command = "docker tag".asNlsSafe(),
      okButtonText = DockerBundle.message("DockerImageDashboardTab.tag.image.dialog.button"),
      value = MutablePair("", repoTags.firstOrNull()?.substringAfterLast(":") ?: "latest"),
      optionBuilders = {
        val repositories = repoTags.map { it.substringBeforeLast(":") }
        val repositoryComboBox = ComboBoxWithAutoCompletion(
          CollectionComboBoxModel(repositories),
          project,
          DockerBundle.message("DockerImageDashboardTab.tag.image.dialog.field.repository")
        )
        staticComboBox(repositoryComboBox) {
          // Typed text takes precedence over the selected item. If both are absent, the value
          // becomes empty, which the validation below rejects.
          apply = { c, m -> m.first = c.text ?: c.selectedItem?.toString() ?: "" }
          validation = { _, m ->
            if (m.first.isBlank()) {
              ValidationInfo(DockerBundle.message("PushImageConfigurable.error.repository.required"))
            } else null
          }
        }
        staticText(JBTextField()) {
          emptyText = DockerBundle.message("DockerImageDashboardTab.tag.image.dialog.field.tag")
          apply = { c, m -> m.second = c.text }
          init = { c, m -> c.text = m.second }
          validation = { _, m ->
            if (m.second.isBlank()) {
              ValidationInfo(DockerBundle.message("PushImageConfigurable.error.tag.required"))
            } else null
          }
        }
      }
    ).showAndGet() ?: return
    // showAndGet returns null on cancel, which returns early above. Otherwise the tag command is
    // executed and then closed by use, and any failure propagates to the caller.
    runtime.context.agent.dockerClient.tagImageCmd(runtime.image.id, result.first, result.second).use { it.exec() }
  }

  suspend fun onRemoveTagAction(repoTag: String) {
    // Docker rmi is given the repo tag rather than the image id, so this targets that tag's
    // reference.
    runtime.context.agent.cliFacade.docker().rmi(repoTag)
  }

  override fun onRefreshTab(selected: Boolean) {

    // Only containers whose imageId equals this image's id are kept. Collecting them into a set
    // drops duplicates before the model is refreshed.
    myContainersModel.refreshIfNeeded(
      runtime.context
        .runtimesManager
        .containers
        .values
        .filter { it.imageId == runtime.id }
        .toSet())

    // Tags are reloaded on every refresh, which also re-evaluates which tag renders as main and
    // whether remove is offered.
    myTagsModel.refreshIfNeeded(runtime.imageRepoTags)
  }

  companion object {

    internal fun displayName(container: DockerContainerRuntime): String? {
      // Docker reports container names with a leading slash, so "/web" is displayed as "web". A
      // null name stays null, which makes the renderer fall back to the id.
      return container.agentApplication.containerName?.removePrefix("/")
    }

    /**
     * The full container id is shortened before display and marked NLS-safe, since it is not a
     * translatable message.
     */
    internal fun displayId(container: DockerContainerRuntime): String = shortenDockerId(container.agentApplication.containerId).nlsSafe()
  }
}
