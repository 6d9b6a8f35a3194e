// Stand-in for the IDE platform's toolbar: its component is an empty panel that knows its toolbar, so that the
// console host can list and run a shown tab's toolbar actions.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionToolbar
import javax.swing.JComponent
import javax.swing.JPanel

class ActionToolbarImpl(val place: String, private val group: ActionGroup, val horizontal: Boolean) : ActionToolbar {
  private val panel = object : JPanel() {}.also { it.putClientProperty(ActionToolbar::class.java, this) }
  private var target: JComponent? = null

  override fun getComponent(): JComponent = panel
  override fun getTargetComponent(): JComponent? = target
  override fun setTargetComponent(component: JComponent?) { target = component }
  override fun getActionGroup(): ActionGroup = group
}
