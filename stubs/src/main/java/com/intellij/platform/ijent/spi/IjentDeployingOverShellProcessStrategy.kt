// Stand-in for the host's ijent SPI: deploys the agent through a shell process on the target (the binary is copied
// in through mapPath, then the shell execs it serving gRPC over its stdio) and connects a session to it.
package com.intellij.platform.ijent.spi

import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.ijent.IjentExecFileProvider
import com.intellij.platform.ijent.IjentSession
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.platform.ijent.tcp.TcpIjentDeploymentAndConnectionSpec
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Path

abstract class IjentDeployingOverShellProcessStrategy {
  sealed interface ExecutionStrategy {
    data object Default : ExecutionStrategy
    data class Tcp(val info: TcpIjentDeploymentAndConnectionSpec.TcpDeployInfo) : ExecutionStrategy
  }

  abstract val ijentLabel: String
  abstract val executionStrategy: ExecutionStrategy
  abstract val ijentExecFileProvider: IjentExecFileProvider
  protected abstract val scope: ParentOfIjentScopes

  abstract suspend fun getTargetPlatform(): EelPlatform.Posix
  abstract suspend fun mapPath(path: Path): String
  abstract suspend fun createShellProcess(): Process
  abstract suspend fun getConnectionStrategy(): IjentConnectionStrategy

  open suspend fun isExpectedProcessExit(exitCode: Int): Boolean = exitCode == 0

  suspend fun createIjentSession(provider: IjentSessionProvider): IjentSession.Posix {
    val platform = getTargetPlatform()
    val remoteBinary = mapPath(ijentExecFileProvider.getIjentBinary(platform))
    val shell = createShellProcess()
    // The host logs what the agent writes to stderr.
    Thread({ runCatching { shell.errorStream.bufferedReader().forEachLine { System.err.println("[$ijentLabel] $it") } } }, "$ijentLabel stderr")
      .apply { isDaemon = true }.start()
    val tcp = (executionStrategy as? ExecutionStrategy.Tcp)?.let { " --tcp-port ${it.info.port}" } ?: ""
    withContext(Dispatchers.IO) {
      shell.outputStream.write("chmod 755 '$remoteBinary' && exec '$remoteBinary' grpc-server$tcp\n".toByteArray())
      shell.outputStream.flush()
    }
    val mediator = IjentSessionProcessMediator.create(scope.s, shell)
    return provider.connect(IjentConnectionContext(platform, remoteBinary, mediator, getConnectionStrategy())) as IjentSession.Posix
  }

  abstract class JavaProcessBasedStrategy(ijentProcessScope: ParentOfIjentScopes, protected val currentDispatcher: CoroutineDispatcher) :
    IjentDeployingOverShellProcessStrategy() {
    override val scope: ParentOfIjentScopes = ijentProcessScope
  }
}
