package com.intellij.docker.ui.utils

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import kotlinx.coroutines.withContext

/**
 * Runs the event handler within a coroutine context carrying the activity's modality state.
 */
internal class DockerUiUtilsInstallActivityListenerClosure2x2(
  private val onEvent: suspend () -> Unit
) : suspend (ModalityState) -> Unit {

  override suspend fun invoke(modalityState: ModalityState) {
    // runs the event handler with the modality state of the activity
    withContext(modalityState.asContextElement(), DockerUiUtilsInstallActivityListenerClosure2x2x1(onEvent))
  }
}
