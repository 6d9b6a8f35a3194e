// Stand-in for the host's eel API: from a descriptor to its machine and its API.
package com.intellij.platform.eel.provider

import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine

/** The registered resolvers' machine; otherwise the descriptor is its own machine. */
fun EelDescriptor.resolveEelMachine(): EelMachine = resolvers().firstNotNullOfOrNull { it.getResolvedEelMachine(this) } ?: object : EelMachine {
  override fun toString(): String = "machine of ${this@resolveEelMachine}"
  override val internalName: String get() = toString()
}

/** The local machine's API, or the API of the machine a registered resolver finds. */
suspend fun EelDescriptor.toEelApi(): EelApi =
  if (this == LocalEelDescriptor) localEel
  else resolvers().firstNotNullOfOrNull { it.resolveEelMachine(this) }?.toEelApi(this)
    ?: throw UnsupportedOperationException("No eel API is registered for $this")

/** None before the host's application exists (the agent's own tests run without one). */
private fun resolvers(): List<EelMachineResolver> = runCatching { EelMachineResolver.EP_NAME.extensionList }.getOrDefault(emptyList())
