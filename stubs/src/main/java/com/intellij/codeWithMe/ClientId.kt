// Stand-in for the IDE platform's client id of collaborative sessions: the console host has only the local client.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    val currentOrNull: ClientId? get() = null
  }
}
