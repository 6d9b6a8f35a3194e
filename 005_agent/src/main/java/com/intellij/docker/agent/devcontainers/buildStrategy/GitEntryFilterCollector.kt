/*
 * Passes each emitted tar entry downstream unless its name starts with ".git" or "./.git". Every
 * value must be a TarEntryWrapper, or the cast throws.
 */
package com.intellij.docker.agent.devcontainers.buildStrategy

import com.intellij.docker.agent.util.TarEntryWrapper

import kotlinx.coroutines.flow.FlowCollector

class GitEntryFilterCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    val (_, entry) = value as TarEntryWrapper
    if (listOf("./.git", ".git").none { entry.name.startsWith(it) }) {
      downstream.emit(value)
    }
  }

}
