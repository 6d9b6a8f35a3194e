// Stand-in for the IDE platform's settings pages built with the UI DSL: reset/apply/isModified go through the
// panel's bindings.
package com.intellij.openapi.options

import com.intellij.openapi.ui.DialogPanel
import javax.swing.JComponent

abstract class BoundConfigurable(private val displayName: String, private val helpTopic: String? = null) : Configurable {
  private var panel: DialogPanel? = null

  abstract fun createPanel(): DialogPanel

  override fun getDisplayName(): String = displayName
  override fun getHelpTopic(): String? = helpTopic

  override fun createComponent(): JComponent = panel ?: createPanel().also { panel = it }
  override fun isModified(): Boolean = panel?.isModified() == true

  override fun apply() {
    val current = panel ?: return
    current.validateAll().firstOrNull()?.let { throw ConfigurationException(it.message) }
    current.apply()
  }

  override fun reset() {
    panel?.reset()
  }

  override fun disposeUIResources() {
    panel = null
  }
}

abstract class BoundSearchableConfigurable(displayName: String, helpTopic: String, private val id: String = helpTopic)
  : BoundConfigurable(displayName, helpTopic), SearchableConfigurable {
  override fun getId(): String = id
}
