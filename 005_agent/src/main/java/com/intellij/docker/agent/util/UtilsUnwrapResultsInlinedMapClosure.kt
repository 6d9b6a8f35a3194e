package com.intellij.docker.agent.util

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow wrapper: each collect call collects the upstream again, and no value after a failure
 * is emitted.
 */
public class UtilsUnwrapResultsInlinedMapClosure<T>(private val flow: Flow<Result<T>>) : Flow<T> {
  override suspend fun collect(collector: FlowCollector<T>) {
    // Each upstream result is unwrapped; a failure is rethrown to the collector.
    flow.collect { value -> collector.emit(value.getOrThrow()) }
  }
}
