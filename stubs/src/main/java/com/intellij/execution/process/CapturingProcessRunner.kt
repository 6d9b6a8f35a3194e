// Stand-in for the IDE platform's CapturingProcessRunner: runs a process handler to its end, collecting its output.
package com.intellij.execution.process

import com.intellij.openapi.util.Key

class CapturingProcessRunner(private val handler: BaseProcessHandler<*>) {
  private val output = ProcessOutput()

  init {
    handler.addProcessListener(object : ProcessAdapter() {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        if (ProcessOutputType.isStdout(outputType)) output.appendStdout(event.text)
        else if (ProcessOutputType.isStderr(outputType)) output.appendStderr(event.text)
      }

      override fun processTerminated(event: ProcessEvent) {
        output.exitCode = event.exitCode
      }
    })
  }

  fun runProcess(): ProcessOutput {
    handler.startNotify()
    handler.waitFor()
    return output
  }
}
