/*
 * Holds the suspend lambdas of the gRPC session provider as named classes. Two finalizers suspend
 * until their coroutine is cancelled and then release the transport. One cleanup releases it at
 * once after a failed start. Two queries fetch the agent's info and user home, and two classes
 * form the ends of a Hyper-V channel. Both queries go through wrapGrpcErrors, so a lost connection
 * surfaces as IjentUnavailableException rather than a raw gRPC status.
 */
package com.intellij.platform.ijent.impl.base

import com.intellij.platform.eel.ReadResult
import com.intellij.platform.eel.channels.EelReceiveChannel
import com.intellij.platform.eel.channels.EelSendApi
import com.intellij.platform.eel.channels.EelSendChannel
import com.intellij.platform.ijent.IjentScope
import com.intellij.platform.ijent.impl.base.hyperv.HyperVSocket
import com.intellij.platform.ijent.impl.base.hyperv.readToBufCompletely
import com.intellij.platform.ijent.impl.base.hyperv.writeToBufCompletely
import com.intellij.platform.ijent.impl.base.transport.IjentTransportCoordinator
import com.intellij.platform.ijent.impl.proto.IjentGrpcGrpcKt
import com.intellij.platform.ijent.impl.proto.IjentInfoResponse
import com.intellij.platform.ijent.impl.proto.nothing
import com.intellij.platform.ijent.spi.IjentSessionProcessMediator
import io.grpc.ManagedChannel
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation

/** createLegacy's finalizer: when the agent's scope ends, the channel and its event loop group are released. */
internal class GrpcIjentSessionProviderCreateLegacyClosure2(
  private val grpcChannel: ManagedChannel,
  private val channelBuilder: ChannelBuilderResult,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      // Nothing is released while the scope lives; the release runs only in finally, once
      // cancellation arrives.
      awaitCancellation()
    }
    finally {
      // The channel goes first, with up to 5 seconds to terminate, and its event loop group only
      // after it; a null group is skipped.
      grpcChannel.shutdownNow()
      grpcChannel.awaitTermination(5, TimeUnit.SECONDS)
      channelBuilder.eventLoopGroup?.shutdownGracefully(0, 1, TimeUnit.SECONDS)
    }
  }
}

/** create's finalizer: when the agent's scope ends, the transport coordinator is closed. */
internal class GrpcIjentSessionProviderCreateClosure2(private val transportCoordinator: IjentTransportCoordinator) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      // Same pattern as the legacy finalizer: the coordinator stays open until this coroutine is
      // cancelled.
      awaitCancellation()
    }
    finally {
      transportCoordinator.close()
    }
  }
}

/** create's cleanup after a failed start. */
internal class GrpcIjentSessionProviderCreateClosure3(private val transportCoordinator: IjentTransportCoordinator) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Unlike the finalizer above, this closes the coordinator at once, without waiting for
    // cancellation.
    transportCoordinator.close()
  }
}

internal class GrpcIjentSessionProviderCreateInfoClosure(
  private val ijentProcessScope: IjentScope,
  private val ijentStub: IjentGrpcGrpcKt.IjentGrpcCoroutineStub,
) : suspend (CoroutineScope) -> IjentInfoResponse {
  /**
   * The request is the empty message built by nothing {}.
   */
  override suspend fun invoke(scope: CoroutineScope): IjentInfoResponse =
    wrapGrpcErrors(ijentProcessScope) { ijentStub.ijentInfo(nothing {}) }
}

internal class GrpcIjentSessionProviderCreateUserHomeClosure(
  private val ijentProcessScope: IjentScope,
  private val ijentStub: IjentGrpcGrpcKt.IjentGrpcCoroutineStub,
) : suspend (CoroutineScope) -> String {
  /**
   * Only the path field of the response is returned, as a plain string.
   */
  override suspend fun invoke(scope: CoroutineScope): String =
    wrapGrpcErrors(ijentProcessScope) { ijentStub.getUserHome(nothing {}) }.path
}

/** The reading end of the Hyper-V special channel. */
internal class GrpcIjentSessionProviderHypervChannelBuilderReaderClosure(
  private val mediator: IjentSessionProcessMediator,
  private val socket: HyperVSocket,
) : EelReceiveChannel {
  override suspend fun receive(dst: ByteBuffer): ReadResult {
    socket.readToBufCompletely(dst)
    // The result is NOT_EOF after every read, so the end of the stream is never signalled through
    // the return value.
    return ReadResult.NOT_EOF
  }

  override suspend fun closeForReceive() {
    socket.close()
  }
}

/** The writing end of the Hyper-V special channel. */
internal class GrpcIjentSessionProviderHypervChannelBuilderWriterClosure(
  private val mediator: IjentSessionProcessMediator,
  private val socket: HyperVSocket,
) : EelSendChannel {
  @EelSendApi
  override suspend fun send(src: ByteBuffer) {
    socket.writeToBufCompletely(src)
  }

  override suspend fun close(err: Throwable?) {
    socket.close()
  }

  /**
   * Follows the socket's own flag, so it turns true once the socket is closed.
   */
  override val isClosed: Boolean get() = socket.isClosed
  /**
   * Heap buffers are accepted; callers need not supply direct ones.
   */
  override val prefersDirectBuffers: Boolean = false
}
