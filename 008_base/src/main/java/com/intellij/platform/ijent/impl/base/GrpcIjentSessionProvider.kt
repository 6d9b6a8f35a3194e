package com.intellij.platform.ijent.impl.base

import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.ijent.IjentRegistry
import com.intellij.platform.ijent.IjentSession
import com.intellij.platform.ijent.IjentUnavailableException
import com.intellij.platform.ijent.spi.IjentConnectionContext
import com.intellij.platform.ijent.spi.IjentSessionProvider

internal class GrpcIjentSessionProvider : IjentSessionProvider {
  override suspend fun connect(deploymentResult: IjentConnectionContext): IjentSession {
    return IjentUnavailableException.unwrapFromCancellationExceptions {
      // The registry flag switches between the multi-connection transport and the legacy single connection.
      val isMultipleConnectionsModeEnabled = IjentRegistry.getInstance().isEnabled("ijent.multiple.connections.mode")
      if (isMultipleConnectionsModeEnabled) {
        // In this mode each session gets the transport coordinator and a null special request
        // processor. The legacy branch does the opposite, so exactly one of the two is set per
        // session.
        create(
          deploymentResult.mediator,
          deploymentResult.remoteBinaryPath,
          lazyIjentSessionFactory = { partialIjentInfo, lazyRemoteProcessInfo, ijentStub, ijentTransportCoordinator, interceptor ->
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
        // Only the legacy path takes the connection strategy from the deployment result.
        createLegacy(
          deploymentResult.connectionStrategy,
          deploymentResult.mediator,
          deploymentResult.remoteBinaryPath,
          lazyIjentSessionFactory = { partialIjentInfo, lazyRemoteProcessInfo, ijentStub, specialRequestProcessor, interceptor ->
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
