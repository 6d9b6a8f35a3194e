// Stand-in for the host's eel API: the machine behind a descriptor.
package com.intellij.platform.eel

interface EelMachine {
  /** A stable name of the machine, kept in settings to find it again. */
  val internalName: String

  fun ownsDescriptor(descriptor: EelDescriptor): Boolean = false

  suspend fun toEelApi(descriptor: EelDescriptor): EelApi = throw EelUnavailableException("No eel API for $descriptor")
}
