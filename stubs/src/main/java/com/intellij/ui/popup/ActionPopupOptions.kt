// Stand-in for the IDE platform's ActionPopupOptions: how an action popup shows its rows (the console host ignores it).
package com.intellij.ui.popup

class ActionPopupOptions private constructor() {
  companion object {
    @JvmStatic
    fun empty(): ActionPopupOptions = ActionPopupOptions()
  }
}
