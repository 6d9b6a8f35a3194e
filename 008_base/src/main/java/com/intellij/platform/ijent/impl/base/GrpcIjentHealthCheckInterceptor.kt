/*
 * Watches every gRPC call made through a channel, publishing a request event when a call starts
 * and a response event when it closes to listeners registered through the IjentEventBus interface.
 * Listeners sit in an atomically replaced immutable list, so registration can race with dispatch
 * without locking.
 */
package com.intellij.platform.ijent.impl.base

import com.intellij.platform.ijent.IjentEvent
import com.intellij.platform.ijent.IjentEventBus
import com.intellij.platform.ijent.IjentEventBusListener
import com.intellij.platform.ijent.IjentRequestEvent
import com.intellij.platform.ijent.IjentResponseEvent

import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.ClientInterceptor
import io.grpc.ForwardingClientCall.SimpleForwardingClientCall
import io.grpc.ForwardingClientCallListener.SimpleForwardingClientCallListener
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.Status

import java.util.concurrent.atomic.AtomicReference

/**
 * Intercepts all gRPC requests and responses and notify IjentEventBus listeners about it.
 * */
internal class GrpcIjentHealthCheckInterceptor : ClientInterceptor, IjentEventBus {
  /**
   * Copy-on-write: each add or remove swaps in a new list, so fireEvent iterates a stable
   * snapshot.
   */
  val listeners: AtomicReference<List<IjentEventBusListener>> = AtomicReference(emptyList())

  override fun <ReqT : Any, RespT : Any> interceptCall(
    method: MethodDescriptor<ReqT, RespT>,
    callOptions: CallOptions,
    next: Channel,
  ): ClientCall<ReqT, RespT> {
    val call = next.newCall(method, callOptions)

    return object : SimpleForwardingClientCall<ReqT, RespT>(call) {
      override fun start(responseListener: ClientCall.Listener<RespT>, headers: Metadata) {
        // Falls back to the full service/method name when bareMethodName is null; the close
        // listener below captures this event so the response can point back to it.
        val grpcRequestEvent = IjentRequestEvent(
          requestName = method.bareMethodName ?: method.fullMethodName,
          timestampNano = System.nanoTime(),
        )

        fireEvent(grpcRequestEvent)

        super.start(object : SimpleForwardingClientCallListener<RespT>(responseListener) {
          override fun onClose(status: Status, trailers: Metadata) {
            // Fired before forwarding onClose; errorCode is the numeric gRPC status code, for
            // example 0 for OK, and the two nanoTime stamps give the call's duration.
            val grpcResponseEvent = IjentResponseEvent(
              request = grpcRequestEvent,
              errorCode = status.code.value(),
              timestampNano = System.nanoTime(),
            )

            fireEvent(grpcResponseEvent)

            super.onClose(status, trailers)
          }
        }, headers)
      }
    }
  }

  fun fireEvent(event: IjentEvent) {
    for (listener in listeners.get()) {
      listener.onEvent(event)
    }
  }

  override fun addListener(listener: IjentEventBusListener) {
    // Duplicates are appended, and the minus in removeListener drops only the first match, so a
    // listener added twice needs two removals.
    listeners.updateAndGet { it + listener }
  }

  override fun removeListener(listener: IjentEventBusListener) {
    listeners.updateAndGet { it - listener }
  }
}
