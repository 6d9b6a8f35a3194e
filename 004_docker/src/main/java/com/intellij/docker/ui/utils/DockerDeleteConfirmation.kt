package com.intellij.docker.ui.utils

import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.ui.Messages

/** Asks the user to confirm deleting the selected items (and [dependants] more that go with them). */
object DockerDeleteConfirmation {
  fun getUserConfirmation(count: Int, dependants: Int = 0): Boolean {
    val total = count + dependants
    return Messages.showYesNoDialog(null, DockerBundle.message("DockerDeleteConfirmation.message", total),
                                    DockerBundle.message("DockerDeleteConfirmation.title"), Messages.getQuestionIcon()) == Messages.YES
  }
}
