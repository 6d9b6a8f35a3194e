// Stand-in for the IDE platform's remote-servers framework: something deployed that can be undeployed.
package com.intellij.remoteServer.runtime.deployment

abstract class DeploymentRuntime {
  interface UndeploymentTaskCallback {
    fun succeeded()
    fun errorOccurred(errorMessage: String)
  }

  open fun isUndeploySupported(): Boolean = true

  abstract fun undeploy(callback: UndeploymentTaskCallback)
}
