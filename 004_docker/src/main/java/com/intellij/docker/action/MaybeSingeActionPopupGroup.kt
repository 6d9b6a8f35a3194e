/*
 * A popup action group that acts like a single action when exactly one child is active. In that
 * case update lets the group itself be performed and hides the dropdown icon and submenu, and
 * actionPerformed forwards the event to the first active child.
 */
package com.intellij.docker.action

import com.intellij.ide.actions.NonTrivialActionGroup
import com.intellij.openapi.actionSystem.ActionGroupUtil
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
abstract class MaybeSingeActionPopupGroup : NonTrivialActionGroup() {

  final override fun actionPerformed(e: AnActionEvent) {
    // we know that this action group potentially has only one action
    ActionGroupUtil.getActiveActions(this, e).firstOrNull()?.actionPerformed(e)
  }

  override fun update(e: AnActionEvent) {
    super.update(e)

    e.presentation.setPopupGroup(true)
    // With zero or several active children this is false, and the group stays a normal popup.
    val isSingleAction = ActionGroupUtil.getActiveActions(this, e).size == 1
    e.presentation.setPerformGroup(isSingleAction)
    e.presentation.putClientProperty(ActionUtil.HIDE_DROPDOWN_ICON, isSingleAction)
    e.presentation.putClientProperty(ActionUtil.SUPPRESS_SUBMENU, isSingleAction)
  }

}
