package com.intellij.docker.ui.utils

import com.intellij.docker.DockerContainerStatus
import com.intellij.openapi.actionSystem.Separator
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.util.ui.StatusText
import com.intellij.ui.SortedListModel
import com.intellij.ui.ToolbarDecorator
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Insets
import javax.swing.AbstractButton
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.UIManager

fun <T : JComponent> T.withoutBorder(): T = apply { border = BorderFactory.createEmptyBorder() }

fun <T : JComponent> T.withBorder(insets: Insets): T =
  apply { border = BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right) }

fun <T : JComponent> T.withBackground(color: Color?): T = apply { background = color }

/**
 * The tree background of the current look and feel; null when it defines none.
 */
fun <T : JComponent> T.withTreeBackground(): T = withBackground(UIManager.getColor("Tree.background"))

fun <T : JComponent> T.nonOpaque(): T = apply { isOpaque = false }

fun <T : AbstractButton> T.withIcon(icon: Icon): T = apply { this.icon = icon }

/** Shows [component] as the only content of the panel. */
fun JComponent.setContent(component: JComponent) {
  removeAll()
  add(component, BorderLayout.CENTER)
  revalidate()
  // revalidate only lays out again; repaint clears what the removed content drew.
  repaint()
}

/** Replaces the model's elements with [items] unless it holds exactly them already (so a list isn't redrawn needlessly). */
fun <T> DefaultListModel<T>.refreshIfNeeded(items: Collection<T>) {
  // Compared as sets: a reordered list with the same elements is kept, and duplicates count once,
  // so [a, a, b] matches [a, b, b].
  if (size == items.size && elements().toList().toSet() == items.toSet()) return
  clear()
  addAll(items)
}

fun <T> SortedListModel<T>.refreshIfNeeded(items: Collection<T>) {
  // Same set comparison as above: order and duplicate counts don't trigger a refresh.
  if (size == items.size && this.items.toSet() == items.toSet()) return
  setAll(items)
}

/** Cuts [text] to [maxLength] characters, ending with an ellipsis when cut. */
fun shortenizeIfNeeded(text: String, maxLength: Int): String =
  if (text.length <= maxLength) text else text.take(maxLength - 1) + "\u2026"

/** Leaves only the extra actions on the toolbar: no add, remove, up or down. */
fun ToolbarDecorator.disableDefaultActions(): ToolbarDecorator = disableAddAction().disableRemoveAction().disableUpDownActions()

fun ToolbarDecorator.addSeparator(): ToolbarDecorator = addExtraAction(Separator.getInstance())

/** Selects the first item that [predicate] accepts; the selection stays when none does. */
fun <T> CollectionComboBoxModel<T>.selectBy(predicate: (T) -> Boolean) {
  items.firstOrNull(predicate)?.let { selectedItem = it }
}

/** The status text as a link that runs [onClick]. */
fun StatusText.setText(text: String, onClick: () -> Unit): StatusText =
  setText(text, com.intellij.ui.SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES) { onClick() }

fun getContainerIcon(status: DockerContainerStatus): Icon = status.icon

/** Shows the balloon above the caret of [editor]. */
fun com.intellij.openapi.ui.popup.Balloon.show(editor: com.intellij.openapi.editor.Editor) =
  show(null, com.intellij.openapi.ui.popup.Balloon.Position.above)
