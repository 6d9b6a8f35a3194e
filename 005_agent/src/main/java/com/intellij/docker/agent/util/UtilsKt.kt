/*
 * Turns a flow of Result values into a flow of their unwrapped values.
 */
package com.intellij.docker.agent.util

import kotlinx.coroutines.flow.Flow

public fun <T> Flow<Result<T>>.unwrapResults(): Flow<T> {
  return UtilsUnwrapResultsInlinedMapClosure(this)
}
