// Stand-in for the connector's deploy flow: no worker or backend can be deployed here, so both steps yield nothing.
package com.jetbrains.gateway.ssh

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.jetbrains.gateway.thinClientLink.ThinClientHandle
import com.jetbrains.rd.util.lifetime.Lifetime

object DeployFlowUtil {
  enum class ChecksConfig { NO_CHECKS }

  fun checkHostAndDeployWorker(progress: ProgressIndicator, context: HostDeployContext<*>, checks: ChecksConfig): HighLevelHostAccessor? = null

  suspend fun fullDeployCycle(lifetime: Lifetime, inputs: HostDeployInputs.FullySpecified): Pair<ThinClientHandle, UnattendedHostStatus>? = null
}

