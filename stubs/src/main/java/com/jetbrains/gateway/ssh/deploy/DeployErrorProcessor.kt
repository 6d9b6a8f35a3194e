// Stand-in for the connector's deploy error handling: runs a deploy step with a progress indicator and reports its failure.
package com.jetbrains.gateway.ssh.deploy

import com.intellij.openapi.progress.ConsoleProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator

object DeployErrorProcessor {
  suspend fun <T> runDeployActionWithProgressAndErrorHandling(action: suspend (ProgressIndicator) -> T): T? =
    try {
      action(ConsoleProgressIndicator())
    }
    catch (e: Exception) {
      System.err.println("Deploy failed: ${e.message}")
      null
    }
}
