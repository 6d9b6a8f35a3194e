// Stand-in for the connector's handle of a started thin client: its close is a signal.
package com.jetbrains.gateway.thinClientLink

import com.jetbrains.rd.util.lifetime.Lifetime

class ThinClientHandle {
  class Signal {
    private val handlers = ArrayList<(Unit) -> Unit>()
    /**
     * The handler stays after the lifetime ends, whereas rd signals drop it then.
     */
    fun advise(lifetime: Lifetime, handler: (Unit) -> Unit) { handlers += handler }
    fun fire() = handlers.toList().forEach { it(Unit) }
  }

  val clientClosed: Signal = Signal()
}
