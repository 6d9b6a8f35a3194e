package com.intellij.docker.deployment.ui

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.agent.cli.model.DockerBuildCliValidator
import com.intellij.docker.agent.cli.model.DockerRunCliParser
import com.intellij.docker.agent.cli.model.ParsedCliOptions
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.ui.components.fields.ExpandableTextField
import com.intellij.util.execution.ParametersListUtil
import java.io.File

/**
 * Command-line options typed into a run configuration (`docker run` or `docker build` options), as one line. It is a
 * plain text field, so it has no [editor] of its own.
 */
abstract class DockerCliOptionsField : ExpandableTextField() {
  val editor: Editor? get() = null

  protected abstract fun read(model: DockerDeploymentConfiguration): String?
  protected abstract fun write(model: DockerDeploymentConfiguration, options: String)
  /** Checks the options; throws what the option parser says about them. */
  protected abstract fun validate(arguments: Array<String>)

  fun resetEditorFrom(model: DockerDeploymentConfiguration) {
    text = read(model).orEmpty()
  }

  /** Stores the typed options; options the parser rejects are not stored and its message is the error. */
  @Throws(ConfigurationException::class)
  fun applyEditorTo(model: DockerDeploymentConfiguration) {
    try {
      parse()
    }
    catch (e: Exception) {
      throw ConfigurationException(e.message ?: e.toString())
    }
    write(model, text.trim())
  }

  fun clear(model: DockerDeploymentConfiguration) = write(model, "")

  /** The typed options split into arguments, checked by the option parser (which throws on a wrong option). */
  protected fun parse(): ParsedCliOptions = ParsedCliOptions(ParametersListUtil.parse(text).also { validate(it.toTypedArray()) })
}

class DockerRunOptionsField(project: Project) : DockerCliOptionsField() {
  private var contextFolder: File? = null

  /** The folder relative paths of options such as `--env-file` are read from. */
  fun setContextFolder(folder: File?) {
    contextFolder = folder
  }

  override fun read(model: DockerDeploymentConfiguration): String? = model.runCliOptions
  override fun write(model: DockerDeploymentConfiguration, options: String) { model.runCliOptions = options }
  override fun validate(arguments: Array<String>) { DockerRunCliParser().parse(arguments) }

  fun getParsedOptions(): ParsedCliOptions = parse()
}

class DockerBuildOptionsField(project: Project) : DockerCliOptionsField() {
  override fun read(model: DockerDeploymentConfiguration): String = model.buildCliOptions
  override fun write(model: DockerDeploymentConfiguration, options: String) { model.buildCliOptions = options }
  override fun validate(arguments: Array<String>) { DockerBuildCliValidator().tryValidateCliOptions(arguments) }

  val parsedOptions: ParsedCliOptions get() = parse()
}
