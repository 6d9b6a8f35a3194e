/*
 * Function object that reports whether the held disposable is still alive, ignoring the modality
 * state it receives.
 */
package com.intellij.docker.ui.utils

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.util.CheckedDisposable

internal class DockerUiUtilsInstallActivityListenerClosure2x1(
  private val disposable: CheckedDisposable
) : suspend (ModalityState) -> Boolean {

  override suspend fun invoke(modalityState: ModalityState): Boolean =
    !disposable.isDisposed()
}
