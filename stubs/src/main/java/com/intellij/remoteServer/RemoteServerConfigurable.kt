// Stand-in for the IDE platform's remote-servers framework: the settings editor of one server's configuration.
package com.intellij.remoteServer

import com.intellij.openapi.options.Configurable

abstract class RemoteServerConfigurable : Configurable {
  open fun canCheckConnection(): Boolean = true
  override fun getDisplayName(): String = ""
}
