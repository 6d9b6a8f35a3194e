// Stand-in for the IDE platform's Services view action helpers: the targets are the selected tree items of the event.
package com.intellij.execution.services

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys

object ServiceViewActionUtils {
  /** The one selected item of the given class, or null when nothing or more than one item is selected. */
  @JvmStatic
  fun <T> getTarget(e: AnActionEvent, clazz: Class<out T & Any>): T? = getTargets(e, clazz).singleOrNull()

  @JvmStatic
  fun <T> getTargets(e: AnActionEvent, clazz: Class<T>): Set<T> {
    val items = e.getData(PlatformCoreDataKeys.SELECTED_ITEMS) ?: return emptySet()
    if (items.any { !clazz.isInstance(it) }) return emptySet()
    return items.mapTo(LinkedHashSet()) { clazz.cast(it) }
  }
}
