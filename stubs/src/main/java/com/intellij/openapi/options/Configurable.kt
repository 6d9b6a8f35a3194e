// Stand-in for the IDE platform's settings pages: a component, and reset/apply/isModified between it and the
// settings. The console host shows a page as a form (host.ConsoleForm).
package com.intellij.openapi.options

import javax.swing.JComponent

interface UnnamedConfigurable {
  fun createComponent(): JComponent?
  fun isModified(): Boolean
  @Throws(ConfigurationException::class)
  fun apply()
  fun reset() {}
  fun disposeUIResources() {}
}

interface Configurable : UnnamedConfigurable {
  fun getDisplayName(): String
  fun getHelpTopic(): String? = null
}

interface SearchableConfigurable : Configurable {
  fun getId(): String
}

open class ConfigurationException @JvmOverloads constructor(message: String?, val title: String? = null) : Exception(message)
