package com.intellij.platform.ijent.impl.base

import com.intellij.platform.ijent.IjentScope
import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.ClientInterceptor
import io.grpc.ForwardingClientCall.SimpleForwardingClientCall
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import java.util.concurrent.atomic.AtomicLong

/**
 * Request tracking: every call carries an id of its own, so the agent can tell a repeated request after a reconnect
 * from a new one.
 */
internal class GrpcIjentReconnectingInterceptor(
  private val channel: Channel,
  private val ijentProcessScope: IjentScope,
) : ClientInterceptor {
  private val nextId = AtomicLong()

  override fun <ReqT : Any, RespT : Any> interceptCall(method: MethodDescriptor<ReqT, RespT>, callOptions: CallOptions, next: Channel): ClientCall<ReqT, RespT> {
    // The id is taken once per call, not once per start. Ids start at 1 and never repeat within
    // one interceptor.
    val id = nextId.incrementAndGet()
    return object : SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
      override fun start(responseListener: Listener<RespT>, headers: Metadata) {
        // The header has to be added before super.start, because the headers go out when the call
        // starts.
        headers.put(REQUEST_ID, id.toString())
        super.start(responseListener, headers)
      }
    }
  }

  companion object {
    val REQUEST_ID: Metadata.Key<String> = Metadata.Key.of("ijent-request-id", Metadata.ASCII_STRING_MARSHALLER)
  }
}
