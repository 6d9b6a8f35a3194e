package com.intellij.docker.view.details.container

import com.github.dockerjava.api.command.CreateContainerCmd
import java.util.concurrent.CompletableFuture
import javax.swing.DefaultListModel

/**
 * Edits a copy of [element] in a dialog; on OK the copy takes its place in the list and the container is recreated with
 * the whole list, then the block gets the edited copy.
 */
internal abstract class AbstractEditElementActionPerformer<T>(
  private val applyConfig: ((CreateContainerCmd) -> Unit) -> CompletableFuture<Unit>,
  private val listModel: DefaultListModel<T>,
  private val element: T,
  delegate: ConfigModifier<T>,
) : ConfigModifier<T> by delegate {
  /** Shows the dialog over [element] (edited in place); true when the user accepts. */
  abstract fun showDialogAndGet(element: T): Boolean

  abstract fun cloneElement(element: T): T

  fun performAndRun(block: (T) -> Unit) {
    // The dialog edits a copy, so a cancel leaves the listed element untouched.
    val edited = cloneElement(element)
    if (!showDialogAndGet(edited)) return
    // Every element equal to the original, by equals, is replaced in the data sent to the
    // container.
    val data = listModel.elements().toList().map { if (it == element) edited else it }
    // In the model only the first match is replaced; if none is found, the model is unchanged but
    // the config is still applied.
    val index = listModel.indexOf(element)
    if (index >= 0) listModel.set(index, edited)
    // The block runs only if the future completes normally.
    applyConfig { modifyConfig(data, it) }.thenAccept { block(edited) }
  }
}
