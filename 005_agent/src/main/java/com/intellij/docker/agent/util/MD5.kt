package com.intellij.docker.agent.util

import java.security.MessageDigest

/** MD5 of a string as lower-case hex: stable ids and names made from paths and urls. */
object MD5 {
  /**
   * toByteArray uses UTF-8, and the 16 digest bytes give 32 hex characters.
   */
  fun getHash(input: String): String =
    MessageDigest.getInstance("MD5").digest(input.toByteArray()).joinToString("") { "%02x".format(it) }
}
