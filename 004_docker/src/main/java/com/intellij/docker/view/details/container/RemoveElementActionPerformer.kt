/*
 * Asks the user to confirm removing one item from a Swing list model. If they confirm, the item is
 * removed and the remaining items are applied to the container's create command. The supplied
 * callback runs once that asynchronous config change completes.
 */
package com.intellij.docker.view.details.container

import com.github.dockerjava.api.command.CreateContainerCmd
import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.ui.MessageDialogBuilder
import java.util.concurrent.CompletableFuture
import javax.swing.DefaultListModel

/**
 * Asks user confirmation for deletion and deletes the element
 */
internal class RemoveElementActionPerformer<T>(
  private val modifyConfig: (block: (CreateContainerCmd) -> Unit) -> CompletableFuture<Unit>,
  private val listModel: DefaultListModel<T>,
  private val itemToRemove: T,
  delegate: ConfigModifier<T>,
) : ConfigModifier<T> by delegate {
  fun performAndRun(block: () -> Unit) {
    // The snapshot is taken before removal, so the config is built from this copy rather than the
    // live model.
    val modelCopy = listModel.elements().asSequence().toMutableList()

    val userConfirmed = MessageDialogBuilder
      .yesNo(DockerBundle.message("DockerContainerDashboardTab.confirm.deletion.title"),
             DockerBundle.message("DockerContainerDashboardTab.confirm.deletion.message"))
      .yesText(DockerBundle.message("DockerContainerDashboardTab.recreate.container"))
      .guessWindowAndAsk()

    // If the user declines, neither the model nor the config changes, and the callback is never
    // run.
    if (!userConfirmed) return

    listModel.removeElement(itemToRemove)

    modifyConfig {
      // This two-argument call goes to the delegated ConfigModifier, with the snapshot minus the
      // first occurrence of the item.
      modifyConfig(modelCopy - itemToRemove, it)
    }.thenAccept {
      // This is skipped if the future completes exceptionally.
      block()
    }
  }
}
