/*
 * Edits a path mapping's engine-machine path and local path in two labelled, full-width text
 * fields. reset fills the fields, showing null paths as empty. isModified compares the untrimmed
 * texts with those same null-as-empty values. apply trims both texts and rejects the page if
 * either is blank, and only then writes both, so the mapping is never left half updated.
 */
package com.intellij.docker.settings

import com.intellij.docker.agent.settings.DockerPathMappingImpl
import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent
import javax.swing.JTextField

/**
 * Settings page for one path mapping of a connection: the engine machine's path and the local path it stands for.
 */
class DockerMappingConfigurable(private val project: Project?, private val mapping: DockerPathMappingImpl) : Configurable {
  private val myVirtualMachinePath = JTextField()
  private val myLocalPath = JTextField()

  override fun getDisplayName(): String = DockerBundle.message("configurable.DockerMappingConfigurable.display.name")

  override fun createComponent(): JComponent = panel {
    row { cell(myVirtualMachinePath).align(Align.FILL).label(DockerBundle.message("docker.path.mapping.editor.table.virtual.machine.path.header")) }
    row { cell(myLocalPath).align(Align.FILL).label(DockerBundle.message("docker.path.mapping.editor.table.local.path.header")) }
  }

  /**
   * A mapping whose paths are both null counts as unmodified while both fields are empty.
   */
  override fun isModified(): Boolean =
    myVirtualMachinePath.text != mapping.virtualMachinePath.orEmpty() || myLocalPath.text != mapping.localPath.orEmpty()

  override fun apply() {
    val vmPath = myVirtualMachinePath.text.trim()
    val localPath = myLocalPath.text.trim()
    // Both checks run before either assignment. For example, "/data" with a local path of "  "
    // throws, and both old values stay in place.
    if (vmPath.isEmpty() || localPath.isEmpty()) {
      throw ConfigurationException(DockerBundle.message("configurable.DockerMappingConfigurable.error.both.paths"))
    }
    mapping.virtualMachinePath = vmPath
    mapping.localPath = localPath
  }

  override fun reset() {
    myVirtualMachinePath.text = mapping.virtualMachinePath.orEmpty()
    myLocalPath.text = mapping.localPath.orEmpty()
  }
}
