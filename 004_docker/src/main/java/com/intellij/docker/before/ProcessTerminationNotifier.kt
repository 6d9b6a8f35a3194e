package com.intellij.docker.before

/** Receives the exit code that ends a before-run process (its handler's termination, reported from outside it). */
internal fun interface ProcessTerminationNotifier {
  /**
   * The code passed here is reported as the exit code of the before-run step's handler.
   */
  fun notifyProcessTerminated(exitCode: Int)
}
