package com.intellij.docker.agent.util

/** An address as typed in settings, compared with others by host, port and path whatever scheme it names. */
class WebAddress(private val address: String?) {
  private fun withoutProtocol(text: String?): String = text.orEmpty().trim().substringAfter("://").trimEnd('/').lowercase()

  fun equalsWithoutProtocol(other: String?): Boolean = withoutProtocol(address) == withoutProtocol(other)
}
