// Stand-in for the IDE platform's settings pages: a configurable creates its component, applies and resets it.
package com.intellij.openapi.options

import com.intellij.openapi.ui.DialogPanel
import javax.swing.JComponent

interface Configurable {
  fun getDisplayName(): String
  fun createComponent(): JComponent?
  fun isModified(): Boolean
  fun apply()
  fun reset() {}
  fun disposeUIResources() {}
}

interface SearchableConfigurable : Configurable {
  fun getId(): String
}

abstract class BoundSearchableConfigurable(private val displayName: String, private val helpTopic: String, private val id: String) :
  SearchableConfigurable {
  private var panel: DialogPanel? = null

  abstract fun createPanel(): DialogPanel

  override fun getDisplayName(): String = displayName
  override fun getId(): String = id
  override fun createComponent(): JComponent = panel ?: createPanel().also { panel = it }
  override fun isModified(): Boolean = panel?.isModified() == true
  override fun apply() {
    panel?.apply()
  }
  override fun reset() {
    panel?.reset()
  }
  override fun disposeUIResources() {
    panel = null
  }
}

/** Opens a settings page; the console host registers the instance that shows it on the console. */
abstract class ShowSettingsUtil {
  abstract fun <T : Configurable> showSettingsDialog(project: com.intellij.openapi.project.Project?, configurableClass: Class<T>)

  companion object {
    @JvmStatic
    fun getInstance(): ShowSettingsUtil = com.intellij.openapi.application.ApplicationManager.getApplication().getService(ShowSettingsUtil::class.java)
  }
}
