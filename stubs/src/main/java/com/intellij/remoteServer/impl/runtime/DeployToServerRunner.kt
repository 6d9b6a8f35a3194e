// Stand-in for the IDE platform's standard runner of deploy run configurations: runs the configuration's state and
// shows its output (on stdout here).
package com.intellij.remoteServer.impl.runtime

import com.intellij.execution.ExecutionManager
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.runners.showRunContent
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration
import org.jetbrains.concurrency.Promises

class DeployToServerRunner : ProgramRunner<RunnerSettings> {
  override fun getRunnerId(): String = "DeployToServer"

  override fun canRun(executorId: String, profile: RunProfile): Boolean = profile is DeployToServerRunConfiguration<*, *>

  override fun execute(environment: ExecutionEnvironment) {
    val state = environment.state ?: return
    ExecutionManager.getInstance(environment.project).startRunProfile(environment) {
      Promises.resolvedPromise(state.execute(environment.executor, this).showRunContent(environment))
    }
  }
}
