// Stand-in for the connector's remote path helper.
package com.jetbrains.gateway.ssh.util

import com.jetbrains.gateway.ssh.HighLevelHostAccessor
import com.jetbrains.gateway.ssh.deploy.ShellArgument

fun HighLevelHostAccessor.makeRemotePath(path: String): ShellArgument.RemotePath = ShellArgument.RemotePath(path)
