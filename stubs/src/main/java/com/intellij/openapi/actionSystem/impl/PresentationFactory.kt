// Stand-in for the IDE platform's PresentationFactory: the presentations a popup or toolbar keeps per action.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation

open class PresentationFactory {
  private val presentations = java.util.WeakHashMap<AnAction, Presentation>()

  fun getPresentation(action: AnAction): Presentation = presentations.getOrPut(action) { action.templatePresentation.clone() }
}
