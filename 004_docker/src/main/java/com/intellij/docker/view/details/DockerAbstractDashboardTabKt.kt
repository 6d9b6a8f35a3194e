/*
 * Helpers for the Docker dashboard UI: remove and edit row actions for scaffold cell renderers, an
 * add link appended to a text fragment, shortening of Docker ids, and opening a details tab that
 * reuses an existing tab of the same type. Each helper only hooks a callback into the scaffold or
 * the tab manager, and the callback runs when the user clicks.
 */
@file:JvmName("DockerAbstractDashboardTabKt")

package com.intellij.docker.view.details

import com.intellij.docker.agent.util.DockerUtil
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.docker.ui.scaffold.ScaffoldCellRenderer
import com.intellij.docker.ui.utils.asNlsSafe
import com.intellij.icons.AllIcons
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.concurrency.annotations.RequiresEdt

fun <T> ScaffoldCellRenderer<T>.addStandardRemoveAction(remove: () -> Unit) {
    action(AllIcons.Actions.GC, DockerBundle.message("DockerAbstractDashboardTab.action.remove.hint")) {
      remove()
    }
}

fun <T> ScaffoldCellRenderer<T>.addStandardEditAction(edit: () -> Unit) {
    action(AllIcons.Actions.Edit, DockerBundle.message("DockerAbstractDashboardTab.action.edit.hint")) {
      edit()
    }
}

fun Scaffold.SimpleSegment.TextFragment.appendStandardAddAction(onAddAction: () -> Unit) {
  append("   ", SimpleTextAttributes.REGULAR_ATTRIBUTES)
  // Three spaces separate the link from the text before it, and clicking the link runs
  // onAddAction.
  append(DockerBundle.message("DockerAbstractDashboardTab.action.add"), SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES, Runnable(onAddAction))
}

/**
 * After DockerUtil.shortedId, a leading sha256: is removed and at most 8 characters are kept. For
 * example, sha256:0123456789abcdef gives 01234567, and abc stays abc.
 */
fun String.shortenDockerId(): String =
    DockerUtil.shortedId(this).removePrefix("sha256:").let { it.substring(0, 8.coerceAtMost(it.length)) }.asNlsSafe()

@RequiresEdt
inline fun <reified T : DockerDetailsTab<*>> DockerTabManager.createNewTabOrSelectExisting(
  tabFactory: (DockerTabManager) -> T
) {
  // Looks for a tab of the reified type T. If there is none, the factory builds one and it is
  // added before its content is selected. Reading content on a new tab builds its lazy Content,
  // which is one reason this runs on the EDT.
  val existingTab = findTab { it is T } as T?
  val tab = existingTab ?: tabFactory(this).also { addTab(it) }
  selectContent(tab.content)
}
