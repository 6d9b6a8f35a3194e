/*
 * Defines a coroutine-context element that accepts info, warning, error and success messages, so
 * that code running in a coroutine can find a printer in its context. SILENT discards every
 * message.
 */
package com.intellij.docker.agent.terminal.pipe

import kotlin.coroutines.CoroutineContext

import org.jetbrains.annotations.Nls

interface DockerMessagesPrinter : CoroutineContext.Element {
  override val key: CoroutineContext.Key<*> get() = Key
  fun printInfo(@Nls info: String)
  fun printWarning(@Nls warning: String)
  fun printError(@Nls error: String)
  fun printSuccess(@Nls success: String)

  companion object {
    val SILENT: DockerMessagesPrinter = object : DockerMessagesPrinter {
      override fun printInfo(info: String) {
      }

      override fun printWarning(warning: String) {
      }

      override fun printError(error: String) {
      }

      override fun printSuccess(success: String) {
      }
    }

    // Returns null when the context holds no printer. All implementations share the one private
    // Key, so adding another printer to a context replaces the earlier one.
    val CoroutineContext.messagesPrinter: DockerMessagesPrinter? get() = get(Key) as DockerMessagesPrinter?

    private object Key : CoroutineContext.Key<DockerMessagesPrinter>
  }
}
