// Stand-in for the IDE platform's ActionUiKind.
package com.intellij.openapi.actionSystem

interface ActionUiKind {
  companion object {
    @JvmField val NONE: ActionUiKind = object : ActionUiKind {}
    @JvmField val TOOLBAR: ActionUiKind = object : ActionUiKind {}
    @JvmField val POPUP: ActionUiKind = object : ActionUiKind {}
  }
}
