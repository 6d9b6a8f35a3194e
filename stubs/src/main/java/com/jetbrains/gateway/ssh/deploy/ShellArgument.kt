// Stand-in for the connector's shell arguments: a path on the remote host.
package com.jetbrains.gateway.ssh.deploy

sealed class ShellArgument {
  class RemotePath(val path: String) : ShellArgument() {
    operator fun div(child: String): RemotePath = RemotePath(path.trimEnd('/') + "/" + child)
    override fun toString(): String = path
  }
}
