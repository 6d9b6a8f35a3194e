// Stand-in for the IDE platform's run tab builder: the run's output goes to stdout (the console host has no tabs).
package com.intellij.execution.runners

import com.intellij.execution.ExecutionResult
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.util.Key

fun ExecutionResult?.showRunContent(environment: ExecutionEnvironment): RunContentDescriptor? {
  if (this == null) return null
  val name = environment.runProfile.name
  processHandler?.addProcessListener(object : ProcessListener {
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) = print(event.text)
    override fun processTerminated(event: ProcessEvent) = println("[$name] exited with ${event.exitCode}")
  })
  return RunContentDescriptor(executionConsole, processHandler, executionConsole?.component, name, environment.runProfile.icon, null)
}
