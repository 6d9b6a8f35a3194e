/*
 * Adapts a suspending handler to a suspend function of a coroutine scope.
 */
package com.intellij.docker.ui.utils

import kotlinx.coroutines.CoroutineScope

/** Runs the activity's event handler. */
internal class DockerUiUtilsInstallActivityListenerClosure2x2x1(private val onEvent: suspend () -> Unit) : suspend (CoroutineScope) -> Unit {
  /**
   * The scope is ignored; only the handler runs.
   */
  override suspend fun invoke(scope: CoroutineScope) = onEvent()
}
