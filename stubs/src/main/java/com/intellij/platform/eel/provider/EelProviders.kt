// Stand-in for the host's eel API: from a descriptor to its machine and its API.
package com.intellij.platform.eel.provider

import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine

/** The console host keeps no machine registry: each descriptor is its own machine. */
fun EelDescriptor.resolveEelMachine(): EelMachine = object : EelMachine {
  override fun toString(): String = "machine of ${this@resolveEelMachine}"
  override val internalName: String get() = toString()
}

/** The console host keeps no registry of eel APIs by descriptor: only the local machine's is known. */
suspend fun EelDescriptor.toEelApi(): EelApi =
  if (this == LocalEelDescriptor) localEel else throw UnsupportedOperationException("No eel API is registered for $this")
