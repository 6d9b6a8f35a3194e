// Stand-in for the remote-development connector's host deploy API: the context and the inputs a deploy flow fills in step by step.
package com.jetbrains.gateway.ssh

import com.jetbrains.gateway.ssh.deploy.DeployTargetInfo

interface HighLevelHostAccessor

interface HostDeployContext<T> {
  var config: T?
  var deployData: HostDeployInputs?
  var remoteProjectPath: String?
  val hostAccessor: HighLevelHostAccessor?
}

sealed class HostDeployInputs {
  class WithHostInfo(val hostInfo: Any) : HostDeployInputs()
  open class WithDeployedWorker(val hostAccessor: HighLevelHostAccessor, val hostInfo: WithHostInfo) : HostDeployInputs()
  class FullySpecified(val remoteProjectPath: String, val deployTarget: DeployTargetInfo, worker: WithDeployedWorker) :
    WithDeployedWorker(worker.hostAccessor, worker.hostInfo)
}
