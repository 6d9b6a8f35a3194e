// Stand-in for the IDE platform's PopupFactoryImpl: an action popup's list item.
package com.intellij.ui.popup

import com.intellij.openapi.actionSystem.AnAction

class PopupFactoryImpl {
  /** One row of an action popup; separatorAbove says a separator is drawn above it. */
  class ActionItem(val action: AnAction, val text: String?, val separatorAbove: Boolean)

  /** A popup of a group's actions (the console host lists its rows; `popup <n>` chooses one). */
  open class ActionGroupPopup(title: String?, actionGroup: com.intellij.openapi.actionSystem.ActionGroup,
                              dataContext: com.intellij.openapi.actionSystem.DataContext, place: String?,
                              presentationFactory: com.intellij.openapi.actionSystem.impl.PresentationFactory,
                              options: ActionPopupOptions, disposeCallback: Runnable?) :
    com.intellij.ui.popup.list.ListPopupImpl(com.intellij.openapi.ui.popup.JBPopupFactory.getInstance(), title, actionGroup, dataContext) {
    /**
     * parentPopup and disposeCallback are ignored; the platform popup runs disposeCallback when it
     * is disposed.
     */
    constructor(parentPopup: com.intellij.openapi.ui.popup.JBPopup?, title: String?, actionGroup: com.intellij.openapi.actionSystem.ActionGroup,
                dataContext: com.intellij.openapi.actionSystem.DataContext, place: String?,
                presentationFactory: com.intellij.openapi.actionSystem.impl.PresentationFactory, options: ActionPopupOptions,
                disposeCallback: Runnable?) : this(title, actionGroup, dataContext, place, presentationFactory, options, disposeCallback)
  }
}
