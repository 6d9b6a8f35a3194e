// Stand-in for the host's eel API: the machine behind a descriptor.
package com.intellij.platform.eel

interface EelMachine {
  val internalName: String get() = toString()

  fun ownsDescriptor(descriptor: EelDescriptor): Boolean = false

  suspend fun toEelApi(descriptor: EelDescriptor): EelApi = throw EelUnavailableException("No eel API for $descriptor")
}
