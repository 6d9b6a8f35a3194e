/*
 * Builds the delete question from counts of elements and containers, joining the non-empty parts,
 * and asks it in a modal Yes/No warning dialog.
 */
package com.intellij.docker.ui.utils

import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.ui.Messages

/** The yes/no question asked before deleting nodes of the Services tree. */
object DockerDeleteConfirmation {
  /**
   * Counts elements only, so the question names no containers.
   */
  fun getUserConfirmation(elementsCount: Int): Boolean = getUserConfirmation(elementsCount, 0)

  /** Asks to delete [elementsCount] elements and [containersCount] containers; true only on an explicit Yes. */
  fun getUserConfirmation(elementsCount: Int, containersCount: Int): Boolean {
    // Zero gives null, so that part is left out; 1 uses the singular message, and any other count
    // uses the plural message with the number.
    val elements = when (elementsCount) {
      0 -> null
      1 -> DockerBundle.message("DockerDeleteProvider.confirmation.element.one")
      else -> DockerBundle.message("DockerDeleteProvider.confirmation.element.many", elementsCount)
    }
    val containers = when (containersCount) {
      0 -> null
      1 -> DockerBundle.message("DockerDeleteProvider.confirmation.container.one")
      else -> DockerBundle.message("DockerDeleteProvider.confirmation.container.many", containersCount)
    }
    // With both parts, for example 2 elements and 1 container, they are joined by the "and"
    // message; with neither, reduceOrNull gives null and false is returned without asking.
    val what = listOfNotNull(elements, containers).reduceOrNull { a, b -> DockerBundle.message("DockerDeleteProvider.confirmation.and", a, b) }
               ?: return false
    return Messages.showYesNoDialog(null, DockerBundle.message("DockerDeleteProvider.confirmation.message", what),
                                    DockerBundle.message("DockerDeleteProvider.confirmation.title"), Messages.getWarningIcon()) == Messages.YES
  }
}
