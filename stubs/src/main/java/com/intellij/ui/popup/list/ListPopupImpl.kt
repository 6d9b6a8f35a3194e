// Stand-in for the IDE platform's ListPopupImpl: a list of the group's actions (separators go with the next row).
// Choosing a row performs its action, then closes the popup (so that what the closing starts sees the action's result).
package com.intellij.ui.popup.list

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.util.Disposer
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import java.awt.Dimension
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.event.ListSelectionListener

open class ListPopupImpl(private val factory: JBPopupFactory, val title: String?, val group: ActionGroup, val dataContext: DataContext) : ListPopup {
  val list: JList<PopupFactoryImpl.ActionItem>

  /** A popup of a step's values: choosing one calls the step, then [handleNextStep] says whether the popup closes. */
  constructor(project: com.intellij.openapi.project.Project?, step: com.intellij.openapi.ui.popup.ListPopupStep<*>) :
    this(JBPopupFactory.getInstance(), step.title, StepActions(step), DataContext.EMPTY_CONTEXT) {
    (group as StepActions<*>).popup = this
  }

  private class StepActions<T>(private val step: com.intellij.openapi.ui.popup.ListPopupStep<T>) : com.intellij.openapi.actionSystem.DefaultActionGroup() {
    lateinit var popup: ListPopupImpl

    init {
      for (value in step.values) add(object : com.intellij.openapi.actionSystem.AnAction(step.getTextFor(value)) {
        override fun actionPerformed(e: AnActionEvent) {
          val next = step.onChosen(value, true)
          if (!popup.handleNextStep(next, value, null)) popup.keepOpen = true
        }
      })
    }
  }

  private var keepOpen = false

  /** True when the popup closes after a value was chosen (the step gave no next step). */
  open fun handleNextStep(nextStep: com.intellij.openapi.ui.popup.PopupStep<*>?, parentValue: Any?, e: java.awt.event.InputEvent?): Boolean =
    nextStep == null

  val component: JComponent get() = list

  /**
   * Does nothing here; the platform keeps its speed search field shown.
   */
  fun setSpeedSearchAlwaysShown() {}

  init {
    val model = DefaultListModel<PopupFactoryImpl.ActionItem>()
    var separator = false
    // Actions are listed without update(), so hidden or disabled ones still show, unlike the
    // platform popup.
    for (action in group.getChildren(AnActionEvent.createFromDataContext("popup", Presentation(), dataContext))) {
      if (action is Separator) separator = true
      else model.addElement(PopupFactoryImpl.ActionItem(action, action.templatePresentation.text, separator)).also { separator = false }
    }
    list = JList(model)
  }

  final override var isVisible = false
    private set
  override val isDisposed: Boolean get() = Disposer.isDisposed(this)
  override val size: Dimension get() = list.preferredSize
  override val content: JComponent get() = list

  override fun addListSelectionListener(listener: ListSelectionListener) = list.addListSelectionListener(listener)
  override fun setRequestFocus(requestFocus: Boolean) {}

  override fun show(point: RelativePoint) {
    isVisible = true
    factory.shownPopups += this
  }

  override fun cancel() = Disposer.dispose(this)

  /** Performs the selected row's action and closes the popup. */
  fun handleSelect() {
    val item = list.selectedValue ?: return
    item.action.actionPerformed(AnActionEvent.createFromDataContext("popup", item.action.templatePresentation.clone(), dataContext))
    if (keepOpen) keepOpen = false else cancel()
  }

  override fun dispose() {
    isVisible = false
    factory.shownPopups -= this
  }
}
