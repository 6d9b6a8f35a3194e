/*
 * Sets up an IJent session: connect picks either the multi-connection path (create) or the legacy
 * single-channel path (createLegacy) and supplies a constructor for the Posix or Windows session
 * class. Both paths build a gRPC channel, wrap it with a health-check interceptor and, when
 * request tracking is on, a reconnecting interceptor, then fetch IJent info and the user home,
 * verify the protocol hash, build and register the session and push the IDE log levels. The legacy
 * path first negotiates TCP, Hyper-V sockets or stdio over the process streams. A failure after
 * the channel exists shuts the transport down before rethrowing.
 */
package com.intellij.platform.ijent.impl.base

import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.ijent.IjentRegistry
import com.intellij.platform.ijent.IjentSession
import com.intellij.platform.ijent.IjentUnavailableException
import com.intellij.platform.ijent.spi.IjentConnectionContext
import com.intellij.platform.ijent.spi.IjentSessionProvider
import com.intellij.platform.eel.channels.EelReceiveChannel
import com.intellij.platform.eel.channels.EelSendChannel
import com.intellij.platform.ijent.IjentLog
import com.intellij.platform.ijent.IjentLogger
import com.intellij.platform.ijent.IjentScope
import com.intellij.platform.ijent.RunningGrpcIjentSessionsRegistryService
import com.intellij.platform.ijent.coroutineNameAppended
import com.intellij.platform.ijent.impl.base.hyperv.HyperVChannelFactory
import com.intellij.platform.ijent.impl.base.hyperv.HyperVSocketAddress
import com.intellij.platform.ijent.impl.base.hyperv.IS_HYPER_V_AVAILABLE
import com.intellij.platform.ijent.impl.base.hyperv.connectToHyperVSocket
import com.intellij.platform.ijent.impl.base.hyperv.readToBufCompletely
import com.intellij.platform.ijent.impl.base.hyperv.writeToBufCompletely
import com.intellij.platform.ijent.impl.base.iostream.IOStreamChannelFactory
import com.intellij.platform.ijent.impl.base.iostream.IOStreamSocketAddress
import com.intellij.platform.ijent.impl.base.netty.withProxiedChannel
import com.intellij.platform.ijent.impl.base.transport.IjentTransportCoordinator
import com.intellij.platform.ijent.impl.base.transport.LoadBalancedManagedChannel
import com.intellij.platform.ijent.impl.proto.IjentGrpcGrpcKt
import com.intellij.platform.ijent.impl.proto.IjentInfoResponse
import com.intellij.platform.ijent.impl.proto.LogLevel
import com.intellij.platform.ijent.impl.proto.logLevelRequest
import com.intellij.platform.ijent.impl.proto.nothing
import com.intellij.platform.ijent.spi.IjentConnectionStrategy
import com.intellij.platform.ijent.spi.IjentSessionMediator
import com.intellij.platform.ijent.spi.IjentSessionProcessMediator
import com.intellij.platform.ijent.spi.IjentTcpSessionMediator
import com.intellij.platform.ijent.spi.IjentThreadPool
import com.intellij.platform.ijent.tcp.MutualTlsCertificates
import com.intellij.platform.ijent.utils.guessVmIdOfWsl
import io.grpc.ClientInterceptors
import io.grpc.ManagedChannelBuilder
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder
import io.grpc.netty.shaded.io.netty.channel.DefaultEventLoopGroup
import io.grpc.netty.shaded.io.netty.channel.EventLoopGroup
import io.grpc.netty.shaded.io.netty.channel.nio.NioEventLoopGroup
import io.grpc.netty.shaded.io.netty.channel.socket.nio.NioSocketChannel
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContext
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder
import io.grpc.netty.shaded.io.netty.handler.ssl.SslProvider
import java.io.Closeable
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class GrpcIjentSessionProvider : IjentSessionProvider {
  override suspend fun connect(deploymentResult: IjentConnectionContext): IjentSession {
    return IjentUnavailableException.unwrapFromCancellationExceptions {
      // The registry flag switches between the multi-connection transport and the legacy single connection.
      val isMultipleConnectionsModeEnabled = IjentRegistry.getInstance().isEnabled("ijent.multiple.connections.mode")
      // TCP mediators always take the legacy path, even with the flag on, because create accepts
      // only process mediators. The two constructor lambdas differ only in the transport slots:
      // multi-connection sessions get the transport coordinator and no special request processor,
      // legacy ones the reverse.
      if (isMultipleConnectionsModeEnabled && deploymentResult.mediator !is IjentTcpSessionMediator) {
        create(
          deploymentResult.mediator,
          deploymentResult.remoteBinaryPath,
          constructor = { partialIjentInfo, lazyRemoteProcessInfo, ijentStub, ijentTransportCoordinator, interceptor ->
            when (deploymentResult.targetPlatform) {
              is EelPlatform.Posix -> IjentSessionImpl.Posix(
                deploymentResult.targetPlatform,
                deploymentResult.remoteBinaryPath,
                deploymentResult.mediator,
                partialIjentInfo,
                lazyRemoteProcessInfo,
                ijentStub,
                ijentTransportCoordinator,
                null,
                interceptor,
              )
              is EelPlatform.Windows -> IjentSessionImpl.Windows(
                deploymentResult.targetPlatform,
                deploymentResult.remoteBinaryPath,
                deploymentResult.mediator,
                partialIjentInfo,
                lazyRemoteProcessInfo,
                ijentStub,
                ijentTransportCoordinator,
                null,
                interceptor,
              )
            }
          }
        )
      } else {
        createLegacy(
          deploymentResult.connectionStrategy,
          deploymentResult.mediator,
          deploymentResult.remoteBinaryPath,
          constructor = { partialIjentInfo, lazyRemoteProcessInfo, ijentStub, specialRequestProcessor, interceptor ->
            when (deploymentResult.targetPlatform) {
              is EelPlatform.Posix -> IjentSessionImpl.Posix(
                deploymentResult.targetPlatform,
                deploymentResult.remoteBinaryPath,
                deploymentResult.mediator,
                partialIjentInfo,
                lazyRemoteProcessInfo,
                ijentStub,
                null,
                specialRequestProcessor,
                interceptor,
              )

              is EelPlatform.Windows -> IjentSessionImpl.Windows(
                deploymentResult.targetPlatform,
                deploymentResult.remoteBinaryPath,
                deploymentResult.mediator,
                partialIjentInfo,
                lazyRemoteProcessInfo,
                ijentStub,
                null,
                specialRequestProcessor,
                interceptor,
              )
            }
          }
        )
      }
    }
  }
}

/**
 * A null architecture or version becomes an empty string; the pid is wrapped in PidImpl and the
 * executable path passes through unchanged.
 */
internal fun IjentInfoResponse.toIjentProcessInfo(
  remoteExecutablePath: String,
): IjentProcessInfoImpl = IjentProcessInfoImpl(
  architecture ?: "",
  PidImpl(pid.pid),
  buildInfo.version ?: "",
  remoteExecutablePath,
)

/**
 * Single-channel setup; any special request processor the chosen transport provides is handed on
 * to the constructor.
 */
internal suspend fun createLegacy(
  strategy: IjentConnectionStrategy,
  mediator: IjentSessionMediator,
  remoteBinaryPath: String,
  constructor: (
    ijentInfo: IjentInfoResponse,
    userHome: String,
    stub: IjentGrpcGrpcKt.IjentGrpcCoroutineStub,
    specialRequestProcessor: IjentSpecialRequestProcessor?,
    healthCheckInterceptor: GrpcIjentHealthCheckInterceptor,
  ) -> IjentSession,
): IjentSession {
  // Process mediators negotiate the transport over the process streams; TCP mediators connect
  // directly and require a Tcp strategy, any other strategy raising IllegalStateException.
  val channelBuilder = when (mediator) {
    is IjentSessionProcessMediator -> {
      val connectionChannel = initialProtocolExchange(strategy, mediator.process)
      IjentLogger.OTHER_LOG.info("Connecting to IJent by $connectionChannel")
      when (connectionChannel) {
        is InitialProtocolResult.HyperV -> legacyHypervChannelBuilder(mediator, connectionChannel)
        is InitialProtocolResult.Tcp -> legacyTcpChannelBuilder(connectionChannel)
        InitialProtocolResult.STDIO -> legacyStreamChannelBuilder(mediator)
      }
    }
    is IjentTcpSessionMediator -> when (strategy) {
      is IjentConnectionStrategy.Tcp -> legacyTcpChannelBuilder(InitialProtocolResult.Tcp(strategy))
      else -> error("Invalid strategy IjentTcpSessionMediator. Required IjentConnectionStrategy.Tcp, but got ${strategy::class.simpleName}")
    }
  }

  // Retries and service-config lookup are off and the idle timeout is effectively infinite, so the
  // channel stays connected for the session's life; calls run on the shared IJent thread pool.
  val grpcChannel = channelBuilder.builder
    .disableRetry()
    .disableServiceConfigLookUp()
    .let {
      // Only the TCP builder can set useTLS, so every other transport is plaintext.
      if (channelBuilder.useTLS) it
      else it.usePlaintext()
    }
    .executor(IjentThreadPool)
    .idleTimeout(Long.MAX_VALUE, TimeUnit.DAYS)
    .build()

  // Launched before any RPC, so this coroutine exists in the IJent process scope whether or not
  // setup succeeds; it receives the built channel and the builder result.
  mediator.ijentProcessScope.s.launch(
    mediator.ijentProcessScope.s.coroutineNameAppended("finalizer"),
    block = GrpcIjentSessionProviderCreateLegacyClosure2(grpcChannel, channelBuilder),
  )

  try {
    val trackRequests = IjentRegistry.getInstance().isEnabled("ijent.enable.requests.tracking")

    var healthCheckInterceptor: GrpcIjentHealthCheckInterceptor? = null
    // Both branches install the health-check interceptor, and tracking adds the reconnecting one.
    // ClientInterceptors.intercept invokes the last interceptor first, so health-check events wrap
    // the reconnecting logic.
    val channel = if (!trackRequests) {
      healthCheckInterceptor = GrpcIjentHealthCheckInterceptor()
      ClientInterceptors.intercept(grpcChannel, healthCheckInterceptor)
    }
    else {
      healthCheckInterceptor = GrpcIjentHealthCheckInterceptor()
      val requestIdInterceptor = GrpcIjentReconnectingInterceptor(grpcChannel, mediator.ijentProcessScope)
      ClientInterceptors.intercept(grpcChannel, requestIdInterceptor, healthCheckInterceptor)
    }
    val ijentStub = IjentGrpcGrpcKt.IjentGrpcCoroutineStub(channel)

    // Fetched first because a TCP mediator needs the remote pid and the hash check needs the build
    // info.
    val ijentInfo = wrapGrpcErrors(mediator.ijentProcessScope) {
      ijentStub.ijentInfo(nothing {})
    }

    if (mediator is IjentTcpSessionMediator) {
      mediator.remotePid.complete(ijentInfo.pid.pid)
    }

    val homePath = wrapGrpcErrors(mediator.ijentProcessScope) {
      ijentStub.getUserHome(nothing {})
    }.path

    // Checked only after both calls succeed; a mismatch throws into the catch below, which shuts
    // down the channel.
    checkProtocolHash(ijentInfo, remoteBinaryPath)

    val session = constructor(
      ijentInfo,
      homePath,
      ijentStub,
      channelBuilder.specialRequestProcessor,
      healthCheckInterceptor,
    )
    // The session is recorded against its process scope, then IJent receives the IDE's current log
    // levels.
    RunningGrpcIjentSessionsRegistryService.sessions[session] = mediator.ijentProcessScope
    ijentStub.updateLogLevel(mediator.ijentProcessScope)
    return session
  }
  catch (err: Throwable) {
    // use closes the Closeable even though its block throws, so the channel shuts down at once; if
    // shutdownNow itself throws, that exception is attached to err as suppressed and err is what
    // propagates.
    Closeable { grpcChannel.shutdownNow() }.use { throw err }
  }
}

/**
 * Multi-connection setup: the process's stdio streams carry the initial channel that seeds the
 * transport coordinator.
 */
internal suspend fun create(
  mediator: IjentSessionMediator,
  remoteBinaryPath: String,
  constructor: suspend (
    ijentInfo: IjentInfoResponse,
    userHome: String,
    stub: IjentGrpcGrpcKt.IjentGrpcCoroutineStub,
    transportCoordinator: IjentTransportCoordinator,
    healthCheckInterceptor: GrpcIjentHealthCheckInterceptor,
  ) -> IjentSession,
): IjentSession {
  val ijentProcessScope = mediator.ijentProcessScope
  // The when has no else branch, so every mediator type needs one; connect never sends TCP
  // mediators here.
  val grpcChannelBuilder = when (mediator) {
    is IjentSessionProcessMediator -> NettyChannelBuilder
      .forAddress(IOStreamSocketAddress)
      .channelFactory(IOStreamChannelFactory(
        mediator.ijentProcessScope.s,
        "stdio",
        mediator.process.inputStream,
        mediator.process.outputStream,
      ))
      .eventLoopGroup(DefaultEventLoopGroup(1, IjentThreadPool))
    is IjentTcpSessionMediator -> error("Bug. This branch should never be reached")
  }
  // Always plaintext over the process streams, with the same no-retry, no-service-config,
  // never-idle settings as the legacy path.
  val initialChannel = grpcChannelBuilder
    .disableRetry()
    .disableServiceConfigLookUp()
    .usePlaintext()
    .executor(IjentThreadPool)
    .idleTimeout(Long.MAX_VALUE, TimeUnit.DAYS)
    .build()
  // The stub talks to the LoadBalancedManagedChannel built on the coordinator, never to
  // initialChannel directly.
  val transportCoordinator = IjentTransportCoordinator(ijentProcessScope, initialChannel)
  ijentProcessScope.s.launch(
    ijentProcessScope.s.coroutineNameAppended("finalizer"),
    block = GrpcIjentSessionProviderCreateClosure2(transportCoordinator),
  )
  val grpcChannel = LoadBalancedManagedChannel(transportCoordinator)

  try {
    val trackRequests = IjentRegistry.getInstance().isEnabled("ijent.enable.requests.tracking")

    var healthCheckInterceptor: GrpcIjentHealthCheckInterceptor? = null
    val channel = if (!trackRequests) {
      healthCheckInterceptor = GrpcIjentHealthCheckInterceptor()
      ClientInterceptors.intercept(grpcChannel, healthCheckInterceptor)
    }
    else {
      healthCheckInterceptor = GrpcIjentHealthCheckInterceptor()
      val requestIdInterceptor = GrpcIjentReconnectingInterceptor(grpcChannel, ijentProcessScope)
      ClientInterceptors.intercept(grpcChannel, requestIdInterceptor, healthCheckInterceptor)
    }
    val ijentStub = IjentGrpcGrpcKt.IjentGrpcCoroutineStub(channel)

    // Both requests start concurrently in the process scope; info is awaited first for the hash
    // check, and awaiting it again below returns the same result without a second RPC.
    val ijentInfo = ijentProcessScope.s.async(block = GrpcIjentSessionProviderCreateInfoClosure(ijentProcessScope, ijentStub))
    val homePathPromise = ijentProcessScope.s.async(block = GrpcIjentSessionProviderCreateUserHomeClosure(ijentProcessScope, ijentStub))
    checkProtocolHash(ijentInfo.await(), remoteBinaryPath)

    val session = constructor(
      ijentInfo.await(),
      homePathPromise.await(),
      ijentStub,
      transportCoordinator,
      healthCheckInterceptor,
    )
    RunningGrpcIjentSessionsRegistryService.sessions[session] = ijentProcessScope
    ijentStub.updateLogLevel(ijentProcessScope)
    return session
  }
  catch (err: Throwable) {
    // NonCancellable lets the coordinator cleanup closure finish even when err is a cancellation;
    // the original error is then rethrown.
    withContext(NonCancellable, GrpcIjentSessionProviderCreateClosure3(transportCoordinator))
    throw err
  }
}

/**
 * Compares the server's build protocol hash with the one this client expects; on mismatch it logs
 * an error with the server's process info and throws IllegalStateException, which aborts session
 * setup.
 */
private fun checkProtocolHash(ijentInfo: IjentInfoResponse, remoteExecutablePath: String) {
  val expectedProtocolHash = "3efe29027153223d48dd83017ac1600c982c16e583e83be3b6f47b9b5d696237"
  if (ijentInfo.buildInfo.protocolHash != expectedProtocolHash) {
    val e = IllegalStateException("IJent server protocol hash mismatch: " +
                                  "expected '$expectedProtocolHash', " +
                                  "actual ijent binary has '${ijentInfo.buildInfo.protocolHash}'")
    IjentLog.getInstance(GrpcIjentSessionProvider::class.java).error(
      """
      IJent is compiled with incompatible protocol version.
      If the ijent binary is bundled with the product distribution, then the distribution is inconsistent.
      IJent info: ${ijentInfo.toIjentProcessInfo(remoteExecutablePath)}
    """.trimIndent(),
      e,
    )
    throw e
  }
}

/**
 * Send all current log levels (in the IDE) to IJent
 */
suspend fun IjentGrpcGrpcKt.IjentGrpcCoroutineStub.updateLogLevel(
  ijentProcessScope: IjentScope,
) {
  // The global level comes from the package logger; each named logger then fills its own field of
  // the same request.
  val global = getIjentLogLevel("com.intellij.platform.ijent")
  val request = logLevelRequest {
    this.global = global.getGrpcLogLevel()
    for ((loggerName, logger) in IjentLogger.ALL_LOGGERS) {
      // Maps each logger to its request property; OTHER_LOG has no field and is skipped, while any
      // unlisted logger makes error() throw, so a new IjentLogger entry needs a branch here.
      val (name, property) = loggerName to when (logger) {
        IjentLogger.CONN_MGR_LOG -> this::connMgrLog
        IjentLogger.ENV_VAR_LOG -> this::envVarLog
        IjentLogger.EXEC_LOG -> this::execLog
        IjentLogger.EXT_CLI_LOG -> this::extCliLog
        IjentLogger.FILE_WATCHER_LOG -> this::fileWatcherLog
        IjentLogger.FS_LOG -> this::fsLog
        IjentLogger.FS_FILE_CONTENT_LOG -> this::fsFileContentLog
        IjentLogger.GRPC_LOG -> this::grpcLog
        IjentLogger.TUNNELS_LOG -> this::tunnelsLog
        IjentLogger.OTHER_LOG -> continue
        else -> error(logger)
      }
      property.set(getIjentLogLevel(name).getGrpcLogLevel())
    }
  }
  // All levels reach IJent in one logLevel call.
  wrapGrpcErrors(ijentProcessScope) {
    logLevel(request)
  }
}

/**
 * Exhaustive mapping of the three session levels to their protobuf values.
 */
private fun IjentSession.LogLevel.getGrpcLogLevel(): LogLevel =
  when (this) {
    IjentSession.LogLevel.INFO -> LogLevel.info
    IjentSession.LogLevel.DEBUG -> LogLevel.debug
    IjentSession.LogLevel.TRACE -> LogLevel.trace
  }

/**
 * Result of the stdio handshake: which transport the legacy path opens, carrying the Hyper-V port
 * and VM id or the TCP strategy it needs.
 */
internal sealed interface InitialProtocolResult {
  data class HyperV(val port: UInt, val vmId: UUID) : InitialProtocolResult

  data class Tcp(val strategy: IjentConnectionStrategy.Tcp) : InitialProtocolResult

  data object STDIO : InitialProtocolResult
}

/**
 * Runs on Dispatchers.IO because it blocks on the process streams. IJent sends a comma-separated
 * list ending in '|' and the client answers with the chosen entry's index. Preference is TCP when
 * the strategy is Tcp, then Hyper-V sockets, then stdio; for example "vsock,stdio|" with a non-Tcp
 * strategy and no guessed VM id selects stdio and writes index 1.
 */
internal suspend fun initialProtocolExchange(
  strategy: IjentConnectionStrategy,
  ijentProcess: IjentSessionProcessMediator.ProcessFacade,
): InitialProtocolResult = withContext(Dispatchers.IO) {
  val protocolsRaw = readLine(ijentProcess.inputStream)
  val availableProtocols = protocolsRaw.split(',')
  IjentLogger.CONN_MGR_LOG.trace { "Available protocols: $availableProtocols" }

  val vsockIndex = availableProtocols.indexOf("vsock")
  val stdioIndex = availableProtocols.indexOf("stdio")
  val tcpIndex = availableProtocols.indexOf("tcp")

  if (tcpIndex != -1 && strategy is IjentConnectionStrategy.Tcp) {
    sendProtocolChoice(ijentProcess, tcpIndex)
    return@withContext InitialProtocolResult.Tcp(strategy)
  }

  // Hyper-V needs a vsock offer, a strategy that allows virtual sockets, Hyper-V availability and
  // a guessed WSL VM id; without the id it logs a warning and falls through to stdio.
  if (vsockIndex != -1 && strategy.canUseVirtualSockets() && IS_HYPER_V_AVAILABLE.value) {
    val vmId = guessVmIdOfWsl()
    if (vmId != null) {
      sendProtocolChoice(ijentProcess, vsockIndex)
      // After vsock is chosen, IJent sends its port as another '|'-terminated line: "Port: 5000|"
      // yields 5000u, and a non-numeric remainder makes toUInt throw NumberFormatException.
      val port = readLine(ijentProcess.inputStream).substringAfter("Port: ").toUInt()
      return@withContext InitialProtocolResult.HyperV(port, vmId)
    }
    else {
      IjentLogger.CONN_MGR_LOG.warn("Could not guess VmId of a Hyper-V host")
    }
  }

  if (stdioIndex != -1) {
    sendProtocolChoice(ijentProcess, stdioIndex)
    return@withContext InitialProtocolResult.STDIO
  }

  // Reached when nothing usable is offered, for example only "vsock" without Hyper-V; throws
  // IllegalStateException.
  error("Unexpected list of supported protocols: $availableProtocols")
}

/**
 * Reads one byte at a time up to '|', which is consumed but not returned, and maps each byte to
 * one char; end of stream before '|' throws CommunicationFailure.
 */
private fun readLine(inputStream: InputStream): String {
  val sb = StringBuilder()
  while (true) {
    val currentInt = inputStream.read()
    if (currentInt == -1) {
      throw IjentUnavailableException.CommunicationFailure("IJent unexpectedly closed during initial protocol exchange")
    }

    val currentChar = currentInt.toChar()
    if (currentChar == '|') {
      break
    }

    sb.append(currentChar)
  }

  return sb.toString()
}

/**
 * write(Int) sends only the low 8 bits, so the index goes out as one byte, for example 1 for the
 * second offered protocol; flush delivers it to IJent at once.
 */
fun sendProtocolChoice(process: IjentSessionProcessMediator.ProcessFacade, index: Int) {
  with(process.outputStream) {
    write(index)
    flush()
  }
}

/**
 * eventLoopGroup is non-null only for TCP, which creates its own NIO group, and useTLS is true
 * only when TCP has TLS data.
 */
internal data class ChannelBuilderResult(
  val builder: ManagedChannelBuilder<*>,
  val specialRequestProcessor: IjentSpecialRequestProcessor?,
  val eventLoopGroup: EventLoopGroup?,
  val useTLS: Boolean = false,
)

private fun legacyHypervChannelBuilder(
  mediator: IjentSessionProcessMediator,
  hypervConfig: InitialProtocolResult.HyperV,
): ChannelBuilderResult {
  /**
   * Two separate connections to the same VM id and port, opened in this order: the first carries
   * special requests through the processor, the second carries gRPC.
   */
  val specialChannelSocket = connectToHyperVSocket(mediator.ijentProcessScope.s, hypervConfig.vmId, hypervConfig.port)
  val grpcSocket = connectToHyperVSocket(mediator.ijentProcessScope.s, hypervConfig.vmId, hypervConfig.port)

  val specialRequestProcessor =
    LegacyIjentSpecialRequestProcessor(
      mediator.ijentProcessScope,
      { byteBuffer -> specialChannelSocket.readToBufCompletely(byteBuffer) },
      { byteBuffer -> specialChannelSocket.writeToBufCompletely(byteBuffer) },
    )

  val grpcChannelBuilder = NettyChannelBuilder
    .forAddress(HyperVSocketAddress())
    .channelFactory(HyperVChannelFactory(mediator.ijentProcessScope.s, grpcSocket))
    .eventLoopGroup(DefaultEventLoopGroup(1, IjentThreadPool))

  return ChannelBuilderResult(
    builder = grpcChannelBuilder,
    specialRequestProcessor = specialRequestProcessor,
    eventLoopGroup = null,
  )
}

private fun legacyStreamChannelBuilder(
  mediator: IjentSessionProcessMediator,
): ChannelBuilderResult {
  // gRPC runs directly over the IJent process stdin and stdout on a one-thread event loop, with no
  // special request channel.
  val grpcChannelBuilder = NettyChannelBuilder
    .forAddress(IOStreamSocketAddress)
    .channelFactory(IOStreamChannelFactory(
      mediator.ijentProcessScope.s,
      "stdio",
      mediator.process.inputStream,
      mediator.process.outputStream,
    ))
    .eventLoopGroup(DefaultEventLoopGroup(1, IjentThreadPool))

  return ChannelBuilderResult(
    builder = grpcChannelBuilder,
    specialRequestProcessor = null,
    eventLoopGroup = null,
  )
}

private fun legacyTcpChannelBuilder(tcpConfig: InitialProtocolResult.Tcp): ChannelBuilderResult {
  // Destructures the Tcp strategy into connection config, optional mutual-TLS data and proxy
  // settings.
  val (config, tlsData, proxy) = tcpConfig.strategy

  // One-thread NIO group on the IJent pool, also returned in the result.
  val eventLoopGroup = NioEventLoopGroup(1, IjentThreadPool)

  val grpcChannelBuilder = NettyChannelBuilder.forAddress(config.host, config.port)
    .apply {
      withProxiedChannel(proxy)
      this.eventLoopGroup(eventLoopGroup)
      this.channelType(NioSocketChannel::class.java)
      // With TLS data, the client presents its certificate and verifies the server against the
      // given authority instead of the dialed host.
      if (tlsData != null) {
        sslContext(createClientTlsContext(tlsData))
        overrideAuthority(tlsData.authority)
      }
    }

  return ChannelBuilderResult(
    builder = grpcChannelBuilder,
    specialRequestProcessor = null,
    eventLoopGroup = eventLoopGroup,
    useTLS = tlsData != null,
  )
}

/**
 * Mutual TLS on the JDK provider: the CA PEM becomes the trust material, and the client
 * certificate and private key PEMs form the key material.
 */
private fun createClientTlsContext(security: MutualTlsCertificates): SslContext {
  return GrpcSslContexts.configure(SslContextBuilder.forClient(), SslProvider.JDK)
    .trustManager(security.certificateAuthorityPem.byteInputStream())
    .keyManager(
      security.clientCertificatePem.byteInputStream(),
      security.clientPrivateKeyPem.byteInputStream(),
    )
    .build()
}

private fun hypervChannelBuilder(
  mediator: IjentSessionProcessMediator,
  hypervConfig: InitialProtocolResult.HyperV,
): Triple<ManagedChannelBuilder<*>, Pair<EelReceiveChannel, EelSendChannel>, EventLoopGroup?> {
  // Connects the gRPC socket before the special socket, the reverse of legacyHypervChannelBuilder,
  // and exposes the special socket as reader and writer closures instead of a processor.
  val grpcSocket = connectToHyperVSocket(mediator.ijentProcessScope.s, hypervConfig.vmId, hypervConfig.port)

  val specialSocket = connectToHyperVSocket(mediator.ijentProcessScope.s, hypervConfig.vmId, hypervConfig.port)
  val reader = GrpcIjentSessionProviderHypervChannelBuilderReaderClosure(mediator, specialSocket)
  val writer = GrpcIjentSessionProviderHypervChannelBuilderWriterClosure(mediator, specialSocket)

  val grpcChannelBuilder = NettyChannelBuilder
    .forAddress(HyperVSocketAddress())
    .channelFactory(HyperVChannelFactory(mediator.ijentProcessScope.s, grpcSocket))
    .eventLoopGroup(DefaultEventLoopGroup(1, IjentThreadPool))

  return Triple(grpcChannelBuilder, reader to writer, null)
}
