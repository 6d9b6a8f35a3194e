/*
 * Represents one running ijent process reached through a gRPC stub, and hands out POSIX or Windows
 * API objects for it. Each subclass keeps a concurrent cache keyed by EelDescriptor, so
 * getIjentInstance builds one API per descriptor and then reuses it. All APIs share this session's
 * process scope, the mediator's processExit, the process info, the user home and the stub. close
 * empties the cache before launching closeCoroutine in the process scope.
 */
package com.intellij.platform.ijent.impl.base

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.eel.SafeDeferred
import com.intellij.platform.ijent.IjentApi
import com.intellij.platform.ijent.IjentEventBus
import com.intellij.platform.ijent.IjentPosixApi
import com.intellij.platform.ijent.IjentScope
import com.intellij.platform.ijent.IjentSession
import com.intellij.platform.ijent.IjentWindowsApi
import com.intellij.platform.ijent.impl.base.transport.IjentTransportCoordinator
import com.intellij.platform.ijent.impl.proto.IjentGrpcGrpcKt
import com.intellij.platform.ijent.impl.proto.IjentInfoResponse
import com.intellij.platform.ijent.impl.proto.TestRequest
import com.intellij.platform.ijent.impl.proto.TestResponse
import com.intellij.platform.ijent.spi.IjentSessionMediator
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.jetbrains.annotations.TestOnly

@Suppress("EelHasTest")
sealed class IjentSessionImpl(
  override val platform: EelPlatform,
  binaryPath: String,
  protected val mediator: IjentSessionMediator,
  protected val processInfo: IjentInfoResponse,
  @Suppress("DEPRECATION") protected val userHome: String,
  protected val ijentStub: IjentGrpcGrpcKt.IjentGrpcCoroutineStub,
  internal val coordinator: IjentTransportCoordinator?,
  internal val legacySpecialRequestProcessor: IjentSpecialRequestProcessor?,
  internal val grpcIjentHealthCheckInterceptor: GrpcIjentHealthCheckInterceptor,
) : IjentSession {
  /**
   * The health-check interceptor itself serves as the event bus, so subscribers receive whatever
   * that interceptor publishes.
   */
  override val eventBus: IjentEventBus
    get() = grpcIjentHealthCheckInterceptor

  protected val scope: IjentScope = mediator.ijentProcessScope

  /**
   * The out-projection lets each subclass store its own API type while close can still clear the
   * map generically.
   */
  protected abstract val cache: ConcurrentHashMap<EelDescriptor, out IjentApi<*>>

  override val remotePathToBinary: String = binaryPath

  @DelicateCoroutinesApi
  override val sessionCoroutineScope: IjentScope
    get() = scope

  /**
   * After clear, a later getIjentInstance call for the same descriptor builds a new API object
   * instead of returning the old one.
   */
  override fun close() {
    cache.clear()
    // UNDISPATCHED runs closeCoroutine on the caller's thread until its first suspension. close
    // then returns without waiting for the rest.
    scope.s.launch(start = CoroutineStart.UNDISPATCHED) {
      closeCoroutine()
    }
  }

  /**
   * A finished process always yields false. While processExit is still active, the result follows
   * the scope, so a cancelled scope with a live process also yields false.
   */
  override fun isRunning(): Boolean =
    when (mediator.processExit.state) {
      SafeDeferred.State.Active -> scope.s.isActive
      is SafeDeferred.State.Finished -> false
    }

  override suspend fun updateLogLevel() {
    // The session scope is passed along with the request.
    ijentStub.updateLogLevel(scope)
  }

  @TestOnly
  suspend fun test(request: TestRequest): TestResponse =
    ijentStub.test(request)

  class Posix internal constructor(
    platform: EelPlatform,
    binaryPath: String,
    mediator: IjentSessionMediator,
    processInfo: IjentInfoResponse,
    @Suppress("DEPRECATION") userHome: String,
    ijentStub: IjentGrpcGrpcKt.IjentGrpcCoroutineStub,
    coordinator: IjentTransportCoordinator?,
    legacySpecialRequestProcessor: IjentSpecialRequestProcessor?,
    grpcIjentHealthCheckInterceptor: GrpcIjentHealthCheckInterceptor,
  ) : IjentSessionImpl(platform, binaryPath, mediator, processInfo, userHome, ijentStub, coordinator, legacySpecialRequestProcessor, grpcIjentHealthCheckInterceptor), IjentSession.Posix {
    override val cache: ConcurrentHashMap<EelDescriptor, IjentPosixApi> = ConcurrentHashMap()

    // computeIfAbsent keeps creation atomic per key, so concurrent callers with one descriptor get
    // the same instance. The cast throws if the session was built with a non-POSIX platform.
    override fun getIjentInstance(descriptor: EelDescriptor): IjentPosixApi = cache.computeIfAbsent(descriptor) {
      GrpcIjentApiPosix(
        scope,
        // The coordinator's processor takes precedence over the legacy one.
        coordinator?.specialRequestProcessor ?: legacySpecialRequestProcessor,
        mediator.processExit,
        this@Posix,
        processInfo,
        userHome,
        ijentStub,
        descriptor,
        platform as EelPlatform.Posix,
        coordinator,
      )
    }
  }

  class Windows internal constructor(
    platform: EelPlatform,
    binaryPath: String,
    mediator: IjentSessionMediator,
    processInfo: IjentInfoResponse,
    @Suppress("DEPRECATION") userHome: String,
    ijentStub: IjentGrpcGrpcKt.IjentGrpcCoroutineStub,
    coordinator: IjentTransportCoordinator?,
    legacySpecialRequestProcessor: IjentSpecialRequestProcessor?,
    grpcIjentHealthCheckInterceptor: GrpcIjentHealthCheckInterceptor,
  ) : IjentSessionImpl(platform, binaryPath, mediator, processInfo, userHome, ijentStub, coordinator, legacySpecialRequestProcessor, grpcIjentHealthCheckInterceptor), IjentSession.Windows {
    override val cache: ConcurrentHashMap<EelDescriptor, IjentWindowsApi> = ConcurrentHashMap()

    /**
     * Mirrors the POSIX factory, with the same coordinator-first processor choice. The cast throws
     * if the platform is not Windows.
     */
    override fun getIjentInstance(descriptor: EelDescriptor): IjentWindowsApi = cache.computeIfAbsent(descriptor) {
      GrpcIjentApiWindows(
        scope,
        mediator.processExit,
        this@Windows,
        processInfo,
        userHome,
        ijentStub,
        descriptor,
        platform as EelPlatform.Windows,
        coordinator?.specialRequestProcessor ?: legacySpecialRequestProcessor,
      )
    }
  }
}
