package com.intellij.docker.cli

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.KillableColoredProcessHandler
import com.intellij.execution.process.UnixProcessManager
import com.intellij.util.system.OS
import java.util.concurrent.atomic.AtomicBoolean

class DockerComposeCommandProcessHandler(process: Process, generalCommandLine: GeneralCommandLine)
  : KillableColoredProcessHandler(process, generalCommandLine) {

  /**
   * Starts true and flips once, so only the first kill request is graceful.
   */
  private val isFirstKillProcessInvocation = AtomicBoolean(true)

  override fun destroyProcessGracefully(): Boolean {
    // Sends SIGINT outside Windows so compose can stop its containers before exiting.
    if (OS.CURRENT == OS.Windows) {
      // On Windows rely on the platform's graceful destruction
      return super.destroyProcessGracefully()

    } else {
      // All other platforms: send SIGINT
      UnixProcessManager.sendSignal(process.pid().toInt(), UnixProcessManager.SIGINT)
      // Reports success as soon as the signal is sent, without waiting for the process to end.
      return true
    }
  }

  override fun killProcess() {
    // The first kill request stops the process gracefully, later ones kill it
    if (isFirstKillProcessInvocation.compareAndSet(true, false)) {
      destroyProcessGracefully()
    }
    else {
      super.killProcess()
    }
  }
}
