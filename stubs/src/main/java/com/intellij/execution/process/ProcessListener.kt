// Stand-in for the IDE platform's process events: output chunks and termination.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.util.EventObject

class ProcessEvent @JvmOverloads constructor(source: ProcessHandler, val text: String = "", val exitCode: Int = 0) : EventObject(source) {
  val processHandler: ProcessHandler get() = source as ProcessHandler
}

interface ProcessListener {
  fun startNotified(event: ProcessEvent) {}
  fun processTerminated(event: ProcessEvent) {}
  fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {}
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
}

abstract class ProcessAdapter : ProcessListener
