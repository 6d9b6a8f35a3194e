package com.intellij.docker.agent.util

import kotlinx.coroutines.CoroutineScope

/** Keeps a success; after a failure runs [block] under [safeCatching], so a second failure is a failed result too. */
suspend infix fun <T> Result<T>.recoverSafeCatching(block: suspend CoroutineScope.() -> T): Result<T> =
  if (isSuccess) this else safeCatching(block)
