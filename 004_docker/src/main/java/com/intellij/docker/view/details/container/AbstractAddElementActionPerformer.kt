package com.intellij.docker.view.details.container

import com.github.dockerjava.api.command.CreateContainerCmd
import java.util.concurrent.CompletableFuture
import javax.swing.DefaultListModel

/**
 * Asks for a new element, adds it to the list and recreates the container with the whole list; the block gets the new
 * element once the container is updated.
 */
internal abstract class AbstractAddElementActionPerformer<T>(
  private val applyConfig: ((CreateContainerCmd) -> Unit) -> CompletableFuture<Unit>,
  private val listModel: DefaultListModel<T>,
  delegate: ConfigModifier<T>,
) : ConfigModifier<T> by delegate {
  /** The new element, or null when the dialog is cancelled. */
  abstract fun showDialogAndGetResult(): T?

  fun performAndRun(block: (T) -> Unit) {
    val newElement = showDialogAndGetResult() ?: return
    // Built before the model changes, so it is exactly the old elements plus the new one.
    val data = listModel.elements().toList() + newElement
    listModel.addElement(newElement)
    // The block runs only if the future completes normally; the list keeps the new element either
    // way.
    applyConfig { modifyConfig(data, it) }.thenAccept { block(newElement) }
  }
}
