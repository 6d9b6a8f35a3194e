/*
 * Builds a details tab that lists a runtime's labels as name and value rows in a properties table.
 * The labels are fetched from the supplied producer each time the component is created. A null
 * result is shown as an empty table, so the tab never fails for a runtime that has no labels.
 */
package com.intellij.docker.view.details.image

import com.intellij.docker.i18n.DockerBundle.message
import com.intellij.docker.i18n.DockerBundle.messagePointer
import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.view.details.DockerDetailsTab
import com.intellij.docker.view.details.DockerPropertiesRuntimeEditorBase
import com.intellij.docker.view.details.DockerTabManager
import java.util.function.Supplier
import javax.swing.JComponent

/**
 * Docker runtime "labels" tab. Tab that shows all labels for given runtime in a table
 */
class DockerRuntimeLabelsTab<R : DockerRuntime>(
  tabManager: DockerTabManager,
  runtime: R,
  override val isClosable: Boolean = false,
  private val labelsProducer: (R) -> Map<String, String>?
) : DockerDetailsTab<R>(tabManager, runtime, null) {

  override val title: Supplier<String> = messagePointer("DockerRuntimeLabelsTab.tab.title")


  override fun createComponent(): JComponent = LabelsTableEditor(labelsProducer(runtime) ?: emptyMap()).component

  override fun dispose() {}

  private class LabelsTableEditor(labels: Map<String, String>)
    : DockerPropertiesRuntimeEditorBase(message("DockerRuntimeLabelsTab.tab.title")) {
    init {
      // Rows follow the map's iteration order, and each label name appears once because map keys
      // are unique.
      labels.forEach { (name, value) -> addRow(name, value) }
    }
  }
}
