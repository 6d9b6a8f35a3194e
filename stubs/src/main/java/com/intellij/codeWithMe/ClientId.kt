// Stand-in for the IDE platform's ClientId: the console host has one (local) client.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    private val LOCAL = ClientId("Host")

    @JvmStatic
    fun getCurrentOrNull(): ClientId? = LOCAL
  }
}
