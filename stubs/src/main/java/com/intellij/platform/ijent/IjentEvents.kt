// Stand-in for the host's ijent API: the bus of request and response events of a session.
package com.intellij.platform.ijent

sealed interface IjentEvent

data class IjentRequestEvent(val requestName: String, val timestampNano: Long) : IjentEvent

data class IjentResponseEvent(val request: IjentRequestEvent, val errorCode: Int, val timestampNano: Long) : IjentEvent

fun interface IjentEventBusListener {
  fun onEvent(event: IjentEvent)
}

interface IjentEventBus {
  fun addListener(listener: IjentEventBusListener)
  fun removeListener(listener: IjentEventBusListener)
}
