// Stand-in for the connector's record of an opened connection.
package com.jetbrains.gateway.ssh.connection

import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.jetbrains.gateway.api.GatewayConnectionHandle
import com.jetbrains.gateway.ssh.HostDeployContext

class HandleConnectionInfo(val handle: GatewayConnectionHandle, val context: HostDeployContext<*>, val status: UnattendedHostStatus)
