/*
 * Edits one environment variable in a two-by-two grid of labels and text fields. reset copies the
 * variable's name and value into the fields, and isModified compares the raw field texts against
 * them. apply checks the trimmed name before it writes anything back, so a rejected name leaves
 * the variable as it was.
 */
package com.intellij.docker.settings

import com.intellij.docker.agent.settings.DockerEnvVarImpl
import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.ui.components.JBTextField
import java.awt.GridLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/** Settings page of one environment variable: its name (required) and value, written into [envVar] on apply. */
class DockerEnvVarConfigurable(private val envVar: DockerEnvVarImpl) : Configurable {
  private val myName = JBTextField()
  private val myValue = JBTextField()

  override fun getDisplayName(): String = DockerBundle.message("configurable.DockerEnvVarConfigurable.name.text")

  override fun createComponent(): JComponent = JPanel(GridLayout(2, 2)).apply {
    add(JLabel(DockerBundle.message("DockerEnvVarsEditor.NameColumn.title")))
    add(myName)
    add(JLabel(DockerBundle.message("DockerEnvVarsEditor.ValueColumn.title")))
    add(myValue)
  }

  /**
   * The comparison uses untrimmed text, so a field holding "FOO " counts as modified against a
   * stored "FOO", even though apply would store the same trimmed name.
   */
  override fun isModified(): Boolean = myName.text != envVar.name || myValue.text != envVar.value

  override fun reset() {
    myName.text = envVar.name
    myValue.text = envVar.value
  }

  override fun apply() {
    val name = myName.text.trim()
    // A name of "   " (empty once trimmed) or "A=B" is rejected. The value is never checked and is
    // stored untrimmed.
    if (name.isEmpty() || '=' in name) throw ConfigurationException(DockerBundle.message("DockerEnvVarConfigurable.validation.name"))
    envVar.name = name
    envVar.value = myValue.text
  }
}
