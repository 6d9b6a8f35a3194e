package com.intellij.docker.agent

/**
 * A failed engine or CLI task, with the reason for the user.
 */
open class ApiTaskException : Exception {
  constructor(message: String?) : super(message)
  /**
   * The cause's message becomes this message, so the reason shown is the cause's.
   */
  constructor(cause: Throwable) : super(cause.message, cause)
  constructor(message: String?, cause: Throwable?) : super(message, cause)
}
