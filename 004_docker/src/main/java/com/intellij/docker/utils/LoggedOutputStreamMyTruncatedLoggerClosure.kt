/*
 * Function object that passes each message it receives to the receiver's log method.
 */
package com.intellij.docker.utils

internal class LoggedOutputStreamMyTruncatedLoggerClosure(val receiver: LoggedOutputStream) : (String) -> Unit {
  override fun invoke(message: String) {
    receiver.log(message)
  }
}
