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

class ListPopupImpl(private val factory: JBPopupFactory, val title: String?, val group: ActionGroup, private val dataContext: DataContext) : ListPopup {
  val list: JList<PopupFactoryImpl.ActionItem>

  init {
    val model = DefaultListModel<PopupFactoryImpl.ActionItem>()
    var separator = false
    for (action in group.getChildren(AnActionEvent.createFromDataContext("popup", Presentation(), dataContext))) {
      if (action is Separator) separator = true
      else model.addElement(PopupFactoryImpl.ActionItem(action, action.templatePresentation.text, separator)).also { separator = false }
    }
    list = JList(model)
  }

  override var isVisible = false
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
    cancel()
  }

  override fun dispose() {
    isVisible = false
    factory.shownPopups -= this
  }
}
