// Stand-in for the IDE platform's PopupFactoryImpl: an action popup's list item.
package com.intellij.ui.popup

import com.intellij.openapi.actionSystem.AnAction

class PopupFactoryImpl {
  /** One row of an action popup; separatorAbove says a separator is drawn above it. */
  class ActionItem(val action: AnAction, val text: String?, val separatorAbove: Boolean)
}
