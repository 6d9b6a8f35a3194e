// Stand-in for the IDE platform's read-then-write actions: the read part runs here, a write part on the UI thread.
package com.intellij.openapi.application

/** What the read part of [readAndEdtWriteAction] decided: a value, or a write action that makes it. */
sealed class ReadResult<T> {
  class Value<T>(val value: T) : ReadResult<T>()
  class WriteAction<T>(val action: () -> T) : ReadResult<T>()
}

class ReadAndWriteScope {
  fun <T> value(value: T): ReadResult<T> = ReadResult.Value(value)
  fun <T> writeAction(action: () -> T): ReadResult<T> = ReadResult.WriteAction(action)
}

/**
 * The read part runs once here; the platform reruns it if changes intervene.
 */
suspend fun <T> readAndEdtWriteAction(action: ReadAndWriteScope.() -> ReadResult<T>): T =
  when (val result = readAction { ReadAndWriteScope().action() }) {
    is ReadResult.Value -> result.value
    is ReadResult.WriteAction -> edtWriteAction(result.action)
  }
