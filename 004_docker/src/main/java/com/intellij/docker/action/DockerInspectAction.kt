/*
 * Provides the Docker inspect action for service view items. `update` shows it only for image,
 * volume, network and container targets. `actionPerformed` fetches the runtime's inspect JSON
 * under a time limit, re-indents it with Jackson and passes it to `ShowAsJsonConsumer`. That class
 * writes the text into a details editor tab, reusing the runtime's existing tab with the same
 * title or creating one. When the guarded block reports failure, the output is fetched again and
 * shown unformatted.
 */
package com.intellij.docker.action

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.docker.runtimes.DockerNetworkRuntime
import com.intellij.docker.runtimes.DockerPhysicalRuntime
import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.runtimes.DockerVolumeRuntime
import com.intellij.docker.utils.awaitOnIO
import com.intellij.docker.view.details.DockerDetailsTab
import com.intellij.docker.view.details.EditorTextFieldTab
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.lang.Language
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorSettings
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.project.Project
import kotlinx.coroutines.withTimeout

internal class DockerInspectAction : DockerRuntimeAsyncAction() {

  /**
   * Each supported subtype sets its own description text; a target of any other `DockerRuntime`
   * subtype, or no target at all, hides and disables the action.
   */
  override fun update(e: AnActionEvent) {
    val presentation = e.getPresentation()
    val target: DockerRuntime? = ServiceViewActionUtils.getTarget<DockerRuntime?>(e, DockerRuntime::class.java)
    if (target != null) {
      if (target is DockerImageRuntime) {
        presentation.setEnabledAndVisible(true)
        presentation.setDescription(DockerBundle.message("InspectDockerAction.description.image"))
      }
      else if (target is DockerVolumeRuntime) {
        presentation.setEnabledAndVisible(true)
        presentation.setDescription(DockerBundle.message("InspectDockerAction.description.volume"))
      }
      else if (target is DockerNetworkRuntime) {
        presentation.setEnabledAndVisible(true)
        presentation.setDescription(DockerBundle.message("InspectDockerAction.description.network"))
      }
      else if (target is DockerApplicationRuntime) {
        presentation.setEnabledAndVisible(true)
        presentation.setDescription(DockerBundle.message("InspectDockerAction.description.container"))
      }
      else {
        presentation.setEnabledAndVisible(false)
      }
    }
    else {
      presentation.setEnabledAndVisible(false)
    }
  }

  /**
   * Updates run on a background thread, and `update` only reads the selected target and sets
   * presentation fields.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    // Only `DockerPhysicalRuntime` targets can be inspected; for any other selection the action
    // returns without doing anything.
    @Suppress("unchecked_cast")
    val runtime = ServiceViewActionUtils.getTarget<DockerPhysicalRuntime<*>?>(e, DockerPhysicalRuntime::class.java) as? DockerPhysicalRuntime<*> ?: return

    safeCatching {
      // The fetch is limited to 10000 ms, and `withTimeout` throws if that limit is exceeded.
      val json = withTimeout(10000L) {
        inspectJsonSuspending(runtime)
      }
      val objectMapper = ObjectMapper()
      val showAsJsonConsumer = ShowAsJsonConsumer(project, runtime, DockerBundle.message("InspectDockerAction.tab.title"))
      try {
        // Parsing with `readTree` and writing back through the default pretty printer turns
        // compact text such as `{"Id":"x"}` into indented, multi-line JSON.
        val preparedText = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(objectMapper.readTree(json))
        showAsJsonConsumer.showAsJsonEditor(preparedText)
      }
      catch (e: JsonProcessingException) {
        // A parse failure is caught here, so it is only logged, no tab is shown, and it never
        // reaches the raw-output fallback below.
        LOG.error(e)
      }
    }.onFailure { _ ->
      // Fall back to showing the raw inspection output as is
      val json = runtime.inspectJson().awaitOnIO()
      val showAsJsonConsumer = ShowAsJsonConsumer(project, runtime, DockerBundle.message("InspectDockerAction.tab.title"))
      showAsJsonConsumer.showAsJsonEditor(json)
    }
  }

  class ShowAsJsonConsumer(private val project: Project,
                           private val runtime: DockerPhysicalRuntime<*>,
                           val tabTitle: String) {

    /**
     * A disposed project means there is no UI to update, so nothing is shown.
     */
    fun showAsJsonEditor(preparedText: String) {
      if (project.isDisposed) {
        return
      }
      val tabManager = runtime.tabManager
      // Matching by title lets a repeated inspect overwrite and reselect the existing tab instead
      // of opening a duplicate.
      val foundTab = tabManager.findTab { tab: DockerDetailsTab<*> -> this.isMatchingTab(tab) }
      if (foundTab is EditorTextFieldTab) {
        foundTab.setEditorText(preparedText)
        tabManager.selectContent(foundTab.content)
      }
      else {
        // The title is supplied lazily from `tabTitle`, and the editor shows line numbers and a
        // folding outline.
        val showAsJsonTab = EditorTextFieldTab(tabManager,
                                               this.runtime,
                                               {
                                                 this.tabTitle
                                               },
                                               findEditorLanguage(), true,
                                               { settings: EditorSettings ->
                                                 settings.lineNumbersShown = true
                                                 settings.foldingOutlineShown = true
                                               })
        showAsJsonTab.setEditorText(preparedText)
        tabManager.addTab(showAsJsonTab)
        tabManager.selectContent(showAsJsonTab.content)
      }
    }

    private fun isMatchingTab(tab: DockerDetailsTab<*>): Boolean {
      // The tab's current title value is compared, so a renamed tab is no longer reused.
      return tab is EditorTextFieldTab && tab.title.get() == this.tabTitle
    }

    companion object {
      private fun findEditorLanguage(): Language {
        // Plain text is used when no language with the ID `JSON` is registered.
        return Language.findLanguageByID("JSON") ?: PlainTextLanguage.INSTANCE
      }
    }
  }

  companion object {
    /**
     * This logger records JSON processing errors raised while re-indenting the inspect output.
     */
    private val LOG = Logger.getInstance(
      DockerInspectAction::class.java)
  }
}
