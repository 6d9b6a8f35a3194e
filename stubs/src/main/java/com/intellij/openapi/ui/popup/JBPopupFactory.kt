// Stand-in for the IDE platform's JBPopupFactory: action popups are lists of the group's actions (see ListPopupImpl);
// the popups now showing are kept so that the console host can print and drive them.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.ui.popup.list.ListPopupImpl
import java.util.concurrent.CopyOnWriteArrayList

open class JBPopupFactory {
  enum class ActionSelectionAid { NUMBERING, ALPHA_NUMBERING, SPEEDSEARCH, MNEMONICS }

  /** Popups shown and not yet closed, latest last. */
  val shownPopups = CopyOnWriteArrayList<JBPopup>()

  /**
   * aid and showDisabledActions are ignored, unlike the platform factory.
   */
  fun createActionGroupPopup(title: String?, group: ActionGroup, dataContext: DataContext, aid: ActionSelectionAid?,
                             showDisabledActions: Boolean): ListPopup = ListPopupImpl(this, title, group, dataContext)

  /**
   * preferableFocusComponent is ignored.
   */
  fun createComponentPopupBuilder(content: javax.swing.JComponent, preferableFocusComponent: javax.swing.JComponent?): ComponentPopupBuilder =
    ComponentPopupBuilder(this, content)

  fun createBalloonBuilder(content: javax.swing.JComponent): BalloonBuilder = BalloonBuilder(content)

  companion object {
    private val INSTANCE = JBPopupFactory()

    @JvmStatic
    fun getInstance(): JBPopupFactory = INSTANCE
  }
}
