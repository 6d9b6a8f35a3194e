/*
 * Builds the editors of every configurator concurrently in the given scope and wires each one into
 * the settings UI. Binary paths and the project-based context path are set on the configuration
 * first. Each task then registers its editors for disposal with the configurable, records a
 * ConfiguratorData entry and adds any executable editor as a card. The call returns once all tasks
 * have finished.
 */
package com.intellij.docker.settings

import com.intellij.docker.connection.DockerConnectionConfigurator
import com.intellij.docker.ui.utils.ComplementaryCardPanel
import com.intellij.docker.updateBinaryPaths
import com.intellij.openapi.util.CheckedDisposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.dsl.builder.Placeholder
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class DockerConnectionConfigurableCreateComponentConfigurePlaceHoldersClosure(
  private val configurable: DockerConnectionConfigurable,
  private val configurators: List<DockerConnectionConfigurator>,
  private val executablesPlaceHolderObject: ComplementaryCardPanel,
  private val mainPlaceholder: AtomicReference<Placeholder?>,
  private val mainPlaceholderDisposable: AtomicReference<CheckedDisposable?>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    configurable.configuration.updateBinaryPaths()
    configurable.myPathsPanelIsVisible.set(true)
    // This is null when there is no project or it has no file path, which leaves contextPath null.
    val projectFilePath = configurable.project?.projectFilePath?.let { Path.of(it) }
    configurable.configuration.contextPath = projectFilePath
    // Editors of all configurators are created concurrently; failed ones are skipped
    val taskList = configurators.mapIndexed { index, configurator ->
      configurable.myInProgressConfiguratorsSet.add(configurator.id)
      // Each id is marked in progress before its task is launched, so the set covers every
      // configurator that has not finished yet.
      scope.async {
        // A thrown exception becomes null, so it never reaches awaitAll and does not cancel
        // sibling tasks.
        val editors = runCatching {
          configurator.createEditors(configurable.myConfiguratorContext)
        }.getOrNull()
        // The id is removed on success and on failure alike, before the null check.
        configurable.myInProgressConfiguratorsSet.remove(configurator.id)
        if (editors == null) return@async
        Disposer.register(configurable, editors.editor)
        val radioButton = JBRadioButton(configurator.label)
        // Applicability alone decides whether the button can be chosen, and it also gates the
        // preselection.
        radioButton.isSelected = configurator.isShouldBeSelected(configurable.configuration) && configurator.isApplicableTo(configurable.configuration, configurable.project)
        radioButton.isEnabled = configurator.isApplicableTo(configurable.configuration, configurable.project)
        // The index keeps the configurator's position in the input list, because tasks may finish
        // in any order.
        val elem = ConfiguratorData(index, configurator, radioButton, editors.editor, editors.executableEditor)
        configurable.myContributedData[configurator.id] = elem
        editors.editor.resetFrom(configurable.configuration)
        val executableEditor = editors.executableEditor
        if (executableEditor != null) {
          Disposer.register(configurable, executableEditor)
          configurable.myContributedExecutableEditors[configurator.id] = executableEditor
          executablesPlaceHolderObject.addCard(executableEditor.component, false)
          executableEditor.resetFrom(configurable.configuration)
        }
        // Choosing this button shows this configurator's executable editor card.
        radioButton.addActionListener { configurable.updateCurrentExecutablesEditor(executablesPlaceHolderObject, elem) }
        // The placeholder is refilled after each finished configurator, so the view updates as
        // editors arrive.
        configurable.refillMainPlaceHolder(mainPlaceholder, mainPlaceholderDisposable, executablesPlaceHolderObject)
      }
    }
    taskList.awaitAll()
  }
}
