package com.intellij.docker.deployment.ui

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.getSourceFile
import com.intellij.docker.resolvePath
import com.intellij.openapi.project.Project
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JComboBox
import javax.swing.JTextField
import kotlin.io.path.name
import kotlin.streams.asSequence

/**
 * The Dockerfile and the build context folder of a Dockerfile configuration. The context folder defaults to the
 * Dockerfile's folder; [contextFolderListener] hears the folder the build will use whenever either field changes.
 */
class DockerFileAndContextFolderUI(private val project: Project) {
  var contextFolderListener: (File) -> Unit = {}
  val sourcePathCombo = DockerDeploymentSourcePathCombo(project).also { combo -> combo.addActionListener { fireContextFolder() } }
  val contextFolderField = ContextFolderField(project).also { it.addActionListener { fireContextFolder() } }

  private fun fireContextFolder() {
    val folder = contextFolderField.text.takeIf { it.isNotBlank() }?.let { resolvePath(project, it) }
                 ?: sourcePathCombo.valueToApply?.let { resolvePath(project, it) }?.parent
    folder?.let { contextFolderListener(it.toFile()) }
  }

  /** The build context folder, as typed (relative to the project folder, or absolute). */
  class ContextFolderField(private val project: Project) : JTextField() {
    fun resetUiFrom(model: DockerDeploymentConfiguration) {
      text = model.contextFolderPath ?: defaultFolder(project, model).orEmpty()
    }

    /** Stores the folder; the Dockerfile's own folder is stored as no folder (the default follows the Dockerfile). */
    fun applyUiTo(model: DockerDeploymentConfiguration) {
      model.contextFolderPath = text.trim().takeIf { it.isNotEmpty() && resolvePath(project, it) != defaultPath(project, model) }
    }

    companion object {
      private fun defaultPath(project: Project, model: DockerDeploymentConfiguration): Path? =
        getSourceFile(project, model)?.toPath()?.normalize()?.parent

      private fun defaultFolder(project: Project, model: DockerDeploymentConfiguration): String? =
        model.sourceFilePath?.let { File(it).parent ?: "." }

      /** Whether the configuration builds in the Dockerfile's own folder. */
      fun hasDefaultValue(project: Project, model: DockerDeploymentConfiguration): Boolean =
        model.contextFolderPath.isNullOrBlank() || resolvePath(project, model.contextFolderPath!!)?.normalize() == defaultPath(project, model)
    }
  }
}

/** The Dockerfile of a configuration: typed, or chosen from the Dockerfiles of the project folder. */
class DockerDeploymentSourcePathCombo(private val project: Project) : JComboBox<String>() {
  init {
    isEditable = true
    project.basePath?.let { Path.of(it) }?.takeIf { Files.isDirectory(it) }?.let { base ->
      Files.walk(base, 3).use { paths ->
        paths.asSequence().filter { Files.isRegularFile(it) && it.name.contains("Dockerfile", ignoreCase = true) }
          .map { base.relativize(it).toString() }.sorted().toList()
      }.forEach { addItem(it) }
    }
  }

  /** The path the configuration will store: what is typed, or null when nothing is. */
  val valueToApply: String? get() = selectedItem?.toString()?.trim()?.takeIf { it.isNotEmpty() }

  fun resetUiFrom(model: DockerDeploymentConfiguration) {
    selectedItem = model.sourceFilePath
  }

  fun applyUiTo(model: DockerDeploymentConfiguration) {
    model.sourceFilePath = valueToApply
  }
}
