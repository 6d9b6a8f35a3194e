package com.intellij.docker.agent.impl

import kotlin.coroutines.cancellation.CancellationException

/**
 * One engine call. [perform] runs it and catches its failure into the result; cancellation is
 * never caught.
 */
class ApiTask<T>(private val computation: Computation<T>) {
  constructor(block: suspend () -> T) : this(object : Computation<T> {
    override suspend fun run(): T = block()
  })

  interface Computation<T> {
    suspend fun run(): T
  }

  suspend fun perform(): DockerResult<T> =
    try {
      Result.success(computation.run())
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      Result.failure(e)
    }
}
