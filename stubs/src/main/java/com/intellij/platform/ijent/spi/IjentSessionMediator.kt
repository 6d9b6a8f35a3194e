// Stand-in for the host's ijent SPI: what the host knows of a started agent (its process or TCP peer, its scope, its exit).
package com.intellij.platform.ijent.spi

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.eel.SafeDeferred
import com.intellij.platform.ijent.IjentScope
import com.intellij.platform.ijent.IjentSession
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

sealed class IjentSessionMediator(val ijentProcessScope: IjentScope) {
  abstract val processExit: SafeDeferred<Unit>
}

class IjentSessionProcessMediator private constructor(scope: IjentScope, val process: ProcessFacade, override val processExit: SafeDeferred<Unit>) : IjentSessionMediator(scope) {
  interface ProcessFacade {
    val inputStream: InputStream
    val outputStream: OutputStream
  }

  companion object {
    /** The agent's scope ends when the process exits; ending the scope destroys the process. */
    fun create(parentScope: CoroutineScope, process: Process): IjentSessionProcessMediator {
      val scope = CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[kotlinx.coroutines.Job]))
      val exit = CompletableDeferred<Unit>()
      scope.launch(Dispatchers.IO) {
        try {
          runInterruptible { process.waitFor() }
          exit.complete(Unit)
          scope.cancel("The agent process exited with ${process.exitValue()}")
        }
        finally {
          process.destroy()
        }
      }
      val facade = object : ProcessFacade {
        override val inputStream: InputStream = process.inputStream
        override val outputStream: OutputStream = process.outputStream
      }
      return IjentSessionProcessMediator(IjentScope(scope), facade, SafeDeferred(exit))
    }
  }
}

class IjentTcpSessionMediator(scope: IjentScope, override val processExit: SafeDeferred<Unit>) : IjentSessionMediator(scope) {
  val remotePid: CompletableDeferred<Long> = CompletableDeferred()
}

data class IjentConnectionContext(
  val targetPlatform: EelPlatform,
  val remoteBinaryPath: String,
  val mediator: IjentSessionMediator,
  val connectionStrategy: IjentConnectionStrategy,
)

interface IjentSessionProvider {
  suspend fun connect(deploymentResult: IjentConnectionContext): IjentSession
}

/** Threads of the agent connections. */
object IjentThreadPool : Executor by Executors.newCachedThreadPool({ r -> Thread(r, "IjentThreadPool").apply { isDaemon = true } })
