/*
 * Wraps an upstream tar-entry flow so that collecting it runs every entry through
 * GitEntryFilterCollector, which drops git metadata entries.
 */
package com.intellij.docker.agent.devcontainers.buildStrategy

import com.intellij.docker.agent.util.TarEntryWrapper

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GitEntryFilterFlow(private val upstream: Flow<TarEntryWrapper>) : Flow<TarEntryWrapper> {
  override suspend fun collect(collector: FlowCollector<TarEntryWrapper>) {
    upstream.collect(GitEntryFilterCollector(collector))
  }

}
